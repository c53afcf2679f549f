/*
 * Reports a read article to the hub for an owner, swallowing every failure except cancellation and
 * an HTTP 401.
 */
package com.dorvaren.android

import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.HubHttpException
import java.util.concurrent.CancellationException

internal suspend fun AppModel.recordArticleRead(item: FeedItem, owner: Int, session: Int) {
    try {
        hub.recordRead(item, owner)
    } catch (error: CancellationException) {
        throw error
    } catch (error: HubHttpException) {
        // Resets only if the same account and session are still current, so a late 401 cannot
        // clear feeds belonging to a newer account or session.
        if (error.status == 401 && account.id == owner && sessionVersion == session) {
            account = hub.account
            clearFeeds()
        }
    } catch (ignored: Exception) {
        // Other failures are ignored.
    }
}
