/*
 * Keeps the Compose-observable state of a member workspace screen: a stack of routes, the editable
 * profile, product, submission and verification drafts with their saved baselines, the loaded page
 * and a pending file upload. Every server operation goes through run, which cancels the previous
 * job, bumps generation and sets busy before launching, and the edit methods ignore input while
 * busy. sync and invalidateOwner wipe everything when the owner or scope key changes, while open
 * and back push and pop routes, clearing state and reloading each time. cancelOperation and
 * suspendScreen stop work; an interrupted write sets needsRefresh, and an interrupted read can
 * resume on the next sync.
 */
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
    var profile by mutableStateOf<MemberProfile?>(null); internal set
    var product by mutableStateOf<ProductDraft?>(null); internal set
    var submission by mutableStateOf<SubmissionDraft?>(null); internal set
    var page by mutableStateOf(MemberPage()); internal set
    var query by mutableStateOf(""); private set
    var notice by mutableStateOf(""); internal set
    var busy by mutableStateOf(false); internal set
    var writing by mutableStateOf(false); internal set
    var failed by mutableStateOf(false); internal set
    var statusCode by mutableIntStateOf(0); internal set
    var upload by mutableStateOf<MemberUpload?>(null); private set
    /**
     * Reset by sync, open and role; sync and open map features to roles differently, so the same
     * feature can start with a different role depending on the entry path.
     */
    var uploadRole by mutableStateOf("avatar"); private set
    /**
     * Changed only through spec, which also drops any validated upload.
     */
    var uploadSpec by mutableLongStateOf(0); internal set
    var progress by mutableIntStateOf(0); internal set
    var needsRefresh by mutableStateOf(false); internal set
    var scope by mutableStateOf(""); private set
    var routes by mutableStateOf(listOf<MemberRoute>()); private set
    /**
     * Holds "accountId:sessionVersion"; invalidateOwner and reconcileContent compare against this
     * exact format.
     */
    private var ownerIdentity = ""
    /**
     * The app content version seen at the last sync or reconcile, handed to each reload as its
     * starting revision.
     */
    internal var contentRevision = 0L
    private var job: Job? = null
    /**
     * Incremented by both cancel and run, so a launched block can compare its captured value with
     * this field and see that it has been superseded, as choose does.
     */
    internal var generation = 0
    /**
     * Set only by suspendScreen when a read-only run was interrupted, and consumed by the next
     * sync with an unchanged key.
     */
    private var resumeRead = false
    internal var profileBaseline: MemberProfile? = null
    internal var productBaseline: ProductDraft? = null
    internal var newsDraftId = 0L
    internal var newsDraftVersion = 0L
    internal var submissionBaseline: SubmissionDraft? = null

    /**
     * Falls back to a "profile" route when the stack is empty, for example after close or an owner
     * change.
     */
    val route get() = routes.lastOrNull() ?: MemberRoute("profile")
    /**
     * Compares by equality; right after clear every draft equals its baseline, because
     * verificationBaseline is assigned the same fresh instance.
     */
    val dirty get() = profile != profileBaseline
        || product != productBaseline
        || submission != submissionBaseline
        || verification != verificationBaseline

    /**
     * A repeated identity is a no-op. On a change, resetting scope to "" makes the next sync take
     * its key-changed branch.
     */
    fun invalidateOwner(identity: String) {
        if (identity == ownerIdentity) return
        clear()
        scope = ""
        routes = emptyList()
        ownerIdentity = identity
    }

    /**
     * Example: the first call with key "a" clears state, pushes MemberRoute(feature, initialPeer)
     * and reloads with productId 0. A second call with "a" returns without loading, unless a read
     * was suspended, in which case it reloads the current product id.
     */
    fun sync(key: String, feature: String, app: AppModel, initialPeer: Long = 0L) {
        invalidateOwner("${app.account.id}:${app.sessionVersion}")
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

    /**
     * Ignored for a stale owner. The revision is advanced either way; a null change set means the
     * page cannot be patched, so a manual refresh is requested instead.
     */
    fun reconcileContent(app: AppModel) {
        if (ownerIdentity != "${app.account.id}:${app.sessionVersion}") return
        val changes = app.contentChanges(contentRevision)
        contentRevision = app.contentVersion
        if (changes == null) {
            needsRefresh = true
            notice = "记录已变化，请刷新核对 / Records changed; refresh to reconcile"
        } else page = ContentChanges.reconcile(page, route.feature, changes)
    }

    /**
     * generation is bumped even when there is no job, so any late result from an earlier run stays
     * recognisable.
     */
    private fun cancel() { job?.cancel(); generation += 1; busy = false; writing = false }
    /**
     * Overwrites the upload buffer with zeros before dropping the reference.
     */
    internal fun clearUpload() { upload?.data?.fill(0); upload = null; progress = 0 }
    /**
     * Leaves routes, scope, uploadRole and uploadSpec alone; each caller sets those itself.
     */
    private fun clear() {
        cancel(); resumeRead = false
        content = null; verification = MemberVerification(); verificationBaseline = verification
        profile = null; profileBaseline = null; product = null; productBaseline = null
        submission = null; submissionBaseline = null
        newsDraftId = 0L; newsDraftVersion = 0L
        page = MemberPage(); query = ""; message = ""; notice = ""; failed = false; statusCode = 0
        clearUpload(); needsRefresh = false
    }

    /**
     * Before clearing, the open product's id and page are stored into the current top route so
     * back can restore them. Example: [A] with product 7 on page 2 becomes [A(peer=7, page=2),
     * next].
     */
    fun open(next: MemberRoute, app: AppModel) {
        val parent = product?.let { saved ->
            routes.dropLast(1) + route.copy(peer = saved.id, page = saved.page)
        } ?: routes
        clear(); routes = parent + next
        uploadRole = if (next.feature == "files") "avatar" else if (next.feature == "companyFiles") "logo" else "material"
        reload(app)
    }
    /**
     * Returns false at the root so the caller handles the exit. Otherwise it pops the top route
     * and reloads the restored route's peer and page.
     */
    fun back(app: AppModel): Boolean {
        if (routes.size <= 1) return false
        val restored = routes.dropLast(1); clear(); routes = restored
        reload(app, productId = route.peer, productPage = route.page); return true
    }
    fun close() { clear(); routes = emptyList(); scope = "" }

    fun editProfile(value: MemberProfile) { if (!busy) profile = value }
    /**
     * Only the field with a matching name changes, cut to that field's max length; nothing happens
     * while product is null.
     */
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
    /**
     * Queries are capped at 100 characters and messages at 4000.
     */
    fun search(value: String) { if (!busy) query = value.take(100) }
    var message by mutableStateOf(""); internal set
    fun editMessage(value: String) { if (!busy) message = value.take(4000) }

    var verification by mutableStateOf(MemberVerification())
        internal set
    internal var verificationBaseline = MemberVerification()
    /**
     * Once the status is "approved", edits are refused.
     */
    fun editVerification(value: MemberVerification) { if (!busy && verification.status != "approved") verification = value }

    var content by mutableStateOf<MemberContentRoute?>(null); private set
    /**
     * A resolution failure is turned into failed plus a notice instead of being thrown.
     */
    fun openContent(row: MemberRow) { if (!busy) try { content = MemberContentRoutes.resolve(row.url, row.name) } catch (_: Exception) { failed = true; notice = "内容链接不可用 / Content link unavailable" } }
    fun openNotice(app: AppModel, row: MemberRow) { if (!busy) {
        // An unresolved destination is ignored. Content targets open in place with the row's name,
        // and a positive peer opens a chat route, which clears the current state.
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
                it.copy(name = draft.title, version = draft.version)
            } else it
        })
    }
    fun role(value: String) { if (!busy) { clearUpload(); uploadRole = value } }
    fun spec(value: Long) { if (!busy) { clearUpload(); uploadSpec = value } }

    /**
     * A call made while busy is dropped, not queued. The account id captured here and the
     * generation are handed to runGuarded.
     */
    private fun run(app: AppModel, write: Boolean = false, block: suspend (Int) -> Unit) {
        if (busy) return
        job?.cancel()
        val current = ++generation
        val owner = app.account.id
        busy = true; writing = write; failed = false; statusCode = 0; notice = ""
        job = viewModelScope.launch { runGuarded(current, app, block, write, owner) }
    }

    /**
     * Paging only happens when more pages exist and nothing is running. The route, previous page
     * and revision are captured now, so the suspended reload works against the state at call time.
     */
    fun reload(app: AppModel, more: Boolean = false, productId: Long = 0, productPage: Int = 1) {
        if (more && (!page.hasMore || busy)) return
        val feature = route.feature
        if (needsRefresh && feature in setOf("files", "productFiles", "companyFiles")) clearUpload()
        val current = route
        val previous = page
        val start = contentRevision
        run(app) { reload(it, current, app, productId, productPage, more, previous, start) }
    }

    fun saveProfile(app: AppModel) {
        val value = profile ?: return
        run(app, true) {
            saveProfileAndApply(it, app, value)
        }
    }

    fun saveProduct(app: AppModel, action: String) {
        val value = product ?: return
        run(app, true) {
            saveProductAndApply(it, app, value, action)
        }
    }

    fun publish(app: AppModel) {
        val value = submission ?: return
        run(app, true) { publishMemberDraft(it, app, value, this) }
    }

    fun saveNewsDraft(app: AppModel) {
        // Works only for news submissions. It builds the draft from the field values using the
        // stored id and version, and an empty category becomes "general".
        val value = submission?.takeIf { it.kind == "news" } ?: return
        val values = value.fields.associate { it.name to it.value }
        val draft = MemberDraft(newsDraftId, newsDraftVersion, "news", values["title"].orEmpty(), values["body"].orEmpty(), values["category"].orEmpty().ifEmpty { "general" })
        run(app, true) {
            saveNewsDraftAndApply(it, app, draft, value)
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun action(app: AppModel, action: String, row: MemberRow? = null, body: String = "") {
        val values = buildMap<String, String> {
            row?.let { put("peer", it.id.toString()) }
            if (action in setOf("send", "read")) put("peer", route.peer.toString())
            if (action == "read") put("last", (page.items.maxOfOrNull(MemberRow::id) ?: 0L).toString())
            if (action in setOf("send", "feedback")) put("body", body.trim())
            if (action == "draft_delete") put("version", (row?.version ?: 0L).toString())
        }
        val current = route
        run(app, true) {
            runMemberAction(it, app, action, values, this, current)
        }
    }

    /**
     * Runs as a read, with file selection on the IO dispatcher. Images are required on the "files"
     * feature or for image roles, and the result is discarded if generation moved on, for example
     * after cancelOperation.
     */
    fun choose(app: AppModel, uri: Uri?) {
        if (uri == null || busy) return
        clearUpload()
        val permanentAvatar = route.feature == "files"
        val permanentImage = uploadRole in setOf("logo", "cover", "product_image", "spec_image")
        val app2 = app
        val images = permanentAvatar || permanentImage
        run(app2) { callGeneration ->
            val chosen = withContext(Dispatchers.IO) { selectMemberUpload(this, uri, this@MemberWorkspaceModel, images) }
            if (callGeneration != generation) return@run
            upload = chosen
            notice = if (app2.language == "zh") "文件已校验，尚未上传" else "File validated; not uploaded"
        }
    }

    @Suppress("CyclomaticComplexMethod")
    fun upload(app: AppModel) {
        val value = upload ?: return
        val saved = page
        val currentTarget = if (route.feature == "files") "profile"
            else if (route.feature == "companyFiles") "company" else "catalogProduct"
        val role = uploadRole
        val spec = uploadSpec
        run(app, true) { callGeneration -> uploadAndApply(callGeneration, app, currentTarget, saved, role, spec, value) }
    }

    /**
     * A cancelled write may already have reached the server, so only that case asks for a refresh.
     */
    fun cancelOperation() {
        val hadWrite = writing
        cancel(); clearUpload()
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
        // The next sync with an unchanged key reloads when this is true.
        resumeRead = safeResume
        if (hadWrite) {
            needsRefresh = true
            notice = "操作已中断，请刷新确认状态 / Operation interrupted; refresh to confirm status"
        }
    }
    /**
     * Only the product and company file features can remove files; other routes return without
     * running.
     */
    fun removeFile(app: AppModel, row: MemberRow) {
        val saved = page
        if (route.feature !in setOf("productFiles", "companyFiles")) return
        run(app, true) {
            removeFile(it, app, saved, row)
        }
    }
    fun verify(app: AppModel) {
        val value = verification
        run(app, true) { verifyAndApply(it, app, value) }
    }
    /**
     * Runs as a write, so cancelling or suspending it requests a refresh.
     */
    fun privacy(app: AppModel, enabled: Boolean, clear: Boolean = false) {
        run(app, true) { applyMemberPrivacy(it, app, enabled, clear, this) }
    }

    /**
     * Clearing here also zeroes any pending upload buffer before the model goes away.
     */
    override fun onCleared() { clear(); super.onCleared() }
}
