/*
 * Saves a website draft with a publish flag by delegating to websiteSave.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.websiteSaveRequest(
    draft: WebsiteDraft,
    publish: Boolean,
): ManagementReceipt = websiteSave(draft, publish)
