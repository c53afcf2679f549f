/*
 * Converts learning pages and details to JSON and back. Encoding clears media URLs that fail the
 * public-media check. Decoding rebuilds each object and rechecks every field against
 * LearningContracts, size caps and the language segment of the requested URL, so any mismatch
 * throws through require. The decode methods need the same URL the data was fetched for.
 */
package com.dorvaren.android.data

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

object LearningCodec {

  /**
   * Normalizes the URL with LearningContracts.media, then keeps it only if no path segment matches
   * the listed words (case-insensitive, whole segment) and every query name is in the small
   * allow-list. Otherwise it returns empty, so ".../user/a.png" is dropped while ".../users/a.png"
   * passes the path test.
   */
  private fun publicMedia(raw: String): String {
    val value = LearningContracts.media(raw)
    if (value.isEmpty()) return value
    val parsed = value.toHttpUrl()
    return value.takeIf {
      !Regex(
        "/(?:account|auth|user|member|customer|private|orders|payment|invoice|chat)(?:/|$)",
        RegexOption.IGNORE_CASE
      ).containsMatchIn(parsed.encodedPath) &&
        parsed.queryParameterNames.all { it.lowercase() in setOf("x-oss-process", "", "version") }
    }.orEmpty()
  }

  private fun item(value: LearningItem) =
    JSONObject().put("title", value.title).put("url", value.url).put("kind", value.kind)
      .put("", value.id).put("summary", value.summary).put("category", value.category)
      .put("date", value.date).put("image", publicMedia(value.image))

  /**
   * The URL's identity must agree on kind and id and sit under the page's language. The image must
   * equal its own publicMedia result, so a stored URL that encoding would now clear is rejected.
   */
  private fun item(value: JSONObject, lang: String): LearningItem {
    val item = LearningContracts.identity(value.getString("url"))
    require(item.kind == value.getString("kind") && item.id == value.getLong("") && item.url.startsWith("${LearningContracts.ORIGIN}/$lang/"))
    val title = value.getString("title")
    val summary = value.getString("summary")
    val category = value.getString("category")
    val date = value.getString("date")
    val image = value.getString("image")
    require(title.isNotBlank() && title.length <= 2_000 && summary.length <= 20_000 && category.length <= 1_000 && date.length <= 200 && image == publicMedia(image))
    return item.copy(title = title, summary = summary, category = category, date = date, image = image)
  }

  /**
   * The length is checked against the cap before any element is read, and getJSONObject throws on
   * a non-object entry.
   */
  private fun objects(value: JSONArray, maximum: Int) = (0 until value.length().also { require(it <= maximum) }).map(value::getJSONObject)

  private fun links(values: List<LearningLink>) =
    JSONArray(values.map { JSONObject().put("title", it.title).put("url", it.url) })

  fun page(value: LearningPage) =
    JSONObject().put("items", JSONArray(value.items.map(::item))).put("categories", links(value.categories)).put("next", value.next)

  fun page(value: JSONObject, url: String): LearningPage {
    // Takes the first path segment, so "/en/list" splits to ["", "en", "list"] and gives "en".
    val lang = URI(url).path.split("/")[1]
    val items = objects(value.getJSONArray("items"), 100).map { item(it, lang) }
    // Two items with the same URL reject the whole page.
    require(items.map { it.url }.distinct().size == items.size)
    val categories = objects(value.getJSONArray("categories"), 100).map {
      val title = it.getString("title")
      val target = LearningContracts.allowed(it.getString("url"))
      require(title.isNotBlank() && title.length <= 1_000 && target.startsWith("${LearningContracts.ORIGIN}/$lang/"))
      LearningLink(title, target)
    }
    val next = value.getString("next")
    if (next.isNotEmpty()) {
      val current = url.toHttpUrl()
      val destination = LearningContracts.allowed(next).toHttpUrl()
      // Only the next page is accepted: with no page parameter on the current URL, next must carry
      // page=2. Apart from page, the two URLs must be equal.
      val ordinary = LearningContracts.isList(next) &&
        destination.queryParameter("page")?.toIntOrNull()?.let { it == (current.queryParameter("page")?.toIntOrNull() ?: 1) + 1 } == true &&
        current.newBuilder().removeAllQueryParameters("page").build() == destination.newBuilder().removeAllQueryParameters("page").build()
      require(ordinary)
    }
    return LearningPage(items, categories, next)
  }

  fun detail(value: LearningDetail) =
    JSONObject().put("item", item(value.item)).put("blocks", JSONArray(value.blocks.map {
      val url = publicMedia(it.url)
      // A video whose URL was cleared is stored as unsupportedVideo, so decoding still accepts it.
      JSONObject().put("kind", if (it.kind == "video" && url.isEmpty()) "unsupportedVideo" else it.kind).put("text", it.text).put("url", url)
    })).put("lessons", links(value.lessons)).put("download", value.download)

  fun detail(value: JSONObject, url: String): LearningDetail {
    val lang = URI(url).path.split("/")[1]
    val item = item(value.getJSONObject("item"), lang)
    require(item.url == url)
    val blocks = objects(value.getJSONArray("blocks"), 3_000).map {
      val kind = it.getString("kind"); val text = it.getString("text"); val media = it.getString("url")
      require(kind in setOf("text", "heading", "image", "video", "unsupportedVideo") && text.length <= 200_000 && media == publicMedia(media))
      LearningBlock(kind, text, media)
    }.filterNot { it.kind == "image" && it.url.length <= 0 }
    val lessons = objects(value.getJSONArray("lessons"), 500).map { lesson ->
      val target = LearningContracts.identity(lesson.getString("url"))
      require(target.url.startsWith("${LearningContracts.ORIGIN}/$lang/") && lesson.getString("title").length <= 2_000)
      LearningLink(lesson.getString("title"), target.url)
    }
    val download = value.getString("download")
    // A download is allowed only for file items and must be exactly the language's download path
    // for that item's id.
    require(download.isEmpty() || (item.kind == "file" && download == "${LearningContracts.ORIGIN}/$lang/download/${item.id}/"))
    return LearningDetail(item, blocks, lessons, download)
  }
}
