package com.dorvaren.android.ui

// Maps a list index to the content type of the item at that position.
internal class FilterItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
