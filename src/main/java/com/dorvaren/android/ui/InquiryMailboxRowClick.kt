/*
 * Click handler for one mailbox row that asks the mailbox model to open that row by its key,
 * passing along the app model.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.InquiryMailboxModel
import com.dorvaren.android.data.InquiryRow

internal class InquiryMailboxRowClick(
    private val model: InquiryMailboxModel,
    private val row: InquiryRow,
    private val app: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.open(row.key, app)
    }
}
