/*
 * Keeps saved content links and their titles on the device, stored as JSON arrays in private
 * shared preferences. A legacy store is read alongside the current one. Reads merge both stores
 * with current entries first. Writes update the current store and remove the link from the legacy
 * one.
 */
package com.dorvaren.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LocalContentFavorites(context: Context) {
  private val prefs = context.getSharedPreferences("local-content-favorites-v1", Context.MODE_PRIVATE)
  private val legacy = context.getSharedPreferences("local-community-favorites-v1", Context.MODE_PRIVATE)

  /**
   * Any failure, such as more than 300 stored entries or a non-object element, gives an empty
   * list. An entry with a bad url or missing title is just dropped.
   */
  private fun own(): List<Pair<String, String>> = runCatching {
    val items = JSONArray(prefs.getString("entries", "[]"))
    require(items.length() <= 300)
    (0 until items.length()).mapNotNull { index ->
      val item = items.getJSONObject(index)
      runCatching { ContentActions.canonical(item.getString("url")) to item.getString("title").take(4000) }.getOrNull()
    }.distinctBy { it.first }
  }.getOrDefault(emptyList())

  private fun old(): List<Pair<String, String>> = runCatching {
    val items = JSONArray(legacy.getString("entries", "[]"))
    require(items.length() <= 300)
    (0 until items.length()).mapNotNull { index ->
      val item = items.getJSONObject(index)
      runCatching { CommunityContracts.postUrl(item.getString("url")) to item.getString("title").take(4000) }.getOrNull()
    }
  }.getOrDefault(emptyList())

  /**
   * Duplicates keep their first occurrence, so a current entry wins over a legacy one.
   */
  fun list(): List<Pair<String, String>> = (own() + old()).distinctBy { it.first }.take(600)
  fun saved(url: String) = list().any { it.first == ContentActions.canonical(url) }

  fun set(url: String, title: String, saved: Boolean) {
    val canonical = ContentActions.canonical(url)
    // Saving puts the link first, so saving an already listed link moves it to the front.
    val entries = (if (saved) listOf(canonical to title.take(4000)) else emptyList()) + own().filterNot { it.first == canonical }
    prefs.edit().putString("entries", JSONArray(entries.take(300).map { JSONObject().put("url", it.first).put("title", it.second) }).toString()).apply()
    val legacyEntries = old().filterNot { it.first == canonical }
    legacy.edit().putString("entries", JSONArray(legacyEntries.map { JSONObject().put("url", it.first).put("title", it.second) }).toString()).apply()
  }
}
