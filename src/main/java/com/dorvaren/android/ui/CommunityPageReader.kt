/*
 * Wraps AppModel.readCommunity as a suspend function value, forwarding each query unchanged and
 * returning the page it yields.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityQuery

internal class CommunityPageReader(
    private val app: AppModel,
) : suspend (CommunityQuery) -> CommunityPage {
    override suspend operator fun invoke(query: CommunityQuery): CommunityPage =
        app.readCommunity(query)
}
