/*
 * Passes a company draft and action string straight to companySave and returns its receipt.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.companySaveRequest(
    draft: CompanyDraft,
    action: String,
): ManagementReceipt = companySave(draft, action)
