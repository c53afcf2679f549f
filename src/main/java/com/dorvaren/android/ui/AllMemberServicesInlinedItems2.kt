/*
 * Maps a list index to key applied to that pair; out-of-range indices throw.
 */
package com.dorvaren.android.ui

private class AllMemberServicesInlinedItems2(
    private val key: ((Pair<String, String>) -> Any),
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
