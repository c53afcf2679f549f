/*
 * Returns null for every item, whatever value is passed in.
 */
package com.dorvaren.android.ui

object CommunityItemsSpan: Function1<Any?, Unit?> {
  override fun invoke(item: Any?): Unit? = null
}
