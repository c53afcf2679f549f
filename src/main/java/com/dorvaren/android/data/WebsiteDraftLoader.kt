package com.dorvaren.android.data

/**
 * Returns whatever website() yields, including null when there is no draft.
 */
suspend fun ManagementClient.loadWebsiteDraft(): WebsiteDraft? {
    return website()
}
