package com.dorvaren.android.data

import android.content.Context

/**
 * The device's [SecretStore]: session cookies, the saved login and drafts, kept in app-private
 * storage across restarts and left out of backups (res/xml/backup_rules.xml).
 */
class SessionVault(context: Context) : SecretStore {
    private val preferences = context.applicationContext.getSharedPreferences("session-vault", Context.MODE_PRIVATE)

    override fun read(name: String): String? = preferences.getString(name, null)

    override fun save(name: String, value: String) {
        // commit writes synchronously, so the value is on disk before save returns.
        preferences.edit().putString(name, value).commit()
    }

    override fun clear(name: String) {
        preferences.edit().remove(name).commit()
    }
}
