/*
 * Keeps one discussion draft as Compose state, edits it locally, and sends save, upload, remove,
 * reorder and submit calls through a gateway bound to the account that was current at sync.
 * Network actions go through run, which raises a shared generation counter, sets busy and launches
 * one coroutine; clear and cancel raise the same counter, so an older coroutine cannot reset busy
 * or post a notice. Server responses pass through apply, which replaces draft, baseline and media
 * and settles the pending upload. sync must bind a scope key first, because edit refuses an empty
 * scope and the gateway token is built from it.
 */
package com.dorvaren.android

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.DiscussionAttachment
import com.dorvaren.android.data.DiscussionContracts
import com.dorvaren.android.data.DiscussionDraft
import com.dorvaren.android.data.DiscussionGateway
import com.dorvaren.android.data.DiscussionResult
import com.dorvaren.android.data.DiscussionSource
import com.dorvaren.android.data.DiscussionTransfer
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.OwnedDiscussionGateway
import com.dorvaren.android.data.PendingDiscussionFile
import com.dorvaren.android.data.PrivatePartPut
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发布模型：草稿编辑、媒体上传与提交。
 * 动作经 [AppModel.discussionAction]；代次令牌防串号。
 */
class DiscussionModel(application: Application) : AndroidViewModel(application) {
    /**
     * Raised by run, clear and cancel. A coroutine compares its captured value with this one, and
     * the gateway's expected token ends with it.
     */
    private var generation = 0
    private var job: Job? = null
    /**
     * Account id captured at sync. run requires the live account id to still equal it and to be
     * positive.
     */
    private var owner: Int = 0
    /**
     * Key passed to sync, or empty when nothing is bound. The gateway treats it as current only
     * while it starts with "accountId:sessionVersion:".
     */
    var scope: String by mutableStateOf("")
        private set

    var draft: DiscussionDraft by mutableStateOf(DiscussionDraft(0, 0))
        private set
    var media: List<DiscussionAttachment> by mutableStateOf(emptyList())
        private set
    var pending: PendingDiscussionFile? by mutableStateOf(null)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set
    var progress: Int by mutableIntStateOf(0)
        private set
    var notice: String by mutableStateOf("")
        private set
    var failed: Boolean by mutableStateOf(false)
        private set
    var submitted: DiscussionResult? by mutableStateOf(null)
        private set
    /**
     * Set once the pre-submit save succeeds, before the submit call is confirmed. While it is set,
     * edit and choose are refused, and the next submit re-reads the server instead of saving
     * again.
     */
    var unconfirmed: Boolean by mutableStateOf(false)
        private set
    /** 新草稿的创建请求尚未确认时置位，期间不再发起保存。 */
    var creationUnconfirmed: Boolean by mutableStateOf(false)
        private set
    /**
     * Draft version saved just before submitting. It is sent with submit and compared against the
     * server when an unconfirmed submit is retried.
     */
    private var submissionVersion: Long = 0

    /**
     * True while the local draft differs from the last server copy, or while an upload is still
     * pending.
     */
    val dirty: Boolean get() = draft != baseline || pending != null

    /**
     * Last draft received from or reset by the server. retry also uses it to detect edits made
     * elsewhere.
     */
    private var baseline: DiscussionDraft = DiscussionDraft(0, 0)

    /**
     * Builds the gateway with the owner fixed at the moment of the call. The expected token is
     * "scope:generation" read at creation; for example, scope "7:3:x" with generation 5 gives
     * "7:3:x:5". The live lambda returns "" once scope no longer matches the account and session.
     */
    internal fun gateway(app: AppModel, capturedOwner: Int = owner): DiscussionGateway {
        val raw = object : DiscussionGateway {
            override suspend fun action(action: String, fields: Map<String, String>): DiscussionResult =
                app.discussionAction(action, fields, capturedOwner)

            override suspend fun read(id: Long): DiscussionResult = app.readDiscussion(id, capturedOwner)
        }
        val boundScope = scope
        return OwnedDiscussionGateway(
            delegate = raw,
            expected = "$boundScope:$generation",
            scope = {
                // 作用域仍属当前账号与会话时给出当前令牌，否则为空
                if (scope.startsWith("${app.account.id}:${app.sessionVersion}:")) "$scope:$generation" else ""
            },
        )
    }

