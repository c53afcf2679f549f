/*
 * Composable row content showing one Text, taking its string from wt called with zh and both
 * product-draft captions.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SaveProductDraftLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {

        Text(wt(zh, """保存产品草稿""", """Save product draft"""))
    }
}
