/*
 * Maps a lazy-list index to its item key by passing items[index] to key.
 */
package com.dorvaren.android.ui

import kotlin.jvm.internal.Lambda

class CompanyItemsKeyAccessorA(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
