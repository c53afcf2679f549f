/*
 * Sets up app-wide services at startup and supplies the image loader. onCreate installs quality
 * reporting, starts two one-off cleanup threads and schedules cache pruning on a single daemon
 * thread. The lazily built public cache store is shared by that pruning task and by the image
 * loader's interceptor, which has no disk cache of its own.
 */
package com.dorvaren.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import com.dorvaren.android.data.AppAnalytics
import com.dorvaren.android.data.AppQuality
import com.dorvaren.android.data.LocalServer
import com.dorvaren.android.data.PublicCacheStore
import com.dorvaren.android.data.PublicImageCache
import com.dorvaren.android.data.PublicImageInterceptor
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.io.deleteRecursively
import okhttp3.OkHttpClient

class DorvarenApplication : Application(), ImageLoaderFactory {
    val analytics: AppAnalytics by lazy { AppAnalytics(this) }
    val publicCaches: PublicCacheStore by lazy { PublicCacheStore(cacheDir) }
    /**
     * A daemon thread does not keep the process alive, and a single thread means prune runs never
     * overlap.
     */
    private val maintenance: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "public-cache-maintenance").apply { isDaemon = true }
    }

    override fun onCreate() {
        super.onCreate()
        AppQuality.install(this, analytics)
        Thread({
            File(cacheDir, "public-articles-v1").deleteRecursively()
        }, "obsolete-public-cache-cleanup").start()
        // Pruning runs right away and then 6 hours after each run ends, not on a fixed clock.
        maintenance.scheduleWithFixedDelay(
            { publicCaches.prune() }, 0, 6, TimeUnit.HOURS,
        )
        // Only preview files modified before this moment are deleted, so files written during this
        // run after startup are kept.
        val createdBefore = System.currentTimeMillis()
        Thread({
            File(cacheDir, "private-preview-v1").listFiles()
                ?.filter { it.isFile && it.name.startsWith("preview-") && it.lastModified() < createdBefore }
                ?.forEach { it.delete() }
        }, "private-preview-cleanup").start()
    }

    override fun newImageLoader(): ImageLoader {
        val images: PublicImageCache = publicCaches.images
        // OkHttp runs application interceptors in the order they are added, so
        // PublicImageInterceptor sees each request before LocalServer does.
        return ImageLoader.Builder(this)
            .diskCache(null)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.15)
                    .build()
            }
            .okHttpClient {
                OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(25, TimeUnit.SECONDS)
                    .addInterceptor(PublicImageInterceptor(images))
                    .addInterceptor(LocalServer)
                    .build()
            }
            .build()
    }
}
