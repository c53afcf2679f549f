/*
 * Reports content telemetry from Compose UI. List items that stay at least half visible for half a
 * second are recorded once per effect launch as impressions. Detail screens record a view on entry
 * and a dwell with elapsed time on leaving. Both paths build properties through contentProperties.
 */
package com.dorvaren.android.ui

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.dorvaren.android.data.AnalyticsEvents
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

@Composable
fun TrackVisibleContent(
    list: LazyListState,
    scope: String,
    keysForIndex: (Int) -> List<String>
) {
    // Lets the running effect use the latest keysForIndex without restarting, so seen survives
    // recomposition.
    val mapping = rememberUpdatedState(keysForIndex)
    LaunchedEffect(list, scope) {
        val seen = linkedSetOf<String>()
        // collectLatest cancels a pending delay whenever the visible keys change, so only a
        // settled set is checked.
        snapshotFlow { visibleKeys(list, mapping) }.collectLatest { keys ->
            // Only keys still visible after the delay count as an impression.
            delay(500)
            val current = visibleKeys(list, mapping).toSet()
            for (key in keys.filter { it in current && it !in seen }) {
                // Caps recorded keys at 1000; seen resets only when list or scope changes.
                if (seen.size >= 1000) break
                seen += key
                AnalyticsEvents.record("content_impression", contentProperties(key))
            }
        }
    }
}

@Composable
fun DetailTelemetry(key: String) {
    DisposableEffect(key) {
        val started = SystemClock.elapsedRealtime()
        AnalyticsEvents.record("detail_view", contentProperties(key))
        onDispose {
            // Duration is clamped to zero through one day in milliseconds.
            AnalyticsEvents.record(
                "detail_dwell",
                contentProperties(key) +
                    ("duration_ms" to (SystemClock.elapsedRealtime() - started).coerceIn(0, 86_400_000)),
            )
        }
    }
}

private fun visibleKeys(
    state: LazyListState,
    keysOf: State<(Int) -> List<String>>
): List<String> {
    val viewport = state.layoutInfo
    return viewport.visibleItemsInfo
        // An item counts as visible when at least half of it lies inside the viewport.
        .filter { item ->
            val visible = minOf(item.offset + item.size, viewport.viewportEndOffset) -
                maxOf(item.offset, viewport.viewportStartOffset)
            // Example: offset -40, size 100, viewport start 0 gives 60 visible; 120 >= 100, so
            // counted. Zero-size items would otherwise pass.
            item.size > 0 && visible * 2 >= item.size
        }
        .flatMap { keysOf.value(it.index) }
}

fun contentProperties(key: String): Map<String, Any> {
    // "video:42" gives kind video and content_id 42; "video:abc" gives kind only; "Video:1" gives
    // no properties.
    val kind = key.substringBefore(':').takeIf { it.matches(Regex("[a-z_]{1,30}")) } ?: return emptyMap()
    val id = key.substringAfter(':', "").toLongOrNull()?.takeIf { it in 1..86_400_000 }
    return if (id == null) mapOf("kind" to kind) else mapOf("kind" to kind, "content_id" to id)
}
