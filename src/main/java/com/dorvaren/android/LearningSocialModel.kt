/*
 * Holds the comment and interaction state for one learning item, keyed by the signed-in account,
 * the session version and the item url. sync works out whether that key changed, clears the stale
 * state and starts load, which pages results through app.learningSocial, while action posts
 * operations through app.learningAction. Every request bumps a shared generation counter and
 * captures the scope, so a result is applied only if no cancel, newer request or scope change
 * happened meanwhile. An unconfirmed comment stays in pending and freezes editing until the server
 * confirms it.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.LearningAttempts
import com.dorvaren.android.data.LearningComment
import com.dorvaren.android.data.LearningSocial
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LearningSocialModel : ViewModel() {
    /**
     * Holds "ownerIdentity:url"; an empty value means no item is bound, so the next sync always
     * reloads.
     */
    var scope by mutableStateOf("")
        private set
    private var ownerIdentity = ""
    var url = ""
    var state by mutableStateOf<LearningSocial?>(null)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var text by mutableStateOf("")
        internal set
    var error by mutableStateOf("")
        internal set
    var notice by mutableStateOf("")
        internal set
    val pending = LearningAttempts()
    var frozen by mutableStateOf(false)
        internal set

    // Bumped on every launch and cancel so results of superseded requests are dropped.
    private var generation = 0
    private var job: Job? = null

    /**
     * Clears everything, including pending attempts, when the account or session changes; a call
     * with the same identity does nothing.
     */
    fun invalidateOwner(identity: String) {
        if (identity == ownerIdentity) return
        cancel()
        ownerIdentity = identity
        scope = ""
        state = null
        text = ""
        error = ""
        notice = ""
        pending.clear()
        frozen = false
    }

    fun sync(url: String, app: AppModel) {
        // The owner identity is "accountId:sessionVersion", so account 7 in session 3 viewing url
        // u yields scope "7:3:u".
        invalidateOwner("${app.account.id}:${app.sessionVersion}")
        val nextScope = ownerIdentity + ":" + url
        if (scope == nextScope) return
        cancel()
        scope = nextScope
        this.url = url
        state = null
        // A comment still pending for this url restores its text and keeps the box frozen, so a
        // retry sends the same input.
        text = pending.get(url)?.first.orEmpty()
        frozen = pending.get(url) != null
        notice = ""
        load(app)
    }

    fun cancel() {
        job?.cancel()
        // Bumping generation makes any in-flight coroutine that finishes later fail its owner
        // check and discard its result.
        generation += 1
        busy = false
    }

    // Leaving an item drops its state, so the next sync reads it afresh.
    fun reset() {
        cancel()
        scope = ""
        state = null
    }

    fun text(value: String) {
        // Edits are ignored while a request runs or a comment awaits confirmation, and input is
        // cut to 8,000 characters.
        if (!busy && !frozen) text = value.take(8_000)
    }

    fun load(app: AppModel, more: Boolean = false) {
        val old = state
        // Paging needs an earlier state whose hasMore is true; without one, or while busy, the
        // call is skipped.
        if (busy || more && old?.hasMore != true) return
        val owner = ++generation
        val currentScope = scope
        val captured = app.account.id
        busy = true
        error = ""
        job = viewModelScope.launch {
            try {
                val cursor = if (more) old!!.cursor else ""
                val next = app.learningSocial(url, cursor, captured)
                // A later page that repeats the old cursor throws, so it surfaces as a read error
                // instead of fetching the same page again.
                if (more && next.hasMore) require(next.cursor != old?.cursor)
                if (owner != generation || currentScope != scope) return@launch
                // Pages are merged, deduplicated by comment id keeping the first copy, and capped
                // at 1,000; for example, 990 old plus 20 new gives 1,000 items and hasMore false.
                state = if (more) next.copy(
                    items = (old!!.items + next.items)
                        .distinctBy(LearningComment::id)
                        .take(1_000),
                    hasMore = next.hasMore && old.items.size + next.items.size < 1_000
                ) else next
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a read failure.
                throw cancellation
            } catch (failure: Exception) {
                if (owner != generation || currentScope != scope) return@launch
                error = if (app.language == "zh") {
                    "互动读取失败，请刷新重试"
                } else "Unable to read interactions. Refresh and retry"
            } finally {
                // Only the current request clears busy; cancel has already cleared it for
                // superseded ones.
                if (owner == generation && currentScope == scope) busy = false
            }
        }
    }

    fun action(app: AppModel, operation: String) {
        if (busy || !app.account.signedIn) return
        val current = state ?: return
        if (!current.signedIn) return
        val captured = url
        val attempt = pending.get(captured)
        // A new comment registers an attempt and freezes the text, while a retry reuses the stored
        // attempt so both of its parts are resent unchanged.
        val identity = if (operation == "comment" && attempt == null) {
            runCatching { pending.begin(captured, text) }.getOrElse {
                error = "请检查评论长度或待确认提交 / Check comment length or pending submissions"
                return
            }.also { frozen = true }
        } else attempt
        val owner = ++generation
        val currentScope = scope
        val account = app.account.id
        busy = true
        error = ""
        notice = ""
        job = viewModelScope.launch {
            try {
                val next = app.learningAction(
                    captured, operation, identity?.first.orEmpty(),
                    identity?.second.orEmpty(), account
                )
                if (owner != generation || currentScope != scope) return@launch
                state = next
                if (operation == "comment") {
                    // Only a confirmed response clears the pending attempt; after a failure it
                    // stays, so the next action resends the same pair.
                    pending.confirmed(captured)
                    text = ""
                    frozen = false
                    notice = if (app.language == "zh") "评论已收到，等待审核" else {
                        "Comment received for review"
                    }
                } else notice = if (app.language == "zh") {
                    "互动状态已从服务端确认"
                } else "Interaction state confirmed by server"
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                if (owner != generation || currentScope != scope) return@launch
                // Comment failures keep the input and attempt for a retry, while other operations
                // only ask the user to refresh.
                error = when {
                    operation == "comment" && app.language == "zh" ->
                        "结果未确认；输入及提交标识已保留，可重试同一提交"
                    operation == "comment" -> "Outcome unconfirmed. Retry retains the same " +
                        "input and request ID"
                    app.language == "zh" -> "结果未确认，请刷新状态"
                    else -> "Outcome unconfirmed. Refresh state"
                }
            } finally {
                if (owner == generation && currentScope == scope) busy = false
            }
        }
    }

}
