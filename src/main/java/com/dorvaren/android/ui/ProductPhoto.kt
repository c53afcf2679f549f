/*
 * Shows a product image loaded through Coil in a centered box, with a small spinner on top while
 * the request runs and a retry button on top after it fails. A retry counter and two flags,
 * loading and error, drive this, and the image callbacks set the flags. Tapping retry bumps the
 * counter, which resets both flags and rebuilds the image.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.dorvaren.android.data.AnalyticsEvents

@Composable
fun ProductPhoto(url: String, title: String, zh: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed only on url, so the counter survives recomposition but returns to 0 when a different
    // url arrives.
    var attempt by remember(url) { mutableIntStateOf(0) }
    // Keyed on attempt as well, so each retry recreates both flags. For example, attempt 0 fails
    // and the retry shows; a tap makes attempt 1, error becomes false and loading becomes true
    // again.
    var error by remember(url, attempt) { mutableStateOf(false) }
    var loading by remember(url, attempt) { mutableStateOf(true) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Each retry recreates the image so the request is issued again.
        key(url, attempt) {
            // Rebuilt only when attempt or url changes, not on every recomposition.
            val request = remember(attempt, url) {
                ImageRequest.Builder(context).data(url).build()
            }
            // On failure the spinner clears, the retry overlay shows and one analytics event is
            // logged per failed attempt; on success only the spinner clears.
            AsyncImage(
                model = request,
                contentDescription = title,
                contentScale = ContentScale.Fit,
                onSuccess = { loading = false },
                onError = {
                    error = true
                    loading = false
                    AnalyticsEvents.record("image_failed", mapOf("kind" to "product"))
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        if (loading) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                modifier = Modifier
                    .size(24.dp)
                    .testTag("product_image_loading")
            )
        }
        // Drawn after the image, so the retry surface sits centered on top of it.
        if (error) {
            Surface(color = Tokens.productSurface) {
                TextButton(
                    onClick = { attempt += 1 },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("product_image_retry")
                ) {
                    // zh selects the Chinese label; otherwise the English one is shown.
                    Text(
                        if (zh) "图片加载失败，点击重试" else "Image unavailable. Retry",
                        style = Tokens.metadata
                    )
                }
            }
        }
    }
}
