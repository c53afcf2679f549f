/*
 * Turns market keys, codes and price-point metadata into Chinese or English display text, with the
 * language fixed once by the en flag. The label and region tables are read from bundled JSON
 * assets when an instance is built, so construction does file I/O and throws if either asset is
 * missing or malformed. The text lookup also serves as the fallback for region names, and date
 * formatting combines point metadata with the frequency labels.
 */
package com.dorvaren.android.ui

import android.content.Context
import com.dorvaren.android.data.PricePoint
import org.json.JSONObject
import java.util.Locale

class MarketText(
    context: Context,
    val en: Boolean,
) {
    private val labels = JSONObject(context.assets.open("market-labels.json").bufferedReader().use { it.readText() })
    private val regions = JSONObject(context.assets.open("pig-regions.json").bufferedReader().use { it.readText() })

    fun t(
        zh: String,
        english: String,
    ) = if (en) english else zh

    /**
     * Every region key except CN is returned.
     */
    fun regionCodes(): List<String> = regions.keys().asSequence().filterNot { it == "CN" }.toList()

    /**
     * A code that is absent from the regions table falls back to text(), so it may still get a
     * label or come back unchanged.
     */
    fun region(code: String): String = regions.optJSONObject(code)?.optString(if (en) "en" else "zh") ?: text(code)

    fun country(code: String) =
        when (code) {
            "" -> t("全球", "Global")
            "EU" -> t("欧盟", "European Union")
            "WW" -> t("国际基准", "International benchmark")
            else -> {
                val locale = if (en) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
                // Other codes use Locale's display country, so "DE" renders as Germany in English
                // mode.
                Locale("", code).getDisplayCountry(locale)
            }
        }

    fun text(raw: String): String {
        if (raw.isBlank() || raw == "null") return ""
        // Labels joined by a middle dot are translated piece by piece, and each piece gets its own
        // full lookup.
        if (" · " in raw) return raw.split(" · ").joinToString(" · ") { text(it) }
        if (en) {
            // Non-ASCII keys map to English labels; otherwise look up the key whose label equals the text
            if (labels.has(raw) && raw.any { it.code > 127 }) return labels.getString(raw)
            // Otherwise a linear scan returns the first key whose label equals the text, or the
            // text itself when nothing matches.
            return labels.keys().asSequence().firstOrNull { labels.getString(it) == raw } ?: raw
        }
        // Keys without CJK characters map to Chinese labels
        if (labels.has(raw) && raw.none { it.code in 0x3400..0x9fff }) return labels.getString(raw)
        val normalized = raw.lowercase()
        if (labels.has(normalized)) return labels.getString(raw.lowercase())
        val first = raw.split('/')
        // A price unit such as USD/kg must split into exactly two parts, and the first must be
        // three capital letters. The unit is then swapped for its Chinese word, giving USD/公斤, and
        // unknown units stay as written.
        if (first.size == 2 && Regex("[A-Z]{3}").matches(first[0])) {
            val unit =
                mapOf(
                    "kg" to "公斤",
                    "tonne" to "吨",
                    "100kg" to "百公斤",
                    "head" to "头",
                    "egg" to "枚",
                    "jin" to "斤",
                    "each" to "只",
                    "bird" to "羽",
                ).getOrDefault(first[1], first[1])
            return "${first[0]}/$unit"
        }
        return raw
    }

    /**
     * Unknown frequency keys fall through to the point-quote label, and weekly and weekly-average
     * share one label.
     */
    fun frequency(key: String) =
        when (key) {
            "annual" -> t("年度", "Annual")
            "monthly" -> t("月度", "Monthly")
            "weekly" -> t("周均价", "Weekly mean")
            "weekly-statistic" -> t("周度统计", "Weekly statistic")
            "daily" -> t("日价", "Daily")
            "weekly-average" -> t("周均价", "Weekly mean")
            "observed-weekly" -> t("周度观测", "Weekly observation")
            "reported-week" -> t("原始报告周", "Source report week")
            "reported-period" -> t("原始报告期", "Source report period")
            "native" -> t("原始频率", "Native frequency")
            else -> t("单次报价", "Point quote")
        }

    fun breed(key: String) =
        when (key) {
            "cross" -> t("内三元", "Domestic cross")
            "lean" -> t("外三元", "Lean cross")
            "local" -> t("土杂猪", "Local breeds")
            else -> t("全国未分品种", "National · all breeds")
        }

    fun date(
        point: PricePoint,
        frequency: String,
    ): String {
        val meta = point.meta()
        // Missing metadata reads as an empty string or 0 through the opt getters. English report
        // weeks are rebuilt from reportYear and reportWeek, while Chinese mode shows
        // originalWeekLabel as is.
        return when (frequency) {
            "weekly-statistic" ->
                if (meta.has("periodStart")) {
                    "${meta.optString("periodStart")} – ${meta.optString("periodEnd")} · ${this.frequency("weekly-statistic")}"
                } else {
                    "${t("截至周：", "Week ending ")}${point.date}"
                }
            "reported-week" ->
                "${if (en) "Report ${meta.optInt("reportYear")} · week ${meta.optInt("reportWeek")}" else meta.optString("originalWeekLabel")} · ${t("发布：", "Published: ")}${meta.optString("published")}"
            "reported-period" ->
                "${meta.optString("periodStart")} – ${meta.optString(
                    "periodEnd",
                )} · ${t("发布：", "Published: ")}${meta.optString("published")}"
            else -> {
                // Take an endDate that differs from the point date, with samples 5 and complete
                // false: the result is the date, a dash, the end date and "5/7 Partial". A
                // complete week ends with a trailing space instead.
                val endOrQuote =
                    if (meta.has("endDate") && meta.optString("endDate") != point.date) {
                        val end = meta.optString("endDate")
                        val samples = meta.optInt("samples")
                        val status = if (meta.optBoolean("complete")) "" else t("非完整", "Partial")
                        " – $end · $samples/7 $status"
                    } else {
                        ""
                    }
                "${point.date}$endOrQuote"
            }
        }
    }
}
