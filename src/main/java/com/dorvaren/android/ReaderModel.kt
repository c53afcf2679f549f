/*
 * Holds the reading and commenting state for one target, keyed by account id, session version and
 * target. sync resets that state when the key changes, loads the saved draft and calls reload.
 * Every network step goes through run, which allows one job at a time through busy and drops
 * errors from a scope that has since changed. Each draft change is written to ReaderDraftStore by
 * persist, or cleared when the draft is empty. submit locks the draft as uncertain until the
 * server's answer is known, and leave cancels work and saves.
 */
package com.dorvaren.android

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberUpload
import com.dorvaren.android.data.ReaderContext
import com.dorvaren.android.data.ReaderContracts
import com.dorvaren.android.data.ReaderDraft
import com.dorvaren.android.data.ReaderDraftStore
import com.dorvaren.android.data.ReaderFailure
import com.dorvaren.android.data.ReaderImage
import com.dorvaren.android.data.SessionVault
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReaderModel(application: Application) : AndroidViewModel(application) {
    /**
     * Account id captured by sync; every call passes it, and run checks it still matches the
     * current account.
     */
    internal var owner = 0
    internal var url = ""
    private val store = ReaderDraftStore(SessionVault(application))
    private var job: Job? = null

    var context by mutableStateOf<ReaderContext?>(null)
        internal set
    var draft by mutableStateOf(ReaderDraft())
        internal set
    var busy by mutableStateOf(false)
        internal set
    var notice by mutableStateOf("")
        internal set
    var unavailable by mutableStateOf(false)
        internal set
    var pendingImage by mutableStateOf<Pair<String, MemberUpload>?>(null)
        internal set

    internal var scope = ""

    fun sync(app: AppModel, target: String) {
        // For account 7, session version 3 and target t, the key is "7:3:t", so a new session
        // resets the state even for the same account and target.
        val next = "${app.account.id}:${app.sessionVersion}:$target"
        if (scope == next) return
        // The cancelled job cannot clear busy later, because its captured scope no longer equals
        // the new key.
        job?.cancel()
        scope = next
        owner = app.account.id
        url = ReaderContracts.canonical(target)
        context = null; notice = ""; busy = false; unavailable = false; pendingImage = null
        draft = store.read(owner, url)
        reload(app)
    }
    internal fun persist() {
        if (scope.isEmpty()) return
        // The draft is deleted only when every field is at its default; an uncertain draft is kept
        // so an unconfirmed submission survives.
        if (draft.body.isBlank() && draft.images.isEmpty() && draft.mentions.isEmpty() && !draft.uncertain && !draft.repost && draft.reply == 0L) {
            store.clear(owner, url)
        } else {
            store.save(owner, url, draft)
        }
    }
    fun edit(
        body: String = draft.body,
        reply: Long = draft.reply,
        repost: Boolean = draft.repost,
        images: List<ReaderImage> = draft.images,
        mentions: List<Pair<Long, String>> = draft.mentions,
    ) {
        // No edits while a request runs or a sent comment is unconfirmed.
        if (busy || draft.uncertain) return
        // The body is cut to 8,000 characters and each edit gets a fresh requestKey; a mention (5,
        // "ann") is dropped once "@ann" is no longer in the body.
        draft = draft.copy(body = body.take(8_000), reply = reply, repost = repost, images = images, mentions = mentions.filter { body.contains("@${it.second}") }, requestKey = UUID.randomUUID().toString().replace("-", ""))
        persist()
    }
    // Errors only reach the UI while the scope that started the work is still current.
    private fun run(app: AppModel, work: suspend () -> Unit) {
        if (busy) return
        val captured = scope
        busy = true; notice = ""
        job = viewModelScope.launch {
            try {
                // A changed account throws IllegalStateException, which reaches the generic notice
                // below.
                check(app.account.id == owner)
                work()
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so it never becomes a notice.
                throw error
            } catch (error: Exception) {
                if (captured == scope) {
                    // A 401 or 404 clears the context and marks the target unavailable.
                    if (error is HubHttpException && error.status in setOf(401, 404)) {
                        context = null
                        unavailable = true
                    }
                    notice =
                        when (error) {
                            is ReaderFailure -> error.message ?: ""
                            is HubHttpException -> "读取或操作失败（${error.status}），输入已保留 / Input retained"
                            else -> "结果未确认，输入已保留，请重试 / Unconfirmed; input retained"
                        }
                }
            } finally {
                // After sync or leave changed the scope, this job leaves busy alone.
                if (captured == scope) busy = false
            }
        }
    }
    fun reload(app: AppModel) = run(app) {
        context = app.readerContext(url, owner)
        unavailable = false
        // Images are looked up again by token; if one fails, its url is blanked and expiresAt set
        // to 0, but the token is kept.
        draft =
            draft.copy(
                images =
                    draft.images.map {
                        try {
                            app.readerImage(url, it.token, null, owner)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Throwable) {
                            it.copy(url = "", expiresAt = 0L)
                        }
                    },
            )
    }
    fun action(
        app: AppModel,
        action: String,
        comment: Long = 0L,
        reason: String = "",
    ) = run(app) {
        // Comment likes send the comment id, report sends the reason, and other actions send no
        // fields.
        app.readerAction(
            url,
            action,
            when (action) {
                "commentLike", "commentUnlike" -> mapOf("comment" to comment.toString())
                "report" -> mapOf("reason" to reason)
                else -> emptyMap()
            },
            owner,
        )
        notice = "操作已确认 / Confirmed"
        // If this refresh throws, run replaces the confirmation notice with the error notice.
        context = app.readerContext(url, owner)
    }
    fun submit(app: AppModel) = run(app) {
        val fields = ReaderContracts.commentFields(draft)
        // The draft is saved as uncertain before sending, so a failure or crash leaves it locked
        // instead of inviting a duplicate post.
        draft = draft.copy(uncertain = true)
        persist()
        try {
            val result = app.readerAction(url, "comment", fields, owner)
            // A missing or zero id throws, which gives the generic notice and leaves the draft
            // uncertain.
            require(result.getLong("commentId") > 0)
            store.clear(owner, url)
            draft = ReaderDraft()
            notice = if (result.getString("publication") == "published") "评论已发布 / Comment published" else "评论已收到 / Comment received"
            try {
                context = app.readerContext(url, owner)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The comment is already accepted, so a failed refresh only adds to the notice.
                notice += "；请刷新查看最新状态 / Refresh to verify"
            }
        } catch (error: ReaderFailure) {
            // Rejections that leave the draft unsent make it editable again.
            if (error.status in setOf(400, 422, 429)) {
                draft = draft.copy(uncertain = false)
                persist()
            } else if (error.status == 409 && (error.message ?: "").contains("图片")) {
                draft = draft.copy(uncertain = false)
                persist()
            }
            // Rethrown so run shows the failure's message.
            throw error
        }
    }
    fun selectImage(
        app: AppModel,
        uri: Uri?,
    ) {
        // At most 3 images, and none while another upload is pending.
        if (uri == null || busy || draft.uncertain || draft.images.size >= 3 || pendingImage != null) return
        run(app) {
            val upload =
                withContext(Dispatchers.IO) {
                    // A null stream from the resolver throws here and run reports it.
                    getApplication<Application>().contentResolver.openInputStream(uri)!!.use { stream ->
                        val output = ByteArrayOutputStream()
                        val bytes = ByteArray(65_536)
                        while (true) {
                            val count = stream.read(bytes)
                            if (count < 0) break
                            output.write(bytes, 0, count)
                            // The limit is 20 × 1,048,576 = 20,971,520 bytes, checked after each
                            // chunk, so reading stops once it is passed.
                            require(output.size() <= 20 * 1_048_576)
                        }
                        MemberUpload.validate(output.toByteArray(), true)
                    }
                }
            val token = UUID.randomUUID().toString().replace("-", "")
            // Stored before the upload so retryImage can send the same token and bytes again.
            pendingImage = token to upload
            val image = app.readerImage(url, token, upload, owner)
            draft = draft.copy(images = draft.images + image, requestKey = UUID.randomUUID().toString().replace("-", ""))
            pendingImage = null
            persist()
        }
    }
    fun retryImage(app: AppModel) {
        val pending = pendingImage ?: return
        run(app) {
            val image = app.readerImage(url, pending.first, pending.second, owner)
            draft = draft.copy(images = draft.images + image, requestKey = UUID.randomUUID().toString().replace("-", ""))
            pendingImage = null
            persist()
        }
    }
    /**
     * Ignored while busy, because the running upload still uses the pending entry.
     */
    fun cancelPendingImage() { if (!busy) pendingImage = null }
    fun leave() {
        job?.cancel()
        // Cancellation may finish later, and that job then sees an empty scope and leaves busy
        // alone, so it is cleared here.
        busy = false
        persist()
        context = null
        // With an empty scope, persist does nothing and the next sync always resets.
        scope = ""
    }
}
