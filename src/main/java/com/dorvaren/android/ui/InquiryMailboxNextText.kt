/*
 * Supplies the next-page button's label as a Compose row-content lambda, passing the zh flag and
 * both labels to itext.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class InquiryMailboxNextText(
    private val zh: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(itext(zh, "下一页", "Next"))
    }
}
