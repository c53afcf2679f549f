/*
 * Key or content-type function that maps any list item to null.
 */
package com.dorvaren.android.ui

object CatalogueDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
