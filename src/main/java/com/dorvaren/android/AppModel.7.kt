package com.dorvaren.android

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.request.Disposable
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.ContentChanges
import com.dorvaren.android.data.DiscussionResult
import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberDraft
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberVerification
import com.dorvaren.android.data.SubmissionDraft
import com.dorvaren.android.data.WindowPreloader
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppModel(
    application: Application,
) : AndroidViewModel(application) {
    // Network and mutable state.
    private val hub = HubClient()
    private val contentChanges = ContentChanges.get(application)
    private val preloader = WindowPreloader()
    private var generation = 0
    private var feedJob: Job? = null
    private var pinsJob: Job? = null
    private var warmJob: Job? = null
    private var warmKey = ""
    private val imageWarm = linkedMapOf<String, Disposable>()
    private val feeds = mutableStateMapOf<String, FeedState>()

    suspend fun readSubmission(kind: String) = memberCall { hub.submission(kind, account.id) }

    suspend fun publishMemberSubmission(draft: SubmissionDraft) =
        memberCall { hub.publishSubmission(draft, language, account.id) }

    suspend fun saveNewsDraft(draft: MemberDraft) = memberCall { hub.saveNewsDraft(draft, language, account.id) }

    suspend fun removeMemberFile(
        peer: Long,
        version: Long,
        binding: Long,
        kind: String = "catalogProduct",
    ): MemberPage =
        memberCall {
            hub.removeMemberFile(
                peer,
                version,
                binding,
                language,
                account.id,
                kind,
            )
        }

    suspend fun readDiscussion(
        id: Long,
        owner: Int = account.id,
    ): DiscussionResult = memberCall { hub.discussion(id, owner) }

    suspend fun discussionAction(
        action: String,
        fields: Map<String, String>,
        owner: Int = account.id,
    ): DiscussionResult = memberCall { hub.discussionAction(action, fields, owner) }

    suspend fun verifyMember(edited: MemberVerification): MemberPage =
        memberCall { hub.verifyMember(edited, language, account.id) }

    suspend fun visitPrivacy(
        enabled: Boolean,
        clear: Boolean,
    ): MemberPage =
        memberCall {
            hub.visitPrivacy(
                enabled,
                clear,
                language,
                account.id,
            )
        }

    suspend fun memberArticle(url: String): Article = hub.article(url)

    // Authentication and account operations.
    fun clearAuthMessage() {
        authMessage = ""
        authFailed = false
        verificationRequired = false
    }

    fun authenticate(
        action: String,
        login: String = "",
        password: String = "",
        name: String = "",
    ) {
        // A second call while one is running, or before the session is ready, is dropped rather
        // than queued.
        if (authBusy || !sessionReady) return
        authBusy = true
        clearAuthMessage()
        // The feed is cancelled before authenticating, so feed results loaded under the old
        // account are discarded.
        cancelFeed()
        viewModelScope.launch {
            runAuthentication(action, this@AppModel, login, password, name)
        }
    }

    /**
     * Cancels in-flight warming, then keeps only the preloaded window for keep, or drops all when
     * keep is null. Every image request is disposed and the map emptied, so no request outlives a
     * reset.
     */
    private fun stopWarm(keep: String? = null) {
        warmJob?.cancel()
        if (keep == null) preloader.clear() else preloader.retain(keep)
        warmKey = ""
        imageWarm.values.forEach(Disposable::dispose)
        imageWarm.clear()
    }

    private fun cancelFeed() {
        // Bumping generation first marks every result launched earlier as stale, so a feed
        // response that finishes after this call can be told apart from one started later.
        generation++
        feedJob?.cancel()
        pinsJob?.cancel()
        homePins = emptyList()
        stopWarm()
        // Iterates over a copy of the keys because entries are replaced while looping. Tabs stuck
        // in loading are reset, so the UI never shows a spinner for a job that was just cancelled.
        feeds.keys.toList().forEach { tab ->
            feeds[tab]?.takeIf(FeedState::loading)?.let { feeds[tab] = it.copy(loading = false) }
        }
    }

    internal fun clearFeeds() {
        cancelFeed()
        // The session version is incremented before clearing, so recorded content changes are tied
        // to the new session for this account.
        contentChanges.clear(account.id, ++sessionVersion)
        contentVersion = contentChanges.version
        feeds.clear()
        loadFeed()
    }

    internal fun failure(error: Exception): String =
        when (error) {
            is HubHttpException -> error.message.orEmpty()
            is SocketTimeoutException -> "连接超时，请重试"
            is IOException -> "网络连接失败，请检查网络后重试"
            else -> error.message?.take(300) ?: "读取失败，请重试"
        }

    override fun onCleared() {
        // The hub is closed and warming stopped before super.onCleared(), while this model's state
        // is still in place.
        hub.close()
        stopWarm()
        super.onCleared()
    }
}
