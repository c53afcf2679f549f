package com.dorvaren.android.data

/**
 * Returns the website draft that website() reads.
 */
suspend fun ManagementClient.loadWebsiteDraft(): WebsiteDraft {
    return website()
}
