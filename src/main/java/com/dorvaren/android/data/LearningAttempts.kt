/*
 * Keeps one pending comment attempt per URL, pairing the body from LearningSocialContract.fields
 * with a generated key. begin passes the URL to LearningContracts.identity, returns an existing
 * entry unchanged or creates one, and confirmed removes it.
 */
package com.dorvaren.android.data

import java.util.UUID

/**
 * The default key is a random UUID with its hyphens removed, giving 32 hex characters.
 */
class LearningAttempts(private val newKey: () -> String = { UUID.randomUUID().toString().replace("-", "") }) {
    // Insertion-ordered map from URL to (prepared body, key).
    private val entries = linkedMapOf<String, Pair<String, String>>()
    fun get(url: String) = entries[url]
    // A repeat begin for the same URL returns the first stored pair even if the body differs, so
    // the key is reused. A new URL fails require once 100 entries are held.
    fun begin(url: String, body: String): Pair<String, String> { LearningContracts.identity(url); entries[url]?.let { return it }; require(entries.size < 100); val key = newKey(); return (LearningSocialContract.fields("comment", body, key).getValue("body") to key).also { entries[url] = it } }
    // Call after the attempt succeeds, so the next begin for this URL builds a fresh key.
    fun confirmed(url: String) { entries.remove(url) }
    fun clear() = entries.clear()
}
