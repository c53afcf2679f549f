/*
 * Renders previous and next page buttons as a lazy list item, and each button asks the mailbox
 * model to load the adjacent page through the app model. Both buttons are disabled while the model
 * is busy, and each is also disabled at its end of the page range.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.dorvaren.android.AppModel
import com.dorvaren.android.InquiryMailboxModel
import com.dorvaren.android.data.InquiryInbox

internal class InquiryMailboxPager(
    private val model: InquiryMailboxModel,
    private val inbox: InquiryInbox,
    private val app: AppModel,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.Start) {
            // This button is enabled only above page 1, so it never requests page 0.
            TextButton(
                onClick = { model.page(inbox.page - 1, app) },
                enabled = !model.busy && inbox.page > 1,
            ) { InquiryMailboxPrevText(zh)(this) }
            // This button is enabled only below pages, so on page 3 of 3 it stays off, and with
            // pages at 0 it is off on every page.
            TextButton(
                onClick = { model.page(inbox.page + 1, app) },
                enabled = !model.busy && inbox.page < inbox.pages,
            ) { InquiryMailboxNextText(zh)(this) }
        }
    }
}
