/*
 * Restores a website draft to the given revision through websiteRestore.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.websiteRestoreRequest(
    draft: WebsiteDraft,
    revision: Long,
): ManagementReceipt = websiteRestore(draft, revision)
