/*
 * Same index-to-item key adapter, over a list of any element type.
 */
package com.dorvaren.android.ui

class CatalogueItemKeyB(
    private val key: ((Any?) -> Any),
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
