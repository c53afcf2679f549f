/*
 * Same index-to-item content-type adapter, over a list of any element type.
 */
package com.dorvaren.android.ui

class CatalogueItemContentTypeB(
    private val contentType: ((Any?) -> Any?),
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