    /**
     * Returns early for the same key, so repeated calls keep local edits. Otherwise it wipes all
     * state and starts an empty draft with the given id and version 0. It loads from the server
     * only when the id is positive.
     */
    fun sync(key: String, app: AppModel, id: Long, short: Boolean = false) {
        if (scope == key) return
        clear()
        scope = key
        owner = app.account.id
        draft = DiscussionDraft(id, 0, format = if (short) "short" else "discussion")
        baseline = draft
        if (id > 0) reload(app)
    }

    /**
     * Clears only a bound model whose scope has a different identity prefix.
     */
    fun invalidate(identity: String) {
        if (scope.isNotEmpty() && !scope.startsWith("$identity:")) clear()
    }

    /**
     * The generation is raised before the job is cancelled, so that job's catch and finally blocks
     * see a mismatch and leave the fresh state alone.
     */
    fun clear() {
        generation += 1
        job?.cancel()
        scope = ""
        owner = 0
        draft = DiscussionDraft(0, 0)
        baseline = draft
        media = emptyList()
        pending = null
        submitted = null
        busy = false
        unconfirmed = false
        creationUnconfirmed = false
        submissionVersion = 0
        notice = ""
        failed = false
        progress = 0
    }

    /**
     * Ignored while an action runs, while a submit or creation is unconfirmed, after submission,
     * or when unbound. The title is cut to 250 characters and the body to 10,000.
     */
    fun edit(title: String = draft.title, body: String = draft.body, category: String = draft.category) {
        if (busy || unconfirmed || creationUnconfirmed || submitted != null || scope.isEmpty()) return
        draft = draft.copy(title = title.take(250), body = body.take(10_000), category = category)
        notice = ""
        failed = false
    }

    /**
     * A submitted result stops further work and sets a notice chosen by the publication value. Any
     * other result must carry a draft, and that draft becomes both draft and baseline.
     */
    private fun apply(result: DiscussionResult) {
        if (result.submitted) {
            submitted = result
            pending = null
            unconfirmed = false
            notice = when (result.publication) {
                "published" -> "已公开发布 / Published"
                "rejected" ->
                    "未通过自动检查，尚未公开 / Automatic checks did not pass"
                else -> "系统处理中，请刷新确认 / Processing; refresh to confirm"
            }
            return
        }
        val serverDraft = result.draft ?: throw IllegalStateException("草稿响应无效")
        // A saved draft must come back with the same id. A new draft (id 0) adopts the id the
        // server assigns.
        if (draft.id != 0L) require(serverDraft.id == draft.id)
        draft = serverDraft
        baseline = serverDraft
        media = result.media
        // A review rejection clears both unconfirmed flags, so the user can edit and submit again.
        if (result.reviewRejected) {
            unconfirmed = false
            creationUnconfirmed = false
            submissionVersion = 0
            failed = true
            notice =
                "自动检查未通过，请修改后再发布 / Update the content and retry: " +
                    result.reviewReasons.joinToString("；")
        }
        val localPending = pending
        if (localPending != null) {
            // A pending file with an empty token has no server record yet, so there is nothing to
            // match.
            if (localPending.token.isEmpty()) {
                return
            }
            // If the token is missing from the server list, the upload is dropped. If it is listed
            // and not "uploading", its size and type must match the local file, and it counts as
            // complete. While it is still uploading, it stays pending.
            val state = media.firstOrNull { it.token == localPending.token }
            if (state == null) {
                pending = null
                progress = 0
            } else if (state.status != "uploading") {
                require(state.bytes == localPending.bytes && state.mime == localPending.mime)
                pending = null
                progress = 100
            }
        }
    }

    /**
     * Only one action runs at a time; a call made while busy is dropped silently.
     */
    private fun run(app: AppModel, block: suspend (DiscussionGateway) -> Unit) {
        if (busy) return
        generation += 1
        val current = generation
        val captured = owner
        busy = true
        failed = false
        notice = ""
        job = viewModelScope.launch {
            try {
                // If the account changed since sync, this fails into the generic notice below.
                check(app.account.id == captured && captured > 0)
                block(gateway(app, captured))
                // A generation change or account switch during the block throws here. The catch
                // block then writes a notice only if the generation still matches.
                check(current == generation && app.account.id == captured)
                if (current == generation) busy = false
            } catch (e: CancellationException) {
                if (current == generation) busy = false
                throw e
            } catch (e: Exception) {
                if (current == generation) {
                    failed = true
                    when ((e as? HubHttpException)?.status) {
                        // These statuses leave no unconfirmed draft creation, so further saves are
                        // allowed again. Other failures keep the flag, and save keeps refusing
                        // until a reload.
                        400, 401, 403, 409, 413, 429 -> creationUnconfirmed = false
                    }
                    notice = if ((e as? HubHttpException)?.status == 401) {
                        if (app.language == "zh") "登录已过期，请重新登录" else "Session expired. Sign in again."
                    } else if ((e as? HubHttpException)?.status == 403) {
                        if (app.language == "zh") "当前账号没有此操作权限" else "This account does not have permission."
                    } else if ((e as? HubHttpException)?.status == 409) {
                        if (app.language == "zh") "草稿或上传状态已变化，请重新读取" else "Draft or upload changed; reload it."
                    } else if ((e as? HubHttpException)?.status == 429) {
                        if (app.language == "zh") "操作过于频繁，请稍后重试" else "Too many requests. Try again later."
                    } else {
                        if (app.language == "zh") "操作未确认，当前草稿已保留。请重试或重新读取。" else "Operation unconfirmed. Draft retained; retry or reload."
                    }
                }
            } finally {
                // Reached on every path, but it resets busy only for the newest job.
                if (current == generation) busy = false
            }
        }
    }

