/*
 * Same as CatalogueDefaultKey: returns null for every item it receives.
 */
package com.dorvaren.android.ui

object CatalogueDefaultKeyB : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
