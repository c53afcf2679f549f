package com.dorvaren.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.CompanyArticleForm
import com.dorvaren.android.data.CompanyArticleRow
import com.dorvaren.android.data.CompanyDraft
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.ManagedArticleFile
import com.dorvaren.android.data.ManagementConflict
import com.dorvaren.android.data.ManagementReceipt
import com.dorvaren.android.data.ManagementRejected
import com.dorvaren.android.data.ManagementUnconfirmed
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes
import com.dorvaren.android.data.RichDocument
import com.dorvaren.android.data.WebsiteDraft
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManagementModel : ViewModel() {
    var scope by mutableStateOf("")
        private set
    private var ownerScope = ""
    var routes by mutableStateOf(emptyList<ManageRoute>())
        private set
    val states = mutableStateMapOf<String, ManageState>()
    private val baseline = mutableMapOf<String, Any>()
    var content by mutableStateOf<MemberContentRoute?>(null)
        private set
    private var job: Job? = null
    private var generation = 0
    private var sequence = 0

    val route get() = routes.lastOrNull()
    val state get() = route?.key?.let { states[it] } ?: ManageState()
    /**
     * Unsaved changes count only once something has loaded. For "articles", any typed order that
     * differs from the loaded row's order makes the screen dirty, and so does an order for an id
     * no longer listed.
     */
    val dirty get() = route?.let { route ->
        val value = state
        when (route.feature) {
            "company","introduction" -> value.company != null && value.company != baseline[route.key]
            "website" -> value.site != null && value.site != baseline[route.key]
            "article" -> value.article != null && (value.article != baseline[route.key] || value.files.isNotEmpty())
            "articles" -> value.orders.any { (id, order) -> order != (value.articles?.rows?.firstOrNull { it.id == id }?.order?.toString()) }
            "buying" -> value.message.isNotBlank() && !value.finished
            else -> false
        }
    } ?: false

    /**
     * A new account or session version wipes every screen, so no data carries over between
     * identities. The same identity is a no-op.
     */
    fun invalidateOwner(identity: String) {
        if (ownerScope == identity) return
        cancel()
        states.clear()
        baseline.clear()
        routes = emptyList()
        content = null
        scope = ""
        ownerScope = identity
    }

    fun sync(key: String, feature: String, id: Long, app: AppModel) {
        // The identity combines the account id and the session version, so signing in again with
        // the same account still resets.
        invalidateOwner("${app.account.id}:${app.sessionVersion}")
        // Re-entering the same scope keeps the screen state and only stops a running call.
        if (key == scope) {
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
     * Bumping generation here invalidates every running block, since their later update calls no
     * longer match. Cancelling during a write sets needsRefresh, because the server outcome is
     * unknown.
     */
    private fun cancel() { val writing = route != null && state.writing; job?.cancel(); generation += 1; route?.let { states[it.key] = state.copy(busy = false, writing = false, notice = if (writing) "操作已中断，请检查服务端状态 / Interrupted; check server state" else state.notice, needsRefresh = state.needsRefresh || writing) } }
    fun suspendScreen() {
        cancel()
    }

    fun open(feature: String, app: AppModel, kind: String = "news", id: Long = 0, companyId: Long = 0) {
        require(feature in setOf("company", "introduction", "website", "articles", "article", "files", "buying", "news", "knowledge"))
        cancel()
        val root = if (feature in setOf("news", "knowledge")) "articles" else feature
        val nextKind = if (feature in setOf("news", "knowledge")) feature else kind
        // The sequence prefix keeps every key unique even when the same feature and id are
        // reopened. The stack keeps at most 20 routes.
        val next = ManageRoute("${++sequence}:$feature:$kind:$id", root, nextKind, id, companyId); routes = (routes + next).takeLast(20); states[next.key] = ManageState()
        val active = routes.map { it.key }.toSet()
        // States and baselines of routes dropped from the stack are discarded, so the maps never
        // outgrow the 20 live routes.
        states.keys.filterNot(active::contains).forEach {
            states.remove(it)
            baseline.remove(it)
        }
        if (feature != "files") load(app)
    }

    fun back(app: AppModel): Boolean {
        if (content != null) {
            content = null
            return true
        }
        // The popped route's state and baseline are dropped before any reload of the route
        // underneath.
        val old = route; cancel(); routes = routes.dropLast(1); old?.key?.let { states.remove(it); baseline.remove(it) }
        if (route == null) { scope = ""; return false }
        // The parent is reloaded after a files screen, or after an article screen that never got a
        // baseline, since either may have changed the list below.
        if (old?.feature == "files" || (old?.feature == "article" && old.key !in baseline)) load(app)
        return true
    }

    fun read(row: CompanyArticleRow) {
        if (row.url.isNotEmpty()) {
            content = MemberContentRoutes.resolve(row.url, row.title)
        }
    }

    fun closeContent() {
        content = null
    }
    /**
     * Writes are applied only while the generation and the top route still match, so results from
     * a superseded or navigated-away call are dropped.
     */
    private fun update(expected: Int, key: String, change: (ManageState) -> ManageState) { if (expected == generation && route?.key == key) states[key] = change(states[key] ?: ManageState()) }
    private fun run(app: AppModel, write: Boolean = false, block: suspend (Int, String, Int) -> Unit) {
        // Returns early if a call is already busy, so only one job runs per route at a time. The
        // expected generation and scope captured here are compared again when the block finishes.
        val current = route ?: return; if (state.busy) return; val expected = ++generation; val owner = app.account.id; val version = scope; states[current.key] = state.copy(busy = true, writing = write, error = "", notice = "")
        // Cancellation is rethrown only for the current generation, so a superseded job ends
        // quietly. A failed write keeps writing and needsRefresh set for unconfirmed or HTTP
        // errors, because the server may already have applied the change.
        job = viewModelScope.launch { try { block(expected, current.key, owner); if (expected == generation && scope == version) update(expected, current.key) { it.copy(busy = false, writing = false) } } catch (error: CancellationException) { if (expected == generation) throw error else Unit } catch (error: Exception) { if (expected == generation && scope == version) update(expected, current.key) { it.copy(busy = false, writing = write && (error is ManagementUnconfirmed || error is HubHttpException), error = management(error, app.language), notice = "", needsRefresh = (write && (error is ManagementUnconfirmed || error is HubHttpException)) || it.needsRefresh) } } }
    }
    private fun management(error: Exception, value: String) = if (value == "zh") when (error) {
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
        val old = state
        run(app) { expected, key, owner ->
            when (start.feature) { "company","introduction" -> { val value = app.loadCompanyProfile(owner, old.company); check(expected == generation && route?.key == key); baseline[key] = value; update(expected, key) { it.copy(company = value) } }
                "website" -> { val value = app.loadCompanyWebsite(owner, old.site); check(expected == generation && route?.key == key); baseline[key] = value; update(expected, key) { it.copy(site = value) } }
                "articles" -> { val owned = if (start.feature == "articles") start.companyId else start.id
                    check(owned > 0); val value = app.loadCompanyArticles(owner, owned, old.input, old.query, old.status, old.page); check(expected == generation && route?.key == key); update(expected, key) { it.copy(articles = value, selected = emptySet(), error = "") } }
                "article" -> { val value = app.loadCompanyArticleEditor(owner, start.id, start.kind, old.article); check(expected == generation && route?.key == key); baseline[key] = value; update(expected, key) { it.copy(article = value, files = emptyList()) } }
            } }
    }

    fun input(value: String) { val key = route?.key ?: return; if (!state.busy) states[key] = state.copy(input = value.take(100)) }
    /**
     * A filter always goes back to page 1 and takes the trimmed input as the query. With reset,
     * the input, query and status are all cleared.
     */
    fun filter(app: AppModel, status: String = state.status, reset: Boolean = false) { val item = route ?: return; if (state.busy) return; val next = state; states[item.key] = next.copy(input = if (reset) "" else next.input, query = if (reset) "" else next.input.trim(), status = if (reset) "" else status, page = 1); load(app) }
    /**
     * The page must be within 1 to the loaded page count. Before the first load only page 1 is
     * accepted.
     */
    fun page(app: AppModel, value: Int) { val key = route?.key ?: return; if (!state.busy && value in 1..(state.articles?.pages ?: 1)) { states[key] = state.copy(page = value); load(app) } }
    fun edit(name: String, value: String, plain: Boolean = false) {
        val key = route?.key ?: return
        // Edits are blocked while a call is busy, after a finished save, and while the server
        // state needs a refresh.
        if (!state.busy && !state.needsRefresh && !state.finished) {
            states[key] = state.run {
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

    fun selectArticle(id: Long) { val key = route?.key ?: return; if (!state.busy) states[key] = state.copy(selected = if (id in state.selected) state.selected - id else state.selected + id) }
    /**
     * Orders are limited to at most 6 digits. An empty value is allowed, so an order can be
     * cleared.
     */
    fun order(id: Long, value: String) { val key = route?.key ?: return; if (!state.busy && value.length <= 6 && value.all(Char::isDigit)) states[key] = state.copy(orders = state.orders + (id to value)) }
    fun batch(app: AppModel, action: String) { val key = route?.key ?: return; val old = state; val rows = old.articles?.takeIf { !old.needsRefresh } ?: return; run(app, true) { expected, _, owner -> app.batchCompanyArticles(owner, action, rows, old); check(expected == generation); update(expected, key) { it.copy(selected = emptySet(), orders = emptyMap(), error = "") }; load(app) } }
    fun message(value: String) { val key = route?.key ?: return; if (!state.busy && !state.finished && !state.needsRefresh) states[key] = state.copy(message = value.take(10000)) }
    fun removeFile(index: Int) { val key = route?.key ?: return; if (!state.busy && !state.needsRefresh && !state.finished) states[key] = state.copy(files = state.files.filterIndexed { current,_ -> current != index }) }

    fun choose(app: AppModel, context: Context, uris: List<Uri>) {
        // Attachments can be added only to a new article, where the route id is 0.
        val key = route?.key ?: return; val old = state; if (route?.feature != "article" || route?.id != 0L || old.needsRefresh || old.finished || uris.isEmpty()) return
        run(app) { expected,_,owner ->
            val prepared = withContext(Dispatchers.IO) {
                // The batch count and combined size are checked before any file is read.
                check(uris.size <= CompanyFileBatch.MAX_COUNT); val names = mutableSetOf<String>(); val total = totalAttachmentBytes(context.contentResolver, uris); check(total <= CompanyFileBatch.MAX_TOTAL_BYTES)
                uris.map { uri ->
                    check(uri.scheme == "content")
                    val resolver = context.contentResolver
                    val type = ((resolver.getType(uri) ?: "application/octet-stream").substringBefore(';')).lowercase()
                    check(type in setOf("image/jpeg","image/png","image/webp","application/pdf","video/mp4","video/quicktime"))
                    val base = attachmentName(resolver, uri)
                    val extension = base.substringAfterLast('.', "").lowercase()
                    check(extension in setOf("jpg","jpeg","png","webp","pdf","mp4","mov"))
                    val accepted = when (type) {
                        "image/jpeg" -> extension == "jpg" || extension == "jpeg"
                        "image/png" -> extension == "png"
                        "image/webp" -> extension == "webp"
                        "application/pdf" -> extension == "pdf"
                        "video/mp4" -> extension == "mp4"
                        "video/quicktime" -> extension == "mov"
                        else -> false
                    }
                    check(accepted); var candidate = base; var count = 1; val stem = base.substringBeforeLast('.', base).take(120).ifEmpty { "attachment" }
                    // Later duplicates are renamed from the stem, capped at 120 characters, plus
                    // the extension. A second "a.pdf" becomes "a-2.pdf", and a third becomes
                    // "a-3.pdf". An existing "a-2.pdf" makes the next duplicate skip ahead to
                    // "a-3.pdf".
                    while (!names.add(candidate)) { count++; candidate = "$stem-$count.$extension" }
                    // The declared size is used first, then the descriptor length. An unknown size
                    // of -1 fails the check.
                    val size = declaredAttachmentBytes(resolver, uri) ?: resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L; check(size in 1..CompanyFileBatch.MAX_FILE_BYTES)
                    val bytes = resolver.openInputStream(uri)?.use { input ->
                        val value = ByteArrayOutputStream(); val buffer = ByteArray(8192); var count = 0
                        // The streamed byte count is checked as well, since the declared size may
                        // not match the actual content.
                        while (true) { val read = input.read(buffer); if (read < 0) break; count += read; check(count <= CompanyFileBatch.MAX_FILE_BYTES && min(buffer.size,(CompanyFileBatch.MAX_FILE_BYTES-count+1).toInt()) > 0); value.write(buffer,0,read) }
                        value.toByteArray()
                    }
                    // A file bigger than the whole batch total means the sizes disagree, so the
                    // batch is rejected.
                    check(bytes != null && bytes.size.toLong() in 1..total); ManagedArticleFile(candidate, type, bytes)
                }
            }
            check(expected == generation); update(expected, key) { it.copy(files = it.files + prepared) }
        }
    }

    private fun notice(receipt: ManagementReceipt, lang: String) = if (lang == "zh") when (receipt.publication) {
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
        val current = route ?: return; val old = state; if (old.needsRefresh || old.finished) return
        run(app, true) { expected, key, owner ->
            if (current.feature == "buying") {
                // A blank message is sent as null.
                val recorded = app.updateInterestRequest(owner, BuyingLeadFeedback(current.id, action, old.message.trim().takeIf { it.isNotEmpty() }))
                check(expected == generation && route?.key == key)
                update(expected, key) { it.copy(finished = true, notice = notice(recorded, app.language)) }
                load(app)
                return@run
            }
            val saved: Any = when (current.feature) {
                "company","introduction" -> app.saveCompanyProfile(owner, old.company!!, action)
                "website" -> app.saveCompanyWebsite(owner, old.site!!, action)
                "article" -> app.saveCompanyArticle(owner, old.article!!, action, old.files)
                else -> throw IllegalStateException()
            }
            var noticeText = ""
            if (current.feature == "article") {
                // Articles need a second commit step after saving. Its receipt supplies the
                // notice.
                val receipt = app.commitCompanyArticle(owner, saved as CompanyArticleForm, action)
                noticeText = notice(receipt, app.language)
            }
            check(expected == generation && route?.key == key)
            baseline[key] = saved
            // Buying and article screens stay open after saving. Profile and website screens
            // finish.
            val finished = current.feature !in setOf("buying","article")
            update(expected, key) { it.copy(
                company = saved as? CompanyDraft ?: it.company,
                site = saved as? WebsiteDraft ?: it.site,
                article = saved as? CompanyArticleForm ?: it.article,
                notice = noticeText,
                finished = finished
            ) }
            // Profile and website edits close their screen once saved
            if (finished) { val removedRoute = routes.last(); routes = routes.dropLast(1); states.remove(removedRoute.key); baseline.remove(removedRoute.key); load(app) }
        }
    }
}
