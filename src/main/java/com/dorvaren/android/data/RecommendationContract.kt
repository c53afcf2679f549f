/*
 * Turns recommendation endpoint replies into a RecommendationEnvelope and maps content keys to the
 * server's type and id. parse throws HubHttpException for any non-200 status and throws on any
 * shape it does not expect, so callers get either fully checked preferences or an exception.
 */
package com.dorvaren.android.data

import org.json.JSONObject

object RecommendationContract {
    const val path = "/recommendations/?client=mjt"

    internal fun parse(
        reply: HttpReply,
        csrfRequired: Boolean,
        labels: Map<String, Pair<String, String>> = emptyMap(),
    ): RecommendationEnvelope {
        if (reply.status != 200) throw HubHttpException(reply.status)
        val root = JSONObject(reply.body)
        // Replies fetched without a csrf requirement, which are post replies, must carry ok set to
        // true.
        require(csrfRequired || root.get("ok") == true)
        val value = root.getJSONObject("preferences")
        require(value.get("enabled") is Boolean)
        val version = value.get("version")
        // The version must be a whole number of 1 to 15 digits; 1.5 fails because its text
        // contains a dot.
        require(version is Number && version.toString().matches(Regex("[0-9]{1,15}")))
        val list = value.getJSONArray("interests")
        require(list.length() <= TopicContracts.keys.size)
        val topics = List(list.length()) { list.getString(it) }
        // Rejecting unknown or duplicate topics means toSet below loses nothing.
        require(topics.all { it in TopicContracts.keys } && topics.distinct().size == topics.size)
        // A choices object, when present, fully replaces the labels passed in; otherwise the
        // caller's labels are kept, as save does with the previous ones.
        var concrete = labels
        root.optJSONObject("choices")?.let {
            val map = linkedMapOf<String, Pair<String, String>>()
            for (name in it.keys()) {
                require(name in TopicContracts.keys)
                val pair = it.getJSONArray(name)
                require(pair.length() == 2)
                val category = pair.getString(0)
                require(category.length <= 200)
                val item = pair.getString(1)
                require(item.length <= 200)
                map[name] = category to item
            }
            concrete = map
        }
        // The token is only read and checked when required; otherwise it is left empty.
        val csrf = if (csrfRequired) root.getString("csrf").also { require(it.matches(Regex("[a-f0-9]{48}"))) } else ""
        val enabled = value.getBoolean("enabled")
        val prefs = RecommendationPrefs(enabled, topics.toSet(), version.toLong(), concrete)
        return RecommendationEnvelope(prefs, csrf)
    }

    fun identity(key: String): Pair<String, Long>? {
        // The id must be positive with no leading zero and at most 15 digits, so toLong cannot
        // overflow.
        val match = Regex("^(article|news|knowledge|analysis|health|community|product|member|company|seller|rfq):([1-9][0-9]{0,14})$").matchEntire(key) ?: return null
        // Several key types share a server type; for example seller:42 becomes company with id 42.
        val type = when (match.groupValues[1]) {
            "news", "knowledge", "analysis" -> "article"
            "seller" -> "company"
            "community", "health" -> "post"
            "member" -> "member_product"
            else -> match.groupValues[1]
        }
        return type to match.groupValues[2].toLong()
    }
}
