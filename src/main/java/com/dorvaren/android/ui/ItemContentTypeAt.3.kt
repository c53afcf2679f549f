/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dorvaren.android.ui

import kotlin.jvm.internal.Lambda

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(
    1
),
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
