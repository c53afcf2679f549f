/*
 * Maps a list index to contentType applied to that pair; the result may be null.
 */
package com.dorvaren.android.ui

private class AllMemberServicesInlinedItems3(
    private val contentType: ((Pair<String, String>) -> Any?),
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
