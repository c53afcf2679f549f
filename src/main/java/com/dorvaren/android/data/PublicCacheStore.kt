/*
 * Groups the five public caches under one root and acts on their directories together. bytes sums
 * the file sizes, clear deletes the recognised cache files, and prune asks each cache to trim
 * itself. Each directory walk holds that cache object's monitor.
 */
package com.dorvaren.android.data

import java.io.File
import java.io.IOException

// Owns the five public caches and deletes only cache files inside their directories.
class PublicCacheStore(
    private val root: File,
    private val deleteFile: (File) -> Boolean = File::delete,
) {
    val articles = PublicArticleCache(File(root, "public-articles-v2"))
    val products = PublicBusinessCache(File(root, "public-business-v1"))
    val learning = PublicLearningCache(File(root, "public-learning-v1"))
    val images = PublicImageCache(File(root, "public-images-v1"))
    val videos = PublicVideoCache(File(root, "public-video-v1"))

    /**
     * These names must match the directories given to the constructors above, or bytes and clear
     * would walk the wrong folders.
     */
    private val stores
        get() = listOf(
            articles to "public-articles-v2",
            products to "public-business-v1",
            learning to "public-learning-v1",
            images to "public-images-v1",
            videos to "public-video-v1"
        )

    fun bytes(): Long = stores.sumOf { (store, name) ->
        synchronized(store) {
            File(root, name).listFiles().orEmpty().filter(File::isFile).sumOf(File::length)
        }
    }

    fun clear() {
        stores.forEach { (store, name) ->
            synchronized(store) {
                File(root, name).listFiles()
                    .orEmpty()
                    .filter {
                        it.isFile && it.extension in
                            setOf("json", "tmp", "img", "mp4", "webm")
                    }
                    .forEach { file ->
                        if (!deleteFile(file) && file.exists()) {
                            throw IOException("Public cache deletion failed")
                        }
                    }
            }
        }
    }

    fun prune() {
        // Each failure is swallowed per cache, so one error does not skip the others.
        listOf<() -> Unit>({ articles.prune() }, { products.prune() }, { learning.prune() },
            { images.prune() }, videos::prune)
            .forEach { runCatching(it) }
    }
}
