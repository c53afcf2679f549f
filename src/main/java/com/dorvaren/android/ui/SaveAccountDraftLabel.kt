/*
 * Composable row content showing one Text, taking its string from wt called with zh and both
 * account-draft captions.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SaveAccountDraftLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {

        Text(wt(zh, """保存到账号草稿""", """Save account draft"""))
    }
}
