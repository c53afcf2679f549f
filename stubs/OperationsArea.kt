/*
 * The stand-in for the portal: app operations. The operations config with the newest
 * published release and the startup ad running now, from seed/app-releases.tsv and seed/startup-ads.tsv;
 * the APK and ad image bytes that config lists; and the analytics endpoint, which stores the events it
 * receives and acknowledges their ids. No signing key is made: the APK served here is no signed archive,
 * so the app's signer check refuses it, as it must.
 */
package com.dorvaren.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OperationsArea(portal: Portal) : Area(portal) {
    val releases = portal.seed("app-releases.tsv").toMutableList()
    val ads = portal.seed("startup-ads.tsv").toMutableList()
    /** Analytics batches as received; [events] holds each event once. */
    val batches = mutableListOf<List<JsonObject>>()
    val events get() = batches.flatten().distinctBy { it["event_id"] }

    private fun apk(release: Map<String, String>): ByteArray {
        val text = "app-${release.getValue("version_name")}\n".toByteArray()
        return ByteArray(release.getValue("bytes").toInt()) { text[it % text.size] }
    }


    init {
        get("/native/app-operations/") {
            val now = System.currentTimeMillis() / 1000
            val release = releases.filter { it["state"] == "published" }.maxByOrNull { it.getValue("version_code").toInt() }?.let {
                val version = it.getValue("version_name")
                val sha = sha256(apk(it))
                mapOf(
                    "application_id" to "com.dorvaren.android", "platform" to "android", "channel" to "website", "state" to "published",
                    "version_code" to it.getValue("version_code").toInt(), "version_name" to version,
                    "notes_zh" to it.getValue("notes_zh"), "notes_en" to it.getValue("notes_en"),
                    "apk_url" to "https://img.cdn.example/apps/app/android/$version/app-$version-${sha.take(12)}.apk",
                    "bytes" to it.getValue("bytes").toLong(), "sha256" to sha,
                    // What the portal states; the archive itself carries no such signature.
                    "certificate_sha256" to "589756cdc76da0d87e2e453fdabec7ad16b2931b7bc412205b08d8fb5be00d88",
                    "min_sdk" to it.getValue("min_sdk").toInt(), "min_supported_code" to it.getValue("min_supported_code").toInt(),
                    "published_at" to it.getValue("published_at").toLong(),
                )
            }
            val ad = ads.firstOrNull { now in it.getValue("starts_at").toLong() until it.getValue("ends_at").toLong() }?.let {
                mapOf(
                    "id" to it.getValue("id").toLong(), "revision" to it.getValue("revision").toInt(), "title" to it.getValue("title"),
                    "image" to "https://images-one.example/ads/${it.getValue("id")}-${it.getValue("revision")}.png",
                    "target_kind" to it.getValue("target_kind"), "target_url" to it.getValue("target_url"),
                    "starts_at" to it.getValue("starts_at").toLong(), "ends_at" to it.getValue("ends_at").toLong(),
                    "daily_cap" to it.getValue("daily_cap").toInt(), "interval_seconds" to it.getValue("interval_seconds").toLong(),
                )
            }
            json(mapOf("schema" to 1, "server_time" to now, "expires_at" to now + 300, "ad" to ad, "release" to release))
        }
        get("/apps/app/android/([0-9.]+)/app-[0-9.]+-([a-f0-9]{12})\\.apk", host = "img.cdn.example") {
            val release = releases.firstOrNull { it["version_name"] == groups[1] } ?: return@get status(404)
            val bytes = apk(release)
            if (!sha256(bytes).startsWith(groups[2])) status(404) else Reply(200, bytes, "application/vnd.android.package-archive")
        }
        get("/ads/(\\d+)-(\\d+)\\.png", host = "images-one.example") {
            if (ads.none { it["id"] == groups[1] && it["revision"] == groups[2] }) return@get status(404)
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = java.awt.Color(0xFF861D); fillRect(0, 0, 64, 64) } }
            Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
        }
        post("/native/app-operations/") {
            val batch = Json.parseToJsonElement(String(body)).jsonObject.getValue("events").jsonArray.map { it.jsonObject }
            batches += batch
            json(mapOf("acknowledged" to batch.map { it.getValue("event_id").jsonPrimitive.content }))
        }
    }
}
