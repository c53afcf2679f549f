/*
 * Draws the images-and-videos heading for a product, a progress bar while its media is still
 * incomplete, and a failure message with a retry button once the model records a media error for
 * this route's key.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dorvaren.android.BusinessRoute
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.BusinessDetail

internal class MediaSectionItem(
    private val zh: Boolean,
    private val value: BusinessDetail,
    private val model: SourcingModel,
    private val route: BusinessRoute
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(word(zh, "图片与视频", "Images & videos"), style = Tokens.title)
        // The bar hides once mediaComplete is set or an error is recorded under route.key, so it
        // never shows beside the error message.
        if (!value.mediaComplete && model.mediaErrors[route.key] != true) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Only an entry of exactly true counts as an error, and a missing key counts as none.
        if (model.mediaErrors[route.key] == true) { Text(word(zh, "部分媒体读取失败", "Some media could not be loaded")); TextButton({ model.loadRoute(true) }) { SourcingFeedRetryText(zh)(this) } }
    }
}
