/*
 * Renders the mailbox summary line as a lazy list item that shows the total count, the number of
 * loaded rows and the current page out of all pages.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.InquiryInbox

internal class InquiryMailboxInfoText(
    private val zh: Boolean,
    private val inbox: InquiryInbox,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // For example, a total of 42 with 20 rows on page 1 of 3 reads "42 total · 20 loaded ·
        // 1/3" in the English text.
        Text(
            text = itext(
                zh,
                "共 ${inbox.total} 条 · 当前 ${inbox.rows.size} 条 · ${inbox.page}/${inbox.pages}",
                "${inbox.total} total · ${inbox.rows.size} loaded · ${inbox.page}/${inbox.pages}",
            ),
            style = Tokens.metadata,
        )
    }
}
