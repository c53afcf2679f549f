/*
 * Maps an index to the key of its item through the key function.
 */
package com.dorvaren.android.ui

class CommunityItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any>): Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
