/*
 * Keeps the state for a stack of management screens (company profile, website, article list and
 * editor, file picking, buying messages) and runs their loads and writes as coroutines. Each
 * screen gets a ManageRoute on `routes` and its own ManageState in `states` under the route key,
 * and `baseline` keeps loaded values so `dirty` can spot unsaved edits. Work goes through `run`,
 * which marks the screen busy and takes a new `generation`. `update` drops results once `cancel`
 * has bumped that counter or the top screen has changed. A change of account or session version,
 * or a new `sync` key, wipes everything.
 */
package com.dorvaren.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.CompanyArticleRow
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.ManagementConflict
import com.dorvaren.android.data.ManagementReceipt
import com.dorvaren.android.data.ManagementRejected
import com.dorvaren.android.data.ManagementUnconfirmed
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes
import com.dorvaren.android.data.RichDocument
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ManagementModel : ViewModel() {
    /**
     * Key of the current `sync` request; empty when nothing is open.
     */
    var scope by mutableStateOf("")
        private set
    /**
     * Last "accountId:sessionVersion" seen by `invalidateOwner`.
     */
    private var ownerScope = ""
    var routes by mutableStateOf(emptyList<ManageRoute>())
        private set
    val states = mutableStateMapOf<String, ManageState>()
    /**
     * Values as loaded per route key, compared by equality in `dirty`.
     */
    internal val baseline = mutableMapOf<String, Any>()
    /**
     * Document opened from an article row; while set, `back` only closes it.
     */
    var content by mutableStateOf<MemberContentRoute?>(null)
        private set
    private var job: Job? = null
    /**
     * Bumped by each `run` and `cancel`; results carrying an older value are ignored by `update`.
     */
    private var generation = 0
    /**
     * Makes every route key unique, even when the same feature and id are opened twice.
     */
    private var sequence = 0

    val route get() = routes.lastOrNull()
    /**
     * Falls back to a fresh ManageState when no route is open or its entry was pruned.
     */
    val state get() = route?.key?.let { states[it] } ?: ManageState()
    val dirty get() = route?.let { route ->
        val value = state
        // For "articles" a row counts as dirty when its typed order differs from its loaded order
        // as text, so typing "7" over a loaded 7 is not a change.
        when (route.feature) {
            "company","introduction" -> value.company != null && value.company != baseline[route.key]
            "website" -> value.site != null && value.site != baseline[route.key]
            "article" -> value.article != null && (value.article != baseline[route.key] || value.files.isNotEmpty())
            "articles" -> value.orders.any { (id, order) -> order != (value.articles?.rows?.firstOrNull { it.id == id }?.order?.toString()) }
            "buying" -> value.message.isNotBlank() && !value.finished
            else -> false
        }
    } ?: false

    fun invalidateOwner(identity: String) {
        // Same owner: screens and in-flight work stay as they are.
        if (ownerScope == identity) return
        // Cancel before clearing so no coroutine from the previous owner can write into the new
        // state.
        cancel()
        states.clear()
        baseline.clear()
        routes = emptyList()
        content = null
        scope = ""
        ownerScope = identity
    }

    fun sync(key: String, feature: String, id: Long, app: AppModel) {
        // Called first, so a changed account or session version resets the model before the key is
        // compared.
        invalidateOwner("${app.account.id}:${app.sessionVersion}")
        if (key == scope) {
            // Re-syncing the same key keeps the stack and only stops any running load or write.
            if (state.busy) cancel()
            return
        }
        cancel()
        states.clear(); baseline.clear(); scope = key
        routes = emptyList()
        content = null
        open(feature, app, id = id)
    }
    /**
     * `writing` is read before the job is cancelled, because cancelling does not tell whether the
     * server applied the write. An interrupted write sets a bilingual notice and `needsRefresh`,
     * which blocks `edit`, `save`, `batch` and `choose` until a reload.
     */
    internal fun cancel() { val writing = route != null && state.writing; job?.cancel(); generation += 1; route?.let { states[it.key] = state.copy(busy = false, writing = false, notice = if (writing) "操作已中断，请检查服务端状态 / Interrupted; check server state" else state.notice, needsRefresh = state.needsRefresh || writing) } }
    fun suspendScreen() {
        cancel()
    }

    fun open(feature: String, app: AppModel, kind: String = "news", id: Long = 0, companyId: Long = 0) {
        // Throws IllegalArgumentException for any other feature name.
        require(feature in setOf("company", "introduction", "website", "articles", "article", "files", "buying", "news", "knowledge"))
        cancel()
        // "news" and "knowledge" share the article list screen. For example, open("news") pushes
        // feature "articles" with kind "news".
        val root = if (feature in setOf("news", "knowledge")) "articles" else feature
        val nextKind = if (feature in setOf("news", "knowledge")) feature else kind
        // The stack keeps the newest 20 routes; when a 21st is pushed, the oldest one drops off.
        val next = ManageRoute("${++sequence}:$feature:$kind:$id", root, nextKind, id, companyId); routes = (routes + next).takeLast(20); states[next.key] = ManageState()
        val active = routes.map { it.key }.toSet()
        // Drops states and baselines whose route fell off the stack.
        states.keys.filterNot(active::contains).forEach {
            states.remove(it)
            baseline.remove(it)
        }
        // The file screen has nothing to load; it is filled through `choose`.
        if (feature != "files") load(app)
    }

    fun back(app: AppModel): Boolean {
        if (content != null) {
            content = null
            return true
        }
        // The popped route's state and baseline are discarded, so edits on it are lost.
        val old = route; cancel(); routes = routes.dropLast(1); old?.key?.let { states.remove(it); baseline.remove(it) }
        // Returning false tells the caller the stack is empty.
        if (route == null) { scope = ""; return false }
        // Leaving a files or article screen reloads the screen underneath, so it shows the
        // outcome.
        if (old?.feature == "files" || (old?.feature == "article" && old.key !in baseline)) load(app)
        return true
    }

    fun read(row: CompanyArticleRow) {
        if (row.url.isNotEmpty()) {
            // Rows without a URL are ignored.
            content = MemberContentRoutes.resolve(row.url, row.title)
        }
    }

    fun closeContent() {
        content = null
    }
    /**
     * Applies `change` only while no `cancel` or newer `run` has happened and the same route is
     * still on top.
     */
    internal fun update(expected: Int, key: String, change: (ManageState) -> ManageState) { if (expected == generation && route?.key == key) states[key] = change(states[key] ?: ManageState()) }
    private fun run(app: AppModel, write: Boolean = false, block: suspend (Int, String, Int) -> Unit) {
        // A second call while busy is ignored. The busy flag, write flag and cleared messages are
        // stored before launching, so the UI reflects them at once.
        val current = route ?: return; if (state.busy) return; val expected = ++generation; val owner = app.account.id; val version = scope; states[current.key] = state.copy(busy = true, writing = write, error = "", notice = "")
        job = viewModelScope.launch { runRoute(expected, block, owner, current, version, app, write) }
    }
    /**
     * Picks Chinese text when `value` is "zh" and English otherwise. HTTP errors are mapped by
     * status, and the management errors by type.
     */
    internal fun error(error: Exception, value: String) = if (value == "zh") when (error) {
        is HubHttpException -> when (error.status) { 401 -> "会话已失效，请重新登录"; 403 -> "当前企业、角色或市场品类没有此操作权限"; 404 -> "内容不存在、已到期或不可见"; 429 -> "操作频繁，请稍后重试"; else -> "服务暂不可用，请重试" }
        is ManagementConflict -> "企业、表单或版本已变化，请重新读取"
        is ManagementUnconfirmed -> "提交结果未确认，请先核对服务端内容，勿重复提交"
        is ManagementRejected -> "服务端未接受操作，请核对权限及最新版本后重读"
        else -> "读取或校验失败，请检查权限、字段及版本"
    } else when (error) {
        is HubHttpException -> when (error.status) { 401 -> "Session expired. Sign in again"; 403 -> "Your company, role or market/category cannot perform this action"; 404 -> "Content unavailable, expired or not visible"; 429 -> "Too many requests. Try later"; else -> "Service unavailable. Retry" }
        is ManagementConflict -> "Company, form or version changed. Reload"
        is ManagementUnconfirmed -> "Outcome unconfirmed. Check server content before resubmitting"
        is ManagementRejected -> "Server rejected the operation. Check permissions and reload"
        else -> "Unable to load or validate. Check access, fields and version"
    }

    fun load(app: AppModel) {
        val start = route ?: return
        // Captured before `run` marks the state busy, so `loadRoute` sees the filters and page as
        // they were.
        val old = state
        run(app) { expected, key, owner -> loadRoute(start, app, old, expected, key, owner) }
    }

    /**
     * The search box is capped at 100 characters.
     */
    fun input(value: String) { val key = route?.key ?: return; if (!state.busy) states[key] = state.copy(input = value.take(100)) }
    /**
     * The query is the trimmed input, and any filter change goes back to page 1. With `reset`,
     * input, query and status are cleared.
     */
    fun filter(app: AppModel, status: String = state.status, reset: Boolean = false) { val item = route ?: return; if (state.busy) return; val next = state; states[item.key] = next.copy(input = if (reset) "" else next.input, query = if (reset) "" else next.input.trim(), status = if (reset) "" else status, page = 1); load(app) }
    /**
     * Pages outside 1..pages are ignored; before a list is loaded only page 1 is accepted.
     */
    fun page(app: AppModel, value: Int) { val key = route?.key ?: return; if (!state.busy && value in 1..(state.articles?.pages ?: 1)) { states[key] = state.copy(page = value); load(app) } }
    /**
     * Updates the field named `name` in whichever of the company, site and article forms is
     * loaded.
     */
    fun edit(name: String, value: String, plain: Boolean = false) {
        val key = route?.key ?: return
        // Edits are refused while busy, after an interrupted write, or once the flow is finished.
        if (!state.busy && !state.needsRefresh && !state.finished) {
            states[key] = state.run {
                // Values are cut to twice the field's max; for max 50, at most 100 characters.
                // `plain` drops the rich wire value, so plain text replaces it.
                copy(
                    company = company?.copy(fields = company.fields.map { if (it.name == name) it.copy(
                        value = value.take(it.max * 2),
                        wireValue = if (plain) null else it.wireValue
                    ) else it }),
                    site = site?.copy(fields = site.fields.map { if (it.name == name) it.copy(
                        value = value.take(it.max * 2),
                        wireValue = if (plain) null else it.wireValue
                    ) else it }),
                    article = article?.copy(fields = article.fields.map { if (it.name == name) it.copy(
                        value = value.take(it.max * 2),
                        wireValue = if (plain) null else it.wireValue
                    ) else it })
                )
            }
        }
    }

    fun editRich(name: String, wire: String) {
        val key = route?.key ?: return
        if (!state.busy && !state.needsRefresh && !state.finished) {
            states[key] = state.run {
                // Touches only fields that already have a wire value; the shown text is derived
                // from the wire by RichDocument.text. Site fields are never rich here.
                copy(
                    company = company?.copy(fields = company.fields.map { if (it.name == name && it.wireValue != null) it.copy(
                        value = RichDocument.text(wire),
                        wireValue = wire
                    ) else it }),
                    article = article?.copy(fields = article.fields.map { if (it.name == name && it.wireValue != null) it.copy(
                        value = RichDocument.text(wire),
                        wireValue = wire
                    ) else it })
                )
            }
        }
    }

    /**
     * Toggles the id in or out of the selection.
     */
    fun selectArticle(id: Long) { val key = route?.key ?: return; if (!state.busy) states[key] = state.copy(selected = if (id in state.selected) state.selected - id else state.selected + id) }
    /**
     * Accepts at most six digits, including the empty string, so the user can clear the box while
     * typing.
     */
    fun order(id: Long, value: String) { val key = route?.key ?: return; if (!state.busy && value.length <= 6 && value.all(Char::isDigit)) states[key] = state.copy(orders = state.orders + (id to value)) }
    /**
     * Up (-1) and Down (+1) step the row's typed order from its loaded order, and select the row so
     * that the "order" batch sends it.
     */
    fun move(id: Long, delta: Int) { val row = state.articles?.rows?.firstOrNull { it.id == id } ?: return; order(id, ((state.orders[id]?.toIntOrNull() ?: row.order) + delta).coerceIn(0, 999_999).toString()); if (id !in state.selected) selectArticle(id) }
    /**
     * Needs a loaded article list and no pending refresh, and runs as a write, so cancelling it
     * sets `needsRefresh`.
     */
    fun batch(app: AppModel, action: String) { val item = route ?: return; val key = item.key; val old = state; val rows = old.articles?.takeIf { !old.needsRefresh } ?: return; run(app, true) { expected, _, owner -> batch(action, old, app, rows, item, expected, key, owner) } }
    /**
     * Messages are capped at 10000 characters.
     */
    fun message(value: String) { val key = route?.key ?: return; if (!state.busy && !state.finished && !state.needsRefresh) states[key] = state.copy(message = value.take(10000)) }
    /**
     * An index out of range leaves the list unchanged.
     */
    fun removeFile(index: Int) { val key = route?.key ?: return; if (!state.busy && !state.needsRefresh && !state.finished) states[key] = state.copy(files = state.files.filterIndexed { current,_ -> current != index }) }

    fun choose(app: AppModel, context: Context, uris: List<Uri>) {
        // Files can only be attached to a new article, that is, an "article" route with id 0.
        val key = route?.key ?: return; val old = state; if (route?.feature != "article" || route?.id != 0L || old.needsRefresh || old.finished || uris.isEmpty()) return
        run(app) { expected, _, _ -> choose(old, uris, app, context, expected, key) }
    }

    /**
     * Turns the receipt's publication status into a notice; unknown statuses get a generic "check
     * status" message.
     */
    internal fun notice(receipt: ManagementReceipt, lang: String) = if (lang == "zh") when (receipt.publication) {
        "verification" -> "已保存，须完成验证"
        "pending" -> "已提交，等待审核"
        "rejected" -> "未通过审核"
        "published" -> "服务端回执：已公开发布"
        else -> "服务端已收到提交，请核对最新状态"
    } else when (receipt.publication) {
        "verification" -> "Saved; verification required"
        "pending" -> "Submitted for review"
        "rejected" -> "Not approved"
        "published" -> "Server confirms publication"
        else -> "Submission received. Check current status"
    }

    fun save(app: AppModel, action: String) {
        // Saving is refused after an interrupted write or once the flow is finished.
        val current = route ?: return; val old = state; if (old.needsRefresh || old.finished) return
        // Runs as a write, so an interrupted save leaves the screen needing a refresh.
        run(app, true) { expected, key, owner -> ManagementSaveAction(current, app, old, action, this)(expected, key, owner) }
    }
}
