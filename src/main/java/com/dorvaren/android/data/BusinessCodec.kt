/*
 * Converts a BusinessDetail to a JSONObject and back, so the two public product overloads form a
 * round trip. Each nested list (specifications, gallery, sections, fields, blocks) becomes a JSON
 * array of objects. The private blocks and fields overload pairs serve both the top level and
 * every section, so both levels use the same key names. Decoding reads every key with org.json
 * getters, which throw JSONException when a key is absent or has the wrong type. Input must
 * therefore carry every key the encoder writes.
 */
package com.dorvaren.android.data

import org.json.JSONArray
import org.json.JSONObject

internal object BusinessCodec {
    /**
     * Writes each block under the keys text, image and heading. The decoding overload below reads
     * the same three keys, so renaming a key on one side alone breaks the round trip.
     */
    private fun blocks(values: List<BodyBlock>): JSONArray = JSONArray(values.map {
        JSONObject().put("text", it.text).put("image", it.image).put("heading", it.heading)
    })

    private fun blocks(values: JSONArray): List<BodyBlock> = values.objects().map {
        BodyBlock(it.getString("text"), it.getString("image"), it.getBoolean("heading"))
    }

    private fun fields(values: List<BusinessField>): JSONArray = JSONArray(values.map {
        JSONObject().put("name", it.name).put("value", it.value)
    })

    private fun fields(values: JSONArray): List<BusinessField> = values.objects().map {
        BusinessField(it.getString("name"), it.getString("value"))
    }

    fun product(value: BusinessDetail): JSONObject = JSONObject()
        .put("title", value.title)
        .put("requestedUrl", value.requestedUrl)
        .put("productUrl", value.productUrl)
        .put("productListUrl", value.productListUrl)
        .put("companyUrl", value.companyUrl)
        .put("companyName", value.companyName)
        .put("code", value.code)
        .put("category", value.category)
        .put("cover", value.cover)
        .put("catalog", value.catalog)
        .put("specification", value.specification)
        .put("mediaComplete", value.mediaComplete)
        .put("specifications", JSONArray(value.specifications.map {
            // Only key, title, url and image are stored for each specification. product(json)
            // fills the remaining FeedItem arguments with empty strings.
            JSONObject().put("key", it.key).put("title", it.title).put("url", it.url).put("image", it.image)
        }))
        .put("gallery", JSONArray(value.gallery.map {
            JSONObject().put("kind", it.kind).put("title", it.title).put("url", it.url)
        }))
        .put("sections", JSONArray(value.sections.map {
            JSONObject().put("title", it.title).put("blocks", blocks(it.blocks)).put("fields", fields(it.fields))
        }))
        .put("fields", fields(value.fields))
        .put("blocks", blocks(value.blocks))

    /**
     * Arrays keep their order, so every list decodes in the order it was encoded.
     */
    fun product(json: JSONObject): BusinessDetail {
        val specs = json.getJSONArray("specifications").objects().map {
            // FeedItem is built by position, so the four stored values must stay in the slots that
            // match FeedItem's constructor order.
            FeedItem(it.getString("key"), it.getString("title"), it.getString("url"), "", "", "", it.getString("image"), "")
        }
        val media = json.getJSONArray("gallery").objects().map {
            BusinessMedia(it.getString("kind"), it.getString("title"), it.getString("url"))
        }
        val detailSections = json.getJSONArray("sections").objects().map {
            BusinessSection(it.getString("title"), blocks(it.getJSONArray("blocks")), fields(it.getJSONArray("fields")))
        }
        // cachedCopy is never encoded and is not passed here, so every decoded detail takes its
        // default of false.
        return BusinessDetail(
            title = json.getString("title"),
            requestedUrl = json.getString("requestedUrl"),
            productUrl = json.getString("productUrl"),
            productListUrl = json.getString("productListUrl"),
            companyUrl = json.getString("companyUrl"),
            companyName = json.getString("companyName"),
            code = json.getString("code"),
            category = json.getString("category"),
            cover = json.getString("cover"),
            specifications = specs,
            gallery = media,
            sections = detailSections,
            fields = fields(json.getJSONArray("fields")),
            blocks = blocks(json.getJSONArray("blocks")),
            catalog = json.getBoolean("catalog"),
            specification = json.getBoolean("specification"),
            mediaComplete = json.getBoolean("mediaComplete")
        )
    }
}
