package com.dorvaren.android

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.dorvaren.android.data.CompanyDraft
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedLike
import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.RecommendationPrefs
import java.util.concurrent.CancellationException

class AppModel(application: Application) : AndroidViewModel(application) {
    private val hub = HubClient(application.applicationContext)
    private val feeds: SnapshotStateMap<String, FeedState> = mutableStateMapOf()

    suspend fun recordPublicRead(item: FeedItem) {
        val owner = account.id
        // The session is captured before the call so a change made while the request runs can be
        // detected afterwards.
        val session = sessionVersion
        // Reads are recorded only for a signed-in account with a positive id.
        if (owner <= 0) return
        try {
            hub.recordRead(item, owner)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being swallowed by the
            // catch-all below.
            throw e
        } catch (e: HubHttpException) {
            // Only a 401 for the same account and session refreshes the account, so a stale reply
            // from an earlier session never overwrites a newer login.
            if (e.status == 401 && account.id == owner && sessionVersion == session) {
                account = hub.getAccount()
                clearFeeds()
            }
        } catch (_: Exception) {
            // Other failures are ignored.
        }
    }

    suspend fun articleSocial(url: String, owner: Int) = memberCall { hub.articleSocial(url, owner) }
    suspend fun articleAction(url: String, action: String, body: String, comment: Long, owner: Int) = memberCall { hub.articleAction(url, action, body, comment, owner) }
    suspend fun feedLikes(keys: List<String>, owner: Int) = memberCall { hub.feedLikes(keys, owner) }
    suspend fun feedLike(item: FeedItem, owner: Int): FeedLike {
        val like = memberCall { hub.feedLike(item.key, owner) }
        // Only a like that ends up set is recorded as confirmed content; an unlike leaves it
        // unchanged.
        if (like.liked) confirmedContent(item.url, owner, liked = true)
        return like
    }

    suspend fun recommendations(owner: Int) = memberCall { hub.recommendations(owner) }
    suspend fun saveRecommendations(prefs: RecommendationPrefs, clear: Boolean, owner: Int): RecommendationPrefs {
        val saved = memberCall { hub.saveRecommendations(prefs, clear, owner) }
        // The running feed load is cancelled before the cache is cleared, so it cannot refill
        // feeds with results from the old preferences.
        cancelFeed()
        feeds.clear()
        loadFeed(refresh = true)
        return saved
    }

    suspend fun companyDraft(section: String, owner: Int) = memberCall { hub.companyDraft(section, owner) }
    suspend fun saveCompany(draft: CompanyDraft, action: String, owner: Int) = memberCall { hub.saveCompany(draft, action, owner) }
}
