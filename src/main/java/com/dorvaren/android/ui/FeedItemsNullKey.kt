/*
 * Returns null for any item, so no key or type is given.
 */
package com.dorvaren.android.ui

object FeedItemsNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
