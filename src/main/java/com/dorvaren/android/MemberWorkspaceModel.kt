package com.dorvaren.android

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.ContentChanges
import com.dorvaren.android.data.DiscussionDraft
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes
import com.dorvaren.android.data.MemberDraft
import com.dorvaren.android.data.MemberNoticeRoutes
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberProfile
import com.dorvaren.android.data.MemberRow
import com.dorvaren.android.data.MemberUpload
import com.dorvaren.android.data.MemberVerification
import com.dorvaren.android.data.ProductDraft
import com.dorvaren.android.data.SubmissionDraft
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemberWorkspaceModel(application: Application) : AndroidViewModel(application) {
    var profile by mutableStateOf<MemberProfile?>(null); private set
    var product by mutableStateOf<ProductDraft?>(null); private set
    var submission by mutableStateOf<SubmissionDraft?>(null); private set
    var page by mutableStateOf(MemberPage()); private set
    var query by mutableStateOf(""); private set
    var notice by mutableStateOf(""); private set
    var busy by mutableStateOf(false); private set
    var writing by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    var statusCode by mutableIntStateOf(0); private set
    var upload by mutableStateOf<MemberUpload?>(null); private set
    var uploadRole by mutableStateOf("avatar"); private set
    var uploadSpec by mutableLongStateOf(0); private set
    var progress by mutableIntStateOf(0); private set
    var needsRefresh by mutableStateOf(false); private set
    var scope by mutableStateOf(""); private set
    var routes by mutableStateOf(listOf<MemberRoute>()); private set
    private var ownerIdentity = ""
    private var contentRevision = 0L
    private var job: Job? = null
    private var generation = 0
    private var resumeRead = false
    private var profileBaseline: MemberProfile? = null
    private var productBaseline: ProductDraft? = null
    private var newsDraftId = 0L
    private var newsDraftVersion = 0L
    private var submissionBaseline: SubmissionDraft? = null

    val route get() = routes.lastOrNull() ?: MemberRoute("profile")
    /**
     * True when any editable draft differs from the copy last loaded or saved; relies on value
     * equality of the draft types.
     */
    val dirty get() = profile != profileBaseline
        || product != productBaseline
        || submission != submissionBaseline
        || verification != verificationBaseline

    fun invalidateOwner(identity: String) {
        // Same owner keeps everything; any change wipes drafts, routes and scope so data never
        // carries across accounts or sessions.
        if (identity == ownerIdentity) return
        clear()
        scope = ""
        routes = emptyList()
        ownerIdentity = identity
    }

    fun sync(key: String, feature: String, app: AppModel, initialPeer: Long = 0L) {
        // Owner identity is account id plus session version, so signing in again as the same
        // account also discards cached data.
        invalidateOwner("${app.account.id}:${app.sessionVersion}")
        // A new key resets all state and starts from the given feature; the same key only reloads
        // if a read was interrupted by suspendScreen, otherwise nothing happens.
        val next = if (key != scope) {
            clear()
            scope = key
            contentRevision = app.contentVersion
            routes = listOf(MemberRoute(feature, initialPeer))
            uploadRole = if (feature == "companyFiles") "logo" else if (feature == "productFiles") "material" else "avatar"
            0L
        } else if (resumeRead) {
            resumeRead = false
            product?.id ?: 0L
        } else return
        reload(app, productId = next)
    }

    fun reconcileContent(app: AppModel) {
        // Changes recorded for a different owner are ignored.
        if (ownerIdentity != "${app.account.id}:${app.sessionVersion}") return
        val changes = app.contentChanges(contentRevision)
        contentRevision = app.contentVersion
        // A null change set means the changes since contentRevision cannot be applied
        // incrementally, so the user is asked to refresh instead.
        if (changes == null) {
            needsRefresh = true
            notice = "记录已变化，请刷新核对 / Records changed; refresh to reconcile"
        } else page = ContentChanges.reconcile(page, route.feature, changes)
    }

    /**
     * Bumping the generation makes any still-running block treat itself as stale even if it does
     * not observe cancellation in time.
     */
    private fun cancel() { job?.cancel(); generation += 1; busy = false; writing = false }
    /**
     * The upload bytes are zeroed in place before the reference is dropped.
     */
    private fun clearUpload() { upload?.data?.fill(0); upload = null; progress = 0 }
    private fun clear() {
        cancel(); resumeRead = false
        content = null; verification = MemberVerification(); verificationBaseline = verification
        profile = null; profileBaseline = null; product = null; productBaseline = null
        submission = null; submissionBaseline = null
        newsDraftId = 0L; newsDraftVersion = 0L
        page = MemberPage(); query = ""; message = ""; notice = ""; failed = false; statusCode = 0
        clearUpload(); needsRefresh = false
    }

    fun open(next: MemberRoute, app: AppModel) {
        // Before leaving a product, its id and page are written into the current route so back can
        // reopen the same product.
        val parent = product?.let { saved ->
            routes.dropLast(1) + route.copy(peer = saved.id, page = saved.page)
        } ?: routes
        clear(); routes = parent + next
        uploadRole = if (next.feature == "files") "avatar" else if (next.feature == "companyFiles") "logo" else "material"
        reload(app)
    }
    fun back(app: AppModel): Boolean {
        if (routes.size <= 1) return false
        // The route list is captured before clear, because clear does not touch routes but reload
        // reads the top route.
        val restored = routes.dropLast(1); clear(); routes = restored
        // Reopens the parent route with the product id and page stored when it was left.
        reload(app, productId = route.peer, productPage = route.page); return true
    }
    fun close() { clear(); routes = emptyList(); scope = "" }

    fun editProfile(value: MemberProfile) { if (!busy) profile = value }
    fun editProduct(name: String, value: String) {
        if (!busy) product = product?.let { saved ->
            saved.copy(fields = saved.fields.map { if (it.name == name) it.copy(value = value.take(it.max)) else it })
        }
    }
    fun editSubmission(name: String, value: String) {
        if (!busy) submission = submission?.let { saved ->
            saved.copy(fields = saved.fields.map { if (it.name == name) it.copy(value = value.take(it.max)) else it })
        }
    }
    fun search(value: String) { if (!busy) query = value.take(100) }
    var message by mutableStateOf(""); private set
    fun editMessage(value: String) { if (!busy) message = value.take(4000) }

    var verification by mutableStateOf(MemberVerification())
        private set
    private var verificationBaseline = MemberVerification()
    /**
     * An approved verification can no longer be edited.
     */
    fun editVerification(value: MemberVerification) { if (!busy && verification.status != "approved") verification = value }

    var content by mutableStateOf<MemberContentRoute?>(null); private set
    fun openContent(row: MemberRow) { if (!busy) try { content = MemberContentRoutes.resolve(row.url, row.name) } catch (_: Exception) { failed = true; notice = "内容链接不可用 / Content link unavailable" } }
    fun openNotice(app: AppModel, row: MemberRow) { if (!busy) {
        val target = MemberNoticeRoutes.resolve(row.destination, app.language) ?: return
        val targetContent = target.content
        if (targetContent != null) content = targetContent.copy(title = row.name)
        else if (target.peer > 0L) open(MemberRoute("chat", target.peer, row.name), app)
    } }
    fun closeContent() { content = null }
    // Reflect a returned discussion draft in the drafts list: drop it once submitted,
    // otherwise update its title and version.
    fun discussionReturned(draft: DiscussionDraft, submitted: Boolean) {
        if (route.feature != "drafts" || draft.id <= 0L) return
        page = page.copy(items = if (submitted) {
            page.items.filterNot { it.id == draft.id && it.kind == "discussion" }
        } else page.items.map {
            if (it.id == draft.id && it.kind == "discussion") {
                it.copy(title = draft.title, version = draft.version)
            } else it
        })
    }
    fun role(value: String) { if (!busy) { clearUpload(); uploadRole = value } }
    fun spec(value: Long) { if (!busy) { clearUpload(); uploadSpec = value } }

    private fun run(app: AppModel, write: Boolean = false, block: suspend (Int) -> Unit) {
        // Only one operation runs at a time; a call made while busy is silently dropped, not
        // queued.
        if (busy) return
        job?.cancel()
        // Each call gets a new generation number; code inside the block compares against it so
        // results from a cancelled or replaced call are ignored.
        val current = ++generation
        val owner = app.account.id
        busy = true; writing = write; failed = false; statusCode = 0; notice = ""
        job = viewModelScope.launch {
            try {
                // Session.withToken yields null when no token is available for the owner captured
                // at launch; the sign-in notice is shown only if no newer call has replaced this
                // one.
                Session.withToken(app, owner) { block(current) } ?: run {
                    if (current == generation) notice = if (app.language == "zh") "请重新登录 / Please sign in again" else "Please sign in again"
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation is not reported as an error
                // notice.
                throw error
            } catch (error: Exception) {
                // A failure from a superseded call is dropped so it cannot overwrite the state of
                // the call that replaced it.
                if (current != generation) return@launch
                val state = error as? HttpStatusException
                statusCode = state?.statusCode ?: 0
                // A write that failed with a server error or without an HTTP status may still have
                // been applied, so the screen is flagged for a refresh; a 4xx leaves this false.
                needsRefresh = write && (statusCode >= 500 || statusCode == 0)
                notice = state?.let { if (needsRefresh) "${it.message}；请刷新状态 / ${it.message}; refresh status" else it.message } ?: MemberText.message(app.language)
            } finally { if (current == generation) { busy = false; writing = false } }
        }
    }

    fun reload(app: AppModel, more: Boolean = false, productId: Long = 0, productPage: Int = 1) {
        if (more && (!page.hasMore || busy)) return
        val feature = route.feature
        // After an uncertain write, a pending file choice is discarded on file screens so it is
        // not uploaded against stale state.
        if (needsRefresh && feature in setOf("files", "productFiles", "companyFiles")) clearUpload()
        run(app) {
        when (feature) {
            "profile" -> reloadTask(
                app.withLanguage(MemberReads.profile(app.api, it)),
                baseline = { profileBaseline = it },
                message = app.language,
                app = app,
                generation = it
            )
            "product" -> {
                val value = MemberReads.product(app.api, it, productId, productPage)
                // A server translation message is shown only if SafeDisplay accepts it; otherwise
                // a generic or pending notice is used.
                val safeTranslation = value.translationMessage?.takeIf(SafeDisplay::editable)
                val feedback = when {
                    safeTranslation != null -> safeTranslation
                    value.draft.fields.any { field -> field.status == "needs_translation" } ->
                        if (app.language == "zh") {
                            "部分内容正在翻译；核对后修订提交 / Translation pending"
                        } else {
                            "Translation pending; review before resubmission"
                        }
                    else -> MemberText.message(app.language)
                }
                reloadTask(value.copy(draft = value.draft.copy(
                    notice = app.withLanguage(value.draft.notice),
                    baseline = app.withLanguage(value.draft.baseline),
                    fields = value.draft.fields.map { field ->
                        // Only a completed, authored translation that is safe to display fills the input.
                        val safeValue = field.translation
                            ?.takeIf { field.status == "complete" && it.authored && SafeDisplay.editable(it.value) }
                            ?.value
                        // A field not completed, not authored or not displayable gets an empty
                        // input rather than untrusted text.
                        field.copy(label = field.label, value = safeValue.orEmpty())
                    }
                )), productId, productPage, feedback,
                    app = app, generation = it)
            }
            "submission" -> {
                val loaded = MemberReads.submission(app.api, it)
                // An existing news draft takes priority over the loaded submission; its id and
                // version are kept for the next draft save.
                val global = MemberReads.drafts(app.api, it).firstOrNull { row -> row.kind == "news" }
                if (global != null) {
                    newsDraftId = global.id
                    newsDraftVersion = global.version
                    apply(loaded.copy(notice = global.name, fields = loaded.fields.map { field ->
                        field.copy(value = when (field.name) {
                            "title" -> global.name
                            "body" -> global.url
                            "category" -> global.current.ifEmpty { "general" }
                            else -> field.value
                        })
                    })) { submissionBaseline = it }
                } else {
                    reloadTask(loaded, baseline = { submissionBaseline = it }, message = app.language, app = app, generation = it)
                }
            }
            "catalog" -> reloadTask(MemberReads.catalog(app.api, it, query.trim()), message = app.language, app = app, generation = it)
            "moments" -> reloadTask(MemberReads.moments(app.api, it), message = app.language, app = app, generation = it)
            "orders" -> reloadTask(MemberReads.orders(app.api, it), message = app.language, app = app, generation = it)
            "restaurants" -> reloadTask(MemberReads.restaurants(app.api, it), message = app.language, app = app, generation = it)
            "privacy" -> reloadTask(MemberReads.privacy(app.api, it), message = app.language, app = app, generation = it)
            "mall" -> reloadTask(MemberReads.mall(app.api, it), message = app.language, app = app, generation = it)
            "drafts" -> reloadTask(MemberReads.drafts(app.api, it), message = app.language, app = app, generation = it)
            "productFiles" -> {
                // The product files screen needs a product; without one it fails as not found,
                // with no request made.
                if (productId == 0L) throw HttpStatusException("产品不可用 / Product unavailable", 404)
                reloadTask(
                    app.withLanguage(MemberReads.productFiles(app.api, it, productId)),
                    message = app.language,
                    app = app,
                    generation = it
                )
            }
            "companyFiles" -> reloadTask(app.withLanguage(MemberReads.companyFiles(app.api, it)), message = app.language, app = app, generation = it)
            "verification" -> {
                val loaded = MemberReads.verification(app.api, it)
                apply(loaded) { value -> verificationBaseline = value }
            }
            "deactivation" -> reloadTask(MemberReads.privacy(app.api, it, deactivation = true), message = app.language, app = app, generation = it)
            "chat" -> {
                val value = MemberReads.chat(app.api, it, route.peer)
                reloadTask(
                    value.copy(
                        peer = app.withLanguage(value.peer.trim()),
                        counterpartyVisible = value.counterpartyVisible && SafeDisplay.editable(value.peer),
                        marketContext = value.marketContext
                            ?.copy(
                                name = app.withLanguage(value.marketContext.name.trim()),
                                back = app.withLanguage(value.marketContext.back.trim()),
                                source = app.withLanguage(value.marketContext.source.trim())
                            )
                            ?.takeIf { context ->
                                context.name.isNotEmpty()
                                    && context.name.codePoints().count() <= 80L
                                    && SafeDisplay.editable(context.name)
                                    && context.href?.let { target -> AppLink.openable(target, app.session.server) } != false
                                    && (context.back.isEmpty()
                                        || SafeDisplay.editable(context.back)
                                        && AppLink.openable(context.back, app.session.server))
                                    && (context.source.isEmpty() || SafeDisplay.editable(context.source))
                            }
                    ),
                    message = app.language,
                    app = app,
                    generation = it
                )
            }
            else -> reloadTask(MemberMessages(emptyList(), null), message = app.language, app = app, generation = it)
        }
        }
    }

    fun saveProfile(app: AppModel) {
        val value = profile ?: return
        run(app, true) {
            MemberMutations.saveProfile(app.api, it, value); apply(value) { baseline -> profileBaseline = baseline }; notice = MemberText.saved(app.language)
        }
    }

    fun saveProduct(app: AppModel, action: String) {
        val value = product ?: return
        run(app, true) {
            val saved = MemberMutations.saveProduct(app.api, it, value, action)
            // Server field versions are matched by position; a field with no returned version
            // keeps its old one.
            val fields = value.fields.mapIndexed { index, field -> field.copy(version = saved.fieldVersions.getOrElse(index) { field.version }) }
            val baseline = value.copy(fields = fields, fieldVersions = saved.fieldVersions, version = saved.version)
            apply(baseline) { productBaseline = it }
            val translation = MemberTranslation(saved.status, saved.message)
            notice = translation.localizedBy(app.language)
        }
    }

    fun publish(app: AppModel) {
        val value = submission ?: return
        run(app, true) { val saved = MemberMutations.submit(app.api, it, value)
            apply(saved) { baseline -> submissionBaseline = baseline }
            notice = saved.translationFor(app.language).localizedBy(app.language) }
    }

    fun saveNewsDraft(app: AppModel) {
        val value = submission?.takeIf { it.kind == "news" } ?: return
        val values = value.fields.associate { it.name to it.value }
        val draft = MemberDraft(newsDraftId, newsDraftVersion, "news", values["title"].orEmpty(), values["body"].orEmpty(), values["category"].orEmpty().ifEmpty { "general" })
        run(app, true) {
            newsDraftId = MemberMutations.saveDraft(app.api, it, draft)
            // Assumes each successful save advances the server version by exactly one.
            newsDraftVersion += 1
            apply(value) { baseline -> submissionBaseline = baseline }
            notice = MemberText.draftSaved(app.language)
            page = reloadPage(page, MemberDrafts(MemberReads.drafts(app.api, it)), app.language)
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun action(app: AppModel, action: String, row: MemberRow? = null, body: String = "") {
        val values = buildMap<String, String> {
            row?.let { put("peer", it.id.toString()) }
            if (action in setOf("send", "read")) put("peer", route.peer.toString())
            // Marks read up to the highest loaded item id, or 0 when the page is empty.
            if (action == "read") put("last", (page.items.maxOfOrNull(MemberRow::id) ?: 0L).toString())
            if (action in setOf("send", "feedback")) put("body", body.trim())
            // Draft deletion sends the row version, or 0 without a row.
            if (action == "draft_delete") put("version", (row?.version ?: 0L).toString())
        }
        val feature = route.feature
        run(app, true) {
            val refresh = MemberMutations.action(app.api, it, action, values)
            notice = when (action) {
                "blacklist_add" -> if (app.language == "zh") "已加入黑名单；双方消息入口已移除" else "Blocked; messaging has ended both ways"
                "blacklist_remove" -> if (app.language == "zh") "已取消拉黑" else "Unblocked"
                "logout" -> "session_ended"
                "account_delete" -> "account_deleted"
                else -> MemberText.completed(app.language)
            }
            // The read state is updated locally; next is set to 0 for this page.
            if (action == "read") page = page.copy(items = page.items.map { item -> item.copy(unread = false) }, next = 0)
            // When the server asks for a refresh, the page is emptied and reloaded. While this
            // block is still running, busy is true, so the reload's run call returns without doing
            // anything.
            if (refresh) {
                page = MemberPage()
                reload(app)
            }
        }
    }

    fun choose(app: AppModel, uri: Uri?) {
        if (uri == null || busy) return
        clearUpload()
        val permanentAvatar = route.feature == "files"
        val permanentImage = uploadRole in setOf("logo", "cover", "product_image", "spec_image")
        val app2 = app
        val images = permanentAvatar || permanentImage
        run(app2) { callGeneration ->
            val chosen = withContext(Dispatchers.IO) { selected(uri, getApplication(), images) }
            // The file is read on the IO dispatcher; if a newer operation started meanwhile, the
            // result is discarded.
            if (callGeneration != generation) return@run
            upload = chosen
            notice = if (app2.language == "zh") "文件已校验，尚未上传" else "File validated; not uploaded"
        }
    }

    @Suppress("CyclomaticComplexMethod")
    fun upload(app: AppModel) {
        val value = upload ?: return
        // Page, role and spec are captured now so later edits do not change the upload in flight.
        val saved = page
        val currentTarget = if (route.feature == "files") "profile"
            else if (route.feature == "companyFiles") "company" else "catalogProduct"
        val role = uploadRole
        val spec = uploadSpec
        run(app, true) { callGeneration -> uploadTask(app, currentTarget, saved, role, spec, callGeneration, value) }
    }

    fun cancelOperation() {
        // Captured before cancel, which clears writing.
        val hadWrite = writing
        cancel(); clearUpload()
        // A cancelled write may already have reached the server, so a refresh is required; a
        // cancelled read needs nothing.
        if (hadWrite) {
            needsRefresh = true
            notice = "已取消；服务端结果可能已发生变化，请刷新状态 / Cancelled; refresh server status before retrying"
        }
    }
    fun suspendScreen() {
        // Only an idempotent refresh may be resumed later. An interrupted write must
        // first be reconciled with a refresh.
        val safeResume = busy && !writing
        val hadWrite = writing
        cancel()
        // Consumed by sync on the next call with the same key, which reloads the product that was
        // open.
        resumeRead = safeResume
        if (hadWrite) {
            needsRefresh = true
            notice = "操作已中断，请刷新确认状态 / Operation interrupted; refresh to confirm status"
        }
    }
    fun removeFile(app: AppModel, row: MemberRow) {
        val saved = page
        if (route.feature !in setOf("productFiles", "companyFiles")) return
        run(app, true) {
            // Removes the row from the page captured before the call, so rows changed meanwhile
            // are not kept.
            MemberMutations.removeFile(app.api, it, row); page = saved.copy(items = saved.items.filterNot { old -> old.id == row.id })
            notice = MemberText.fileRemoved(app.language)
        }
    }
    fun verify(app: AppModel) {
        val value = verification
        run(app, true) { MemberMutations.submitVerification(app.api, it, value); verificationBaseline = value; notice = MemberText.verificationSubmitted(app.language) }
    }
    fun privacy(app: AppModel, enabled: Boolean, clear: Boolean = false) {
        run(app, true) { MemberMutations.privacy(app.api, it, enabled, clear)
            // Clearing privacy data also empties the local page.
            if (clear) page = MemberPage()
            notice = MemberText.privacyUpdated(app.language) }
    }

    /**
     * Clearing on disposal cancels work and zeroes any held upload bytes.
     */
    override fun onCleared() { clear(); super.onCleared() }
}
