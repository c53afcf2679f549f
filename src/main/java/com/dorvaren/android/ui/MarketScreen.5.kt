package com.dorvaren.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvaren.android.data.PricePage
import com.dorvaren.android.data.PricePoint
import com.dorvaren.android.data.chartSegments
import java.time.LocalDate
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

/**
 * Price history chart with its title, latest value and date; tapping the chart selects the
 * observation whose date is nearest to the tapped position.
 */
@Composable
internal fun PriceChart(page: PricePage, text: MarketText) {
    val points = page.points
    // Selection resets to the latest observation whenever the page changes; on an empty page this
    // starts at -1, which the early return below never reads.
    var selected by remember(page) { mutableIntStateOf(points.lastIndex) }
    if (points.isEmpty()) {
        Text(
            text.t("此范围暂无单一序列观测", "No single-series observations in this range"),
            modifier = Modifier.testTag("chart_empty"),
            style = Tokens.body
        )
        return
    }
    // Falls back to the last point if the remembered index is out of range for the current points.
    val point = points.getOrNull(selected) ?: points.last()
    Column(Modifier.testTag("market_chart"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val identity = page.identity?.let { JSONObject(it) }
        Text(
            listOf(
                identity?.optString("commodity"),
                identity?.optString("variety")?.let {
                    if (it in listOf("lean", "cross", "local", "all")) text.breed(it) else it
                },
                identity?.optString("region")?.let(text::region)
            ).filterNotNull().filter { it.isNotBlank() && it != "null" }.map(text::text)
                .distinct().joinToString(" · "),
            modifier = Modifier.testTag("market_chart_title"), style = Tokens.body
        )
        // Without a currency in the identity, the unit defaults to CNY/kg.
        val unit = if (identity?.has("currency") == true) unitKey(
            identity.optString("currency"),
            identity.optString("unit"),
            identity.optString("commodity")
        ) else "CNY/kg"
        Text("${price(point.value)} ${text.text(unit)}", fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
        Text(text.date(point, page.frequency), style = Tokens.body)
        val low = points.minOf { it.value }
        // The 0.01 floor keeps a flat series (all values equal) from giving a zero range and
        // dividing by zero when scaling heights.
        val high = points.maxOf { it.value }; val range = (high - low).coerceAtLeast(0.01)
        val start = LocalDate.parse(page.from).toEpochDay()
        // The floor of one day keeps a single-day page (from equal to asOf) from giving a zero
        // span.
        val span = (LocalDate.parse(page.asOf).toEpochDay() - start).coerceAtLeast(1)
        // Segments are rebuilt only when the page changes, not on each tap.
        val segments = remember(page) { chartSegments(points, page.frequency) }
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.height(120.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                Text(price(high), style = Tokens.metadata); Text(price(low), style = Tokens.metadata)
            }
            Canvas(
                Modifier.weight(1f).height(120.dp).padding(4.dp)
                    .semantics {
                        contentDescription = text.t(
                            "真实走势，缺失不补；点击选择观测",
                            "Actual history; gaps remain empty. Tap an observation"
                        )
                    }
                    .pointerInput(page) {
                        detectTapGestures { offset ->
                            val targetDay = start + (offset.x / size.width * span)
                            // Picks the observation with the smallest day distance, so taps inside
                            // a gap snap to the nearest real point rather than an interpolated
                            // one.
                            selected =
                                points.indices.minByOrNull { abs(LocalDate.parse(points[it].date).toEpochDay() - targetDay) }
                                    ?: points.lastIndex
                        }
                    }
            ) { drawPriceChart(segments, point, start, span, low, range, this) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { Text(page.from, style = Tokens.metadata); Spacer(Modifier.weight(1f)); Text(page.asOf, style = Tokens.metadata) }
    }
}
