/*
 * Uploads a pending file to a discussion draft, resuming where earlier attempts stopped. A
 * "prepare" action opens or confirms an upload session; if the server reports it ready, the draft
 * is just read back. Otherwise each remaining chunk is signed by the gateway, sent through put,
 * and its etag recorded before a "finish" action. Token, part size, etags and object identity live
 * on the file, so a later call continues after the last stored etag. Each network step is
 * bracketed by check(), which aborts once the job is cancelled or the account scope changes.
 */
package com.dorvaren.android.data

import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext
import okhttp3.HttpUrl.Companion.toHttpUrl

class DiscussionTransfer(
    private val gateway: DiscussionGateway,
    private val put: DiscussionPut,
    private val clock: () -> Long = System::currentTimeMillis
) {
    suspend fun upload(
        draft: DiscussionDraft,
        file: PendingDiscussionFile,
        ownerScope: String,
        currentScope: () -> String,
        progress: (Int) -> Unit
    ): DiscussionResult {
        // Throws if the coroutine context carries no Job.
        val active = coroutineContext[Job]!!
        fun check() {
            check(active.isActive && ownerScope == currentScope()) { "账号已变化，请重新打开草稿" }
        }

        check()
        require(draft.id > 0 && draft.version > 0)
        // Ceiling division: bytes 10 with partBytes 4 gives (10+3)/4 = 3 chunks.
        val chunks = ((file.bytes + file.partBytes - 1L) / file.partBytes).toInt()
        if (file.token.isEmpty() || file.etags.size < chunks) file.verify()
        check()
        val response = gateway.action(
            "prepare",
            draft.fields + mapOf(
                "mime" to file.mime,
                "bytes" to file.bytes.toString(),
                "checksum" to file.checksum,
                "clientKey" to file.clientKey,
                "chunking" to "small-parts-v1"
            )
        )
        check()
        // A resumed upload must receive the same session token it stored earlier.
        require(response.upload.isNotEmpty() && (file.token.isEmpty() || file.token == response.upload)) { "上传标识已变化，请重新读取" }
        if (file.token.isNotEmpty()) require(file.partBytes == response.partBytes)
        file.token = response.upload
        file.partBytes = response.partBytes
        val result = if (response.ready) gateway.read(draft.id) else {
            val expected = ((file.bytes + file.partBytes - 1L) / file.partBytes).toInt()
            require(file.etags.size <= expected)
            var old = -1
            // Part numbers are 1-based, so 2 stored etags resume at part 3.
            file.eachChunk(file.etags.size + 1) { part, data ->
                check()
                val signed = gateway.action("part", draft.fields + mapOf("upload" to file.token, "part" to part.toString()))
                check()
                val target = signed.part ?: error("上传分片无效")
                check()
                DiscussionContracts.signedPart(target, part, data.size, clock())
                val url = target.url.toHttpUrl()
                // Host, path and uploadId identify the remote object; every later part must match
                // the first one seen.
                val identity = url.host + url.encodedPath + "?uploadId=${url.queryParameter("uploadId")}"
                if (file.objectIdentity.isNotEmpty()) require(file.objectIdentity == identity) { "上传对象已变化" }
                file.objectIdentity = identity
                val etag = put.send(target, part, data) { sent ->
                    if (active.isActive && ownerScope == currentScope()) {
                        // Progress stays below 100 until the server confirms the attachment.
                        val whole = ((part - 1L) * file.partBytes + sent) * 99 / file.bytes
                        val displayed = whole.toInt().coerceIn(0, 99)
                        // The callback fires only when the displayed value changes.
                        if (displayed != old) progress(displayed.also { old = it })
                    }
                }
                check()
                // The etag must be exactly 32 hex characters.
                require(etag.matches(Regex("[a-fA-F0-9]{32}")))
                file.etags.add(etag)
            }
            check()
            gateway.action("finish", draft.fields + mapOf("upload" to file.token, "parts" to DiscussionContracts.parts(file.etags, file.bytes, file.partBytes)))
        }
        check()
        // Success needs the draft id echoed and a media entry with this token, not "uploading",
        // and matching mime and size.
        require(
            result.draft?.id == draft.id && result.media.any {
                it.token == file.token && it.status != "uploading" && it.mime == file.mime && it.bytes == file.bytes
            }
        ) { if (response.ready) "Failed requirement." else "附件完成结果未确认，请重试同一上传" }
        progress(100)
        return result
    }

}

/**
 * Draft id and version accompany every gateway action.
 */
private val DiscussionDraft.fields: Map<String, String>
    get() = mapOf("draft" to id.toString(), "version" to version.toString())
