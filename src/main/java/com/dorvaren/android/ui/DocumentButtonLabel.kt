/*
 * Shows a media document's title as a button label, and an empty title falls back to the text word
 * picks from zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.BusinessMedia

internal class DocumentButtonLabel(
    private val document: BusinessMedia,
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(document.title.ifEmpty { word(zh, "查看资料", "View document") })
    }
}
