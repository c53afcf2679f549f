/*
 * Manages per-target inquiry drafts for a Compose screen: it loads each target's form, accepts
 * input and sends one inquiry through AppModel. open sets the target and starts load, and load,
 * send and newInquiry all go through run, which allows one job at a time via busy and tags it with
 * a generation number. Results and errors go into drafts only while that generation is still
 * current, and cancel bumps the generation so late results are dropped. A draft becomes frozen
 * when a write's outcome is uncertain, which blocks input until a reload reports the form
 * unlocked.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.InquiryBindingChanged
import com.dorvaren.android.data.InquiryContracts
import com.dorvaren.android.data.InquiryInput
import com.dorvaren.android.data.InquiryPreflightFailed
import com.dorvaren.android.data.InquiryReceipt
import com.dorvaren.android.data.InquiryTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Holds inquiry drafts per target. Drafts are scoped to the account and session
// version, so a changed identity clears them instead of reusing another account's draft.
class InquiryComposeModel : ViewModel() {
    internal val drafts = mutableStateMapOf<InquiryTarget, InquiryComposeState>()
    var target by mutableStateOf<InquiryTarget?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * True only while the running job is a send, so cancel knows to freeze the draft.
     */
    private var writing = false
    /**
     * Incremented by every run and every cancel; a job compares its captured value with this
     * before it touches state or clears busy.
     */
    internal var generation = 0
    private var job: Job? = null
    /**
     * Holds the "accountId:sessionVersion" key that the current drafts belong to.
     */
    private var ownerScope = ""
    val identity: String
        get() = ownerScope

    /**
     * When the target has no draft because eviction found nothing to remove, this returns a
     * blocked placeholder with the capacity notice; with no target it returns an unblocked
     * default.
     */
    val state: InquiryComposeState
        get() = target?.let(drafts::get) ?: InquiryComposeState(
            blocked = target != null,
            notice = if (target != null) "Pending inquiry capacity reached; verify existing submissions before opening another" else "",
        )

    fun invalidate(identity: String) {
        // For account 7 in session 3 the key is "7:3"; a move to "7:4" cancels work and drops
        // every draft.
        if (identity == ownerScope) return
        cancel(); drafts.clear(); target = null; ownerScope = identity
    }

    fun open(t: InquiryTarget, app: AppModel) {
        invalidate("${app.account.id}:${app.sessionVersion}")
        cancel(); target = t
        // If no draft can be evicted, the method returns before load, leaving target without a
        // draft so state reports capacity reached.
        if (t !in drafts) {
            // At capacity, evict the first draft that is not a frozen, unconfirmed submission.
            if (drafts.size >= 20) drafts.entries.firstOrNull { !it.value.frozen || it.value.receipt != null }?.let { drafts.remove(it.key) } ?: return
            drafts[t] = InquiryComposeState()
        }
        load(app)
    }

    fun input(value: InquiryInput) {
        val t = target ?: return
        // Edits are refused while a job runs, or once the draft is frozen or has a receipt, so a
        // pending or confirmed submission keeps its original input.
        if (busy || state.frozen || state.receipt != null) return
        drafts[t] = state.copy(input = value)
    }

    // Applies a reducer to the target's draft, starting from an empty draft if none exists.
    internal fun update(t: InquiryTarget, body: (InquiryComposeState) -> InquiryComposeState) {
        drafts[t] = body(drafts[t] ?: InquiryComposeState())
    }

    private fun run(app: AppModel, write: Boolean = false, block: suspend (InquiryTarget, Int) -> Unit) {
        val t = target ?: return
        if (busy || t !in drafts) return
        val id = app.account.id; val version = app.sessionVersion
        // A cancel or a newer run increments generation, which turns this job's later updates and
        // its finally block into no-ops.
        val g = ++generation; busy = true; writing = write
        update(t) { it.copy(notice = "") }
        job = viewModelScope.launch {
            try {
                // Fails when the drafts are scoped to a different account or session than app
                // reports at launch; the resulting exception reaches the generic handler below.
                check(ownerScope == "$id:$version"); block(t, g)
            } catch (error: CancellationException) {
                // Rethrown so cancellation never produces a failure notice.
                throw error
            } catch (error: Exception) {
                // Errors from a superseded job, or from after the account or session changed, are
                // dropped.
                if (g != generation || app.account.id != id || app.sessionVersion != version) return@launch
                // A failed write freezes the draft unless it was rejected before sending. For
                // example, a send failing with HubHttpException status 500 freezes it and shows
                // the HTTP 500 notice, while an IllegalArgumentException leaves it editable.
                update(t) { state ->
                    state.copy(
                        frozen = state.frozen || (write && error !is InquiryPreflightFailed && error !is IllegalArgumentException),
                        blocked = state.blocked || error is InquiryBindingChanged,
                        // User-facing status messages are bilingual.
                        notice = when {
                            error is InquiryPreflightFailed -> "\u6743\u9650/\u8868\u5355\u9884\u68c0\u5931\u8d25\uff0c\u672a\u53d1\u51fa\u65b0\u7684\u5199\u8bf7\u6c42 / Preflight failed; no new write sent"
                            error is InquiryBindingChanged -> "\u4f1a\u8bdd\u5df2\u53d8\u5316\uff0c\u5f85\u786e\u8ba4\u63d0\u4ea4\u7981\u6b62\u91cd\u53d1\uff0c\u8bf7\u6838\u5bf9\u8bb0\u5f55 / Session changed; pending submission cannot be replayed"
                            error is HubHttpException -> "\u670d\u52a1\u8fd4\u56de ${error.status}\uff0c\u8bf7\u6838\u5bf9\u6743\u9650\u4e0e\u539f\u63d0\u4ea4\uff0c\u52ff\u76f2\u76ee\u91cd\u53d1 / HTTP ${error.status}; check access and the original submission"
                            error is IllegalArgumentException -> "\u8bf7\u68c0\u67e5\u5185\u5bb9\u3001\u8054\u7cfb\u4eba\u53ca\u6388\u6743\u9009\u9879 / Check content, contact details and consent"
                            write -> "\u63d0\u4ea4\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u539f\u5185\u5bb9\u4e0e\u6807\u8bc6\u5df2\u4fdd\u7559 / Outcome unconfirmed; original input and request retained"
                            else -> "\u8868\u5355\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u5237\u65b0 / Form unavailable; refresh"
                        },
                    )
                }
            } finally { if (g == generation) { busy = false; writing = false } }
        }
    }

    fun load(app: AppModel) {
        run(app) { t, g ->
            val id = app.account.id
            val form = app.inquiryForm(t, id)
            // Server flags replace local ones, and a sent form yields a receipt built from its
            // guest and receipt fields.
            if (g == generation) update(t) { state -> state.copy(form = form, frozen = form.locked, blocked = form.blocked, receipt = if (form.sent) InquiryReceipt(form.guest, form.receipt) else state.receipt) }
        }
    }

    fun send(app: AppModel) {
        // Captured before launch; the job sends exactly this input and form.
        val current = state
        if (current.form == null || current.blocked || current.receipt != null) return
        run(app, write = true) { t, g ->
            InquiryContracts.normalized(current.input, current.form.guest, current.form.allowsKh)
            val receipt = app.sendInquiry(t, current.input, app.account.id)
            // On success the input is cleared and the freeze lifted; the receipt then blocks
            // further input and sends.
            if (g == generation) update(t) { it.copy(input = InquiryInput(), frozen = false, receipt = receipt, notice = "\u670d\u52a1\u7aef\u5df2\u786e\u8ba4\u6536\u5230\u8be2\u76d8\uff1b\u4e0d\u4ee3\u8868\u90ae\u4ef6\u5df2\u9001\u8fbe\u6216\u4f01\u4e1a\u5df2\u56de\u590d / Inquiry receipt confirmed; email delivery and company response are not asserted") }
        }
    }

    /**
     * Only allowed after a receipt; the fresh form replaces the whole draft, dropping the receipt
     * and notice.
     */
    fun newInquiry(app: AppModel) { if (state.receipt == null) return; run(app) { t, g -> val f = app.newInquiry(t, app.account.id); if (g == generation) drafts[t] = InquiryComposeState(form = f) } }
    /**
     * Bumps generation even with no job, so any running callback loses its right to write; an
     * interrupted send freezes the draft because the server may already have accepted it.
     */
    fun cancel() { val t = target; val w = writing; job?.cancel(); generation++; busy = false; writing = false; if (w && t != null) update(t) { it.copy(frozen = true, notice = "\u64cd\u4f5c\u5df2\u53d6\u6d88\uff0c\u670d\u52a1\u7aef\u7ed3\u679c\u53ef\u80fd\u5df2\u53d1\u751f\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9 / Cancelled; server outcome may have changed. Refresh to verify") } }
}
