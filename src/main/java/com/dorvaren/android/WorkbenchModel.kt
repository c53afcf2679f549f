/*
 * Holds Compose-observable state for a member's summary, avatar and paged article tab, loading it
 * through AppModel on viewModelScope. sync builds a scope key from account id and session version,
 * resets state when that key changes, then loads. choose switches tab and reloads, and load with
 * more appends the next page. Each load cancels the previous job and bumps generation, and every
 * write after a suspend passes isOwned, so results from a stale scope, account, language, tab or
 * generation are dropped.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberArticleTabs
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberRow
import com.dorvaren.android.data.MemberQuery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WorkbenchModel : ViewModel() {
    /**
     * Holds the "accountId:sessionVersion" key from sync, which isOwned also recomputes from the
     * live app.
     */
    var scope by mutableStateOf(""); private set
    var tab by mutableStateOf("history"); private set
    var summary by mutableStateOf<MemberPage?>(null); internal set
    var avatar by mutableStateOf(""); internal set
    var page by mutableStateOf(MemberPage()); internal set
    var busy by mutableStateOf(false); internal set
    var failed by mutableStateOf(false); internal set
    var language by mutableStateOf(""); private set
    private var job: Job? = null
    internal var generation = 0

    fun invalidate(identity: String) {
        // A new identity cancels first, so checks in the running job fail before fields are
        // cleared.
        if (scope == identity) return
        cancel()
        scope = identity
        summary = null
        avatar = ""
        page = MemberPage()
        tab = "history"
        language = ""
        failed = false
    }

    fun sync(app: AppModel) {
        val key = "${app.account.id}:${app.sessionVersion}"
        // Computed before invalidate: with unchanged scope and language and rows present,
        // keepContent skips the tab refetch, though summary and avatar still reload.
        val same = scope == key && language == app.language
        invalidate(key)
        language = app.language
        load(app, true, false, same && page.items.isNotEmpty())
    }

    fun choose(value: String, app: AppModel) {
        require(value in MemberArticleTabs.keys)
        if (tab == value) return
        tab = value
        page = MemberPage()
        load(app)
    }

    fun load(app: AppModel, identity: Boolean = false, more: Boolean = false, keepContent: Boolean = false) {
        // A more request is ignored while busy or once the list has ended.
        if (more && (busy || !page.hasMore)) return
        cancel()
        // Snapshot of the load's inputs; this local shadows the field, and any later cancel or
        // change makes isOwned false for this job.
        val generation = generation
        val expectedScope = scope
        val owner = app.account.id
        val currentTab = tab
        val lang = app.language
        val cursor = if (more) page.cursor else ""
        busy = true
        failed = false
        if (!more && !keepContent) page = MemberPage()
        // Signed out, nothing is launched and busy is cleared at once.
        if (!app.account.signedIn) { busy = false; return }
        job = viewModelScope.launch {
            try { if (identity) {
                val summaryPage = app.readMember(MemberQuery("summary", lang))
                if (isOwned(generation, expectedScope, app, owner, lang, currentTab)) summary = summaryPage
                try {
                    val profile = app.readOwnProfile()
                    if (isOwned(generation, expectedScope, app, owner, lang, currentTab)) avatar = profile.avatar
                } catch (e: CancellationException) { throw e } catch (_: Exception) {
                    if (isOwned(generation, expectedScope, app, owner, lang, currentTab)) avatar = ""
                }
            }
            if (!keepContent) {
            val fetched = app.readMember(MemberArticleTabs.query(currentTab, lang, cursor))
            if (isOwned(generation, expectedScope, app, owner, lang, currentTab)) {
                val result = if (more) {
                    val seen = HashSet<List<String>>()
                    val unique = ArrayList<MemberRow>()
                    // Rows match on kind, url and id, and the earlier one wins: 990 held plus 20
                    // fetched with 5 repeats gives 1005, cut to 1000 with hasMore false.
                    for (row in page.items + fetched.items) if (seen.add(listOf(row.kind, row.url, row.id.toString()))) unique += row
                    val list = unique.take(1000)
                    fetched.copy(items = list, hasMore = fetched.hasMore && list.size < 1000)
                } else fetched
                page = result
            }
            }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                if (isOwned(generation, expectedScope, app, owner, lang, currentTab)) { failed = true
                    // These statuses also clear all loaded content; other errors keep it and only
                    // set failed.
                    if (e is HubHttpException && e.status in setOf(401, 403, 404, 410)) { summary = null; avatar = ""; page = MemberPage() } }
            } finally { if (isOwned(generation, expectedScope, app, owner, lang, currentTab)) busy = false }
        }
    }

    /**
     * The generation bump invalidates in-flight checks even after the job has resumed past its
     * last suspension point.
     */
    fun cancel() { job?.cancel(); generation += 1; busy = false
    }

    // True while the load started with these values is still the current one.
    private fun isOwned(
        generation: Int,
        expected: String,
        app: AppModel,
        owner: Int,
        lang: String,
        current: String
    ) = generation == this.generation && scope == expected && app.account.id == owner &&
        "${app.account.id}:${app.sessionVersion}" == expected && app.language == lang && tab == current
}
