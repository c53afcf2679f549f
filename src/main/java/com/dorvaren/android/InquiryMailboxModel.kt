/*
 * Keeps the observable state for an inquiry mailbox screen, which shows either a paged inbox or
 * one opened record with a reply draft. Every load and action goes through run. run launches at
 * most one coroutine at a time and stamps it with a generation number. Results, errors and the
 * busy reset are applied only while that number is still current. cancel and invalidate bump or
 * reset the scope, so late results are dropped. sync must set the account:session identity before
 * run's check can pass.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.InquiryInbox
import com.dorvaren.android.data.InquiryKey
import com.dorvaren.android.data.InquiryPreflightFailed
import com.dorvaren.android.data.InquiryReadbackFailed
import com.dorvaren.android.data.InquiryRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InquiryMailboxModel : ViewModel() {
    var inbox: InquiryInbox? by mutableStateOf(null); internal set
    var page by mutableIntStateOf(1); internal set
    var selected: InquiryKey? by mutableStateOf(null); private set
    var record: InquiryRecord? by mutableStateOf(null); internal set
    var text by mutableStateOf(""); internal set
    var busy by mutableStateOf(false); internal set
    var needsRead by mutableStateOf(false); internal set
    var notice by mutableStateOf(""); internal set
    private var job: Job? = null
    /**
     * Raised by each run and each cancel; a job's captured value must still equal it for any of
     * its effects to land.
     */
    private var generation = 0
    /**
     * Last synced "host:initial" pair; a different pair resets the selection and draft.
     */
    private var entry = ""
    private var replying = false
    private var writing = false
    private var ownerScope = ""
    /**
     * Record ids whose reply outcome is unknown; only invalidate clears this set.
     */
    internal val blockedReplies = mutableSetOf<Long>()
    val identity: String get() = ownerScope
    /**
     * False when nothing is selected, since the set never holds null.
     */
    val replyBlocked: Boolean get() = blockedReplies.contains(selected?.id)

    fun invalidate(identity: String) {
        // An unchanged identity keeps all state; going from "7:3" to "7:4" after a session bump
        // wipes it.
        if (identity == ownerScope) return
        cancel()
        inbox = null; record = null; selected = null; page = 1; text = ""; notice = ""
        needsRead = false; blockedReplies.clear(); ownerScope = identity; entry = ""
    }

    fun sync(app: AppModel, initial: Long, host: String) {
        // Builds the same "accountId:sessionVersion" string that run checks before doing any work.
        invalidate("${app.account.id}:${app.sessionVersion}")
        val requestedEntry = "$host:$initial"
        if (entry != requestedEntry) {
            // An initial id of 0 or less selects nothing, so refresh loads the inbox instead of a
            // record.
            cancel(); entry = requestedEntry; selected = initial.takeIf { it > 0 }?.let(::InquiryKey); record = null; text = ""
        }
        refresh(app)
    }
    /**
     * Edits are ignored while busy or blocked, and the draft is capped at 8000 characters.
     */
    fun input(value: String) { if (!busy && !replyBlocked) text = value.take(8000) }

    private fun run(app: AppModel, write: Boolean = false, block: suspend (Int) -> Unit) {
        // A call made while another request runs is dropped, not queued.
        if (busy) return
        val accountId = app.account.id; val session = app.sessionVersion
        val current = ++generation
        busy = true; writing = write; notice = ""
        job = viewModelScope.launch {
            try {
                // Fails with IllegalStateException if sync has not set a matching identity; the
                // catch below then reports it as an ordinary failure.
                check(accountId > 0 && ownerScope == "$accountId:$session")
                block(current)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops and no failure notice is
                // shown.
                throw error
            } catch (error: Exception) {
                // Only report failures that still belong to the same request, account and session.
                if (current == generation && app.account.id == accountId && app.sessionVersion == session) {
                    needsRead = true
                    // A failed reply may already have reached the server. A readback failure means
                    // the write was confirmed, so only the draft is cleared; other failures block
                    // further replies to this record.
                    if (write && replying && error !is InquiryPreflightFailed && error !is IllegalArgumentException) {
                        if (error is InquiryReadbackFailed) text = "" else selected?.let { blockedReplies.add(it.id) }
                    }
                    // && binds tighter than ||; these statuses drop the cached record and inbox so
                    // stale data is not shown.
                    if (error is HubHttpException && error.status in listOf(401, 403, 404) || error is InquiryReadbackFailed && error.status in listOf(403, 404, 410)) {
                        record = null; inbox = null
                    }
                    notice = when {
                        error is InquiryReadbackFailed -> "\u5199\u5165\u56de\u6267\u5df2\u786e\u8ba4\uff0c\u4f46\u8bb0\u5f55\u5237\u65b0\u5931\u8d25\uff1b\u8bf7\u53ea\u5237\u65b0\uff0c\u52ff\u91cd\u53d1 / Write receipt confirmed; refresh failed. Reload without resending"
                        error is InquiryPreflightFailed -> "\u6743\u9650/\u8bb0\u5f55\u9884\u68c0\u5931\u8d25\uff0c\u672a\u53d1\u51fa\u65b0\u7684\u5199\u8bf7\u6c42 / Preflight failed; no new write sent"
                        error is HubHttpException -> "\u8bfb\u53d6\u6216\u64cd\u4f5c\u8fd4\u56de ${error.status}\uff0c\u8bf7\u6838\u5bf9\u6743\u9650\u4e0e\u72b6\u6001 / HTTP ${error.status}; check access and state"
                        error is IllegalArgumentException -> "\u8bf7\u68c0\u67e5\u56de\u590d\u6216\u64cd\u4f5c\u9009\u9879 / Check reply and action values"
                        write -> "\u64cd\u4f5c\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u6838\u5bf9\u4f1a\u8bdd\uff0c\u52ff\u76f2\u91cd\u53d1 / Outcome unconfirmed; check the conversation before any new action"
                        else -> "\u8be2\u76d8\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5 / Inquiry unavailable; retry"
                    }
                }
            } finally {
                // Superseded jobs leave busy alone, because cancel already reset it and a newer
                // job may own it.
                if (current == generation) {
                    busy = false; writing = false
                }
            }
        }
    }

    fun refresh(app: AppModel) {
        val open = selected
        run(app) { current ->
            if (open != null) {
                // Uses the key captured before launch, so a later selection change cannot redirect
                // this load.
                val fresh = app.inquiryRecord(open, app.language, app.account.id)
                if (current == generation) record = fresh
            } else {
                val fresh = app.inquiryInbox(page, app.language, app.account.id)
                if (current == generation) {
                    inbox = fresh
                    // Takes the page from the server, which may differ from the one requested.
                    page = fresh.page
                }
            }
            if (current == generation) needsRead = false
        }
    }

    fun open(key: InquiryKey, app: AppModel) {
        if (busy) return
        // Opening is ignored while busy rather than cancelling the running load.
        selected = key; record = null; text = ""; needsRead = false; refresh(app)
    }

    fun back(): Boolean {
        if (selected == null) return false
        // cancel runs first, so an interrupted reply is still added to blockedReplies even though
        // the needsRead and notice it sets are cleared here.
        cancel(); selected = null; record = null; text = ""; needsRead = false; notice = ""
        return true
    }

    fun page(value: Int, app: AppModel) {
        // Upper bound is the inbox's page count, or 1 before any inbox has loaded.
        if (!busy && value >= 1 && value <= (inbox?.pages ?: 1)) { page = value; refresh(app) }
    }

    fun action(app: AppModel, action: String, value: String = text) {
        val key = selected ?: return
        // Writes are refused while a reload is pending after a failure or interruption.
        if (busy || needsRead || (action == "reply" && replyBlocked)) return
        // Stays set after the job ends; cancel and the error path read it.
        replying = action == "reply"
        run(app, write = true) { current ->
            val fresh = app.inquiryAction(key, app.language, action, value, app.account.id)
            if (current == generation) {
                record = fresh
                if (action == "reply") text = ""
                needsRead = false
                notice = "\u8bb0\u5f55\u5df2\u4ece\u670d\u52a1\u7aef\u6838\u5bf9 / Record checked with server"
            }
        }
    }

    fun cancel() {
        val hadWrite = writing
        job?.cancel()
        generation += 1
        busy = false
        writing = false
        if (hadWrite) {
            // An interrupted reply may already have reached the server, so block resending until reloaded.
            if (replying) selected?.let { blockedReplies.add(it.id) }
            needsRead = true
            notice = "\u64cd\u4f5c\u5df2\u4e2d\u65ad\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9\uff0c\u52ff\u91cd\u590d\u56de\u590d / Interrupted; reload without duplicating the reply"
        }
    }
}
