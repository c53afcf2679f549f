/*
 * Function object that ignores its argument and always returns null.
 */
package com.dorvaren.android.ui

private object AllMemberServicesInlinedItems1 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
