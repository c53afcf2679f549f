package com.dorvaren.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.PricePage
import com.dorvaren.android.data.PricePoint
import java.time.LocalDate
import kotlin.collections.zipWithNext
import org.json.JSONObject

private fun readChartIndex(state: MutableIntState) = state.intValue

// Maps a price point to canvas coordinates: x by date within the span, y by value with a 2px margin.
private fun priceChartOffset(
    minimum: Long,
    selected: Long,
    draw: DrawScope,
    minimumValue: Double,
    selectedValue: Double,
    point: PricePoint,
): Offset {
    val width = draw.size.width.toDouble()
    val height = draw.size.height.toDouble()
    // x is days since minimum as a fraction of the selected span; e.g. 15 days into a 30-day span
    // on a 300px canvas gives x=150. Selected equal to zero yields infinite or NaN coordinates.
    return Offset(
        ((LocalDate.parse(point.date).toEpochDay() - minimum) / selected.toDouble() * width).toFloat(),
        (height - 2 - ((point.value - minimumValue) / selectedValue) * (height - 4)).toFloat(),
    )
}

private fun drawPriceChart(
    series: List<List<PricePoint>>,
    active: PricePoint,
    minimum: Long,
    selected: Long,
    minimumValue: Double,
    selectedValue: Double,
    draw: DrawScope,
) {
    // Three gridlines at top, middle and bottom: index 2 gives y equal to the full height.
    repeat(3) { index ->
        val y = draw.size.height * index / 2
        draw.drawLine(
            color = Tokens.divider,
            start = Offset(0f, y),
            end = Offset(draw.size.width, y),
            strokeWidth = 1f,
        )
    }
    // Each series is drawn separately so no segment joins the end of one series to the start of
    // the next.
    series.forEach { values ->
        values.zipWithNext().forEach { (first, second) ->
            draw.drawLine(
                color = Tokens.text,
                start = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, first),
                end = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, second),
                strokeWidth = with(draw) { 1.5.dp.toPx() },
            )
        }
        // Dots are drawn for every point, so a series with a single point, which zipWithNext turns
        // into no segments, still shows.
        values.forEach { point ->
            draw.drawCircle(
                color = Tokens.text,
                radius = with(draw) { 2.dp.toPx() },
                center = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, point),
            )
        }
    }
    // The active point is drawn last so its larger brand-coloured dot sits above the series lines
    // and dots.
    draw.drawCircle(
        color = Tokens.brand,
        radius = with(draw) { 4.dp.toPx() },
        center = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, active),
    )
}

@Composable
private fun Coverage(page: PricePage, text: MarketText) {
    // Coverage is parsed as JSON on every recomposition; malformed text throws here.
    val coverage = JSONObject(page.coverage)
    Text(
        when (page.frequency) {
            "reported-week" -> text.t(
                "按发布日定位，保留原年周；来源周历未定义，仅显示原始点，历史完整性未核验。",
                "Publication coordinates; original report year/week preserved. Source week calendar undefined; points only, completeness unaudited.",
            )
            "reported-period" -> text.t(
                "保留原报告起止日期，按期末定位；缺失不补，历史完整性未核验。",
                "Original report boundaries; positioned at period end. Gaps stay empty; completeness unaudited.",
            )
            else -> if (coverage.optBoolean("audited")) {
                // Absent keys read as 0, so an audited payload missing counts shows 0/0.
                val observed = coverage.optInt("observedPeriods")
                val expected = coverage.optInt("expectedPeriods")
                // Only the number of missing periods is shown, not which ones.
                val missing = coverage.optJSONArray("missingPeriods")?.length() ?: 0
                text.t(
                    "已收录 $observed/$expected 个周期；缺 $missing 个周期。",
                    "Observed $observed/$expected periods; $missing missing.",
                )
            } else {
                text.t("按来源原始频率显示，缺失区间留空；不推定历史完整。", "Native source frequency; gaps remain empty. Complete history is not assumed.")
            }
        },
        style = Tokens.metadata,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    // Shown whenever any conflict exists, independent of frequency or audit state.
    if (page.conflicts.isNotEmpty()) Text(
        text.t(
            "同日冲突记录在曲线留空，原记录保留在列表。",
            "Conflicting same-day reports are omitted from the chart and preserved in the list.",
        ),
        style = Tokens.metadata,
    )
}