    /**
     * Validates the text locally before any network call. For a new draft, it marks creation
     * unconfirmed before sending, so an interrupted create blocks repeated creates.
     */
    private suspend fun save(api: DiscussionGateway) {
        DiscussionContracts.text(draft.title, draft.body, draft.category, format = draft.format)
        require(!creationUnconfirmed) { "草稿创建未确认，请在账号草稿中核对" }
        if (draft.id == 0L) creationUnconfirmed = true
        val fields = mapOf(
            "draft" to draft.id.toString(),
            "version" to draft.version.toString(),
            "title" to draft.title,
            "body" to draft.body,
            "category" to draft.category,
        ) + if (draft.format == "short") mapOf("format" to "short") else emptyMap()
        apply(api.action("save", fields))
        // Cleared only after apply has accepted the server draft.
        creationUnconfirmed = false
    }

    /**
     * done runs only when the save succeeded.
     */
    fun save(app: AppModel, done: () -> Unit = {}) = run(app) { api ->
        save(api)
        notice = if (app.language == "zh") "已保存到账号草稿" else "Saved to account drafts"
        done()
    }

    /**
     * A draft with id 0 has nothing to read. After the read, any unconfirmed submission is cleared
     * unless the server reports it submitted.
     */
    fun reload(app: AppModel) {
        if (draft.id == 0L) return
        run(app) { api ->
            apply(api.read(draft.id))
            if (submitted == null) {
                unconfirmed = false
                submissionVersion = 0
            }
        }
    }

    /**
     * File checks run on the IO dispatcher. Only content URIs are accepted, and images are decoded
     * for bounds only, to confirm they are readable. After that, the scope must be unchanged and
     * the media limit respected. The draft is saved, which also gives a new draft its id, before
     * the transfer starts.
     */
    fun choose(app: AppModel, uri: Uri?, video: Boolean) {
        if (uri == null) return
        if (pending != null || unconfirmed || submitted != null) return
        run(app) { api ->
            val boundScope = scope
            val file = withContext(Dispatchers.IO) {
                require(uri.scheme == "content")
                val resolver = getApplication<Application>().contentResolver
                val source = DiscussionSource {
                    resolver.openInputStream(uri) ?: throw IllegalStateException("文件不可读")
                }
                val selected = PendingDiscussionFile.select(source, video)
                if (!video) {
                    source.open().use { stream ->
                        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        android.graphics.BitmapFactory.decodeStream(stream, null, options)
                        require(options.outWidth > 0 && options.outHeight > 0)
                    }
                }
                selected
            }
            check(scope == boundScope)
            require(DiscussionContracts.canAdd(media, video))
            pending = file
            save(api)
            transfer(api, file, boundScope)
        }
    }

    /**
     * Progress callbacks come from the IO dispatcher and are posted back through viewModelScope.
     * They are applied only while both the generation and the scope are unchanged.
     */
    private suspend fun transfer(api: DiscussionGateway, file: PendingDiscussionFile, captured: String) {
        val current = generation
        val result = withContext(Dispatchers.IO) {
            DiscussionTransfer(api, PrivatePartPut()).upload(
                draft,
                file,
                captured,
                { scope },
            ) { value ->
                viewModelScope.launch { if (current == generation && scope == captured) progress = value }
                Unit
            }
        }
        // A draft switched during the upload makes this throw, so the result is never applied to
        // the wrong draft.
        check(scope == captured)
        apply(result)
        pending = null
        progress = 100
    }

