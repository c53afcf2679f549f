/*
 * A constant function: whatever item it receives, the result is null.
 */
package com.dorvaren.android.ui

private object SourcingFeedItemsNullType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
