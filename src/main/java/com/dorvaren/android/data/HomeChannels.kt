/*
 * Channel lists always begin with the two fixed keys, followed by the user's catalog keys in
 * first-seen order; move and label both work on that normalized order.
 */
package com.dorvaren.android.data

/** 首页频道的排序与标签。 */
object HomeChannels {
    val fixed = listOf("recommend", "latest")
    val catalog = listOf("recommend", "latest", "news", "markets", "events", "knowledge", "health")

    fun normalize(keys: List<String>): List<String> {
        val custom = keys.filter { it in catalog && it !in fixed }.distinct()
        return fixed + custom
    }

    fun move(keys: List<String>, key: String, delta: Int): List<String> {
        require(delta in setOf(-1, 1))
        val next = normalize(keys).toMutableList()
        val from = next.indexOf(key)
        val to = from + delta
        // Only a custom key swaps, and only with a custom neighbour: moving "news" up from index 2
        // targets index 1 and is ignored, and an unknown key (index -1) is ignored too.
        if (key !in fixed && from >= fixed.size && to in fixed.size until next.size) {
            next[from] = next[to].also { next[to] = next[from] }
        }
        return next
    }

    fun label(key: String, zh: Boolean): String {
        val index = catalog.indexOf(key)
        require(index >= 0)
        return if (zh) {
            listOf("推荐", "最新", "资讯", "行情", "会讯", "知识", "健康")[index]
        } else {
            listOf("For you", "Latest", "News", "Markets", "Events", "Knowledge", "Health")[index]
        }
    }
}