    /**
     * Re-reads the server before resending. A submitted draft, or a token the server no longer
     * lists, ends the retry and drops the pending file.
     */
    fun retry(app: AppModel) {
        val retained = pending ?: return
        val captured = scope
        run(app) { api ->
            val server = api.read(draft.id)
            if (server.submitted) {
                apply(server)
                pending = null
                return@run
            }
            val serverDraft = server.draft ?: throw IllegalStateException("草稿不存在")
            if (retained.token.isNotEmpty() && server.media.none { it.token == retained.token }) {
                apply(server)
                pending = null
                return@run
            }
            // Conflict only when the server text differs from both baseline and the local draft.
            // For example, baseline title "A", local "B", server "B" passes (an earlier save
            // landed), while server "C" throws.
            if (
                (serverDraft.title != baseline.title || serverDraft.body != baseline.body ||
                    serverDraft.category != baseline.category) &&
                (serverDraft.title != draft.title || serverDraft.body != draft.body ||
                    serverDraft.category != draft.category)
            ) {
                throw IllegalArgumentException("草稿已被其他设备修改，请重新读取")
            }
            // Takes the server version so the following save is sent with the current version.
            draft = draft.copy(version = serverDraft.version)
            media = server.media
            baseline = serverDraft
            save(api)
            transfer(api, retained, captured)
        }
    }

    /**
     * Saves first so the version is current. The remove call is sent only if the server lists the
     * token.
     */
    fun remove(app: AppModel, token: String) = run(app) { api ->
        save(api)
        if (media.any { it.token == token }) {
            apply(
                api.action(
                    "remove",
                    mapOf("draft" to draft.id.toString(), "version" to draft.version.toString(), "upload" to token),
                ),
            )
        }
        if (pending?.token == token) pending = null
    }

    /**
     * A file without a token exists only locally, so it is dropped without any request.
     */
    fun discardPending(app: AppModel) {
        val retained = pending ?: return
        if (retained.token.isEmpty()) {
            pending = null
            return
        }
        remove(app, retained.token)
    }

    /**
     * Swaps adjacent items; for example, at 2 with direction -1 swaps positions 2 and 1. Nothing
     * happens if the target is out of range or any item is uploading or rejected. The new order is
     * sent as a JSON array of tokens.
     */
    fun reorder(app: AppModel, at: Int, direction: Int) {
        val target = at + direction
        if (target !in media.indices) return
        if (media.any { it.status in setOf("uploading", "rejected") }) return
        run(app) { api ->
            save(api)
            val tokens = media.map { it.token }.toMutableList()
            java.util.Collections.swap(tokens, at, target)
            apply(
                api.action(
                    "reorder",
                    mapOf(
                        "draft" to draft.id.toString(),
                        "version" to draft.version.toString(),
                        "order" to org.json.JSONArray(tokens).toString(),
                    ),
                ),
            )
        }
    }

    /**
     * Runs in two phases. The first call validates, saves, records the version and sets
     * unconfirmed before submitting. If the submit goes unconfirmed, the next call re-reads the
     * server and resends only if the version still equals submissionVersion.
     */
    fun submit(app: AppModel) {
        if (pending != null || submitted != null || creationUnconfirmed) return
        if (!unconfirmed && media.any { it.status in setOf("uploading", "rejected") }) return
        run(app) { api ->
            if (!unconfirmed) {
                DiscussionContracts.text(draft.title, draft.body, draft.category, true, draft.format)
                save(api)
                submissionVersion = draft.version
                unconfirmed = true
            } else {
                val server = api.read(draft.id)
                if (server.submitted) {
                    apply(server)
                    return@run
                }
                val serverDraft = server.draft
                require(serverDraft != null && serverDraft.version == submissionVersion) { "草稿版本已变化，请重新读取" }
            }
            val result = api.action(
                "submit",
                mapOf("draft" to draft.id.toString(), "version" to submissionVersion.toString()),
            )
            // Any other response counts as a failure and leaves unconfirmed set for a retry.
            require(result.submitted || result.reviewRejected)
            apply(result)
        }
    }

    /**
     * Raises the generation so the cancelled job cannot overwrite this notice or busy. The pending
     * and unconfirmed flags are kept, so retry or reload can check what actually happened.
     */
    fun cancel() {
        generation += 1
        job?.cancel()
        busy = false
        failed = true
        notice = "操作已中断，请核对草稿和上传状态 / Interrupted; verify draft and upload state"
    }

    /**
     * Clearing cancels any running job and raises the generation before the scope ends.
     */
    override fun onCleared() {
        clear()
        super.onCleared()
    }
}
