/*
 * A function that ignores its argument and always returns null.
 */
package com.dorvaren.android.ui

private object SourcingFeedCountryItemsNullType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
