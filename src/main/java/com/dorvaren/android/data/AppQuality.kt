/*
 * Reports crash and ANR signals from earlier launches to analytics, with all state kept in the
 * private "app-quality" preferences, which are wiped whenever analytics is disabled. The
 * uncaught-exception handler set here saves a flag, and the next install call reports and clears
 * it. On API 30 and up, a background thread reads up to five recent process exit records and
 * reports each ANR newer than the stored last-exit timestamp.
 */
package com.dorvaren.android.data

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

object AppQuality {
    @SuppressLint("ApplySharedPref")
    fun install(app: Application, analytics: AppAnalytics) {
        val state = app.getSharedPreferences("app-quality", Context.MODE_PRIVATE)
        if (!analytics.enabled) {
            state.edit().clear().apply()
        } else {
            if (state.getBoolean("uncaught", false)) {
                analytics.record("crash", mapOf("code" to "uncaught_previous_launch"))
                state.edit().remove("uncaught").apply()
            }
            if (Build.VERSION.SDK_INT >= 30) {
                Thread({
                    try {
                        val manager = app.getSystemService(ActivityManager::class.java)!!
                        val records = manager.getHistoricalProcessExitReasons(app.packageName, 0, 5)
                        val newest = records.maxOfOrNull { it.timestamp } ?: 0L
                        // With no stored mark, only exits from the last 24 hours count; the mark
                        // then moves to the newest record's timestamp, so later calls skip records
                        // already seen.
                        val latest = state.getLong("last-exit", System.currentTimeMillis() - 86_400_000)
                        records.filter {
                            it.timestamp > latest && it.reason == ApplicationExitInfo.REASON_ANR
                        }.forEach {
                            analytics.record("anr", mapOf("code" to "system_exit_previous_launch"))
                        }
                        state.edit().putLong("last-exit", newest).apply()
                    } catch (_: Throwable) {}
                }, "app-self-exit-diagnostics").start()
            }
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (analytics.enabled) try {
                // commit() writes synchronously, so the flag is stored before the previous handler
                // runs and the process may die.
                state.edit().putBoolean("uncaught", true).commit()
            } catch (_: Throwable) {}
            previous?.uncaughtException(thread, error)
        }
    }
}
