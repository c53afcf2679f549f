/*
 * Stores one reader draft per owner and URL as a JSON string in SecretStore. `save` writes every
 * draft field, with images reduced to their tokens and mentions as id/name objects. `read` parses
 * the same shape back, and `clear` removes the entry.
 */
package com.dorvaren.android.data

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class ReaderDraftStore(private val store: SecretStore) {
    /**
     * URLs that canonicalize alike share one draft, and the SHA-256 hex digest keeps the key a
     * fixed 64 characters.
     */
    private fun key(owner: Int, url: String) = "reader-draft-$owner-${MessageDigest.getInstance("SHA-256").digest(ReaderContracts.canonical(url).toByteArray()).joinToString("") { "%02x".format(it) }}"

    fun save(owner: Int, url: String, d: ReaderDraft) {
        require(owner >= 0)
        store.save(key(owner, url), JSONObject().put("body", d.body).put("reply", d.reply).put("repost", d.repost)
            .put("requestKey", d.requestKey).put("uncertain", d.uncertain)
            .put("media", JSONArray(d.images.map { it.token }))
            .put("mentions", JSONArray(d.mentions.map { JSONObject().put("id", it.first).put("name", it.second) })).toString())
    }

    fun read(owner: Int, url: String): ReaderDraft = runCatching {
        val o = JSONObject(store.read(key(owner, url)))
        val m = o.getJSONArray("media"); val users = o.getJSONArray("mentions")
        // Limits of 3 images and 5 mentions. A breach, missing field or bad JSON makes `read`
        // return a default `ReaderDraft` rather than throw.
        require(m.length() <= 3 && users.length() <= 5)
        // Images come back with only their token; `url` and `expiresAt` take their defaults.
        ReaderDraft(o.getString("body").take(8000), o.getLong("reply"), o.getBoolean("repost"),
            (0 until m.length()).map { ReaderImage(m.getString(it)) },
            (0 until users.length()).map { users.getJSONObject(it).getLong("id") to users.getJSONObject(it).getString("name") },
            o.getString("requestKey"), o.getBoolean("uncertain"))
    }.getOrDefault(ReaderDraft())

    fun clear(owner: Int, url: String) {
        store.clear(key(owner, url))
    }
}
