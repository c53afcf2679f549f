/*
 * Forwards each community query to AppModel.readCommunity, and CommunitySyncDisposable passes a
 * new one to each sync it starts.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityQuery

internal class SyncCommunityReader(
    private val app: AppModel,
) : suspend (CommunityQuery) -> CommunityPage {
    override suspend operator fun invoke(query: CommunityQuery): CommunityPage =
        app.readCommunity(query)
}
