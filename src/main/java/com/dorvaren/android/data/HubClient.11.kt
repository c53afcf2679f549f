package com.dorvaren.android.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class HubClient {
    private val authLock = Mutex()
    @Volatile private var account = Account()

    suspend fun memberAction(
        action: String,
        fields: Map<String, String>,
        language: String,
        owner: Int,
    ): MemberPage = authLock.withLock {
        // Fails with IllegalStateException unless signed in as the owner. The whole call runs
        // under authLock, so the account can't change before the request goes out.
        check(account.signedIn && account.id == owner)
        require(
            action in setOf(
                "follow", "unfollow", "request", "accept", "decline", "remove", "block", "unblock",
                "draft_delete", "feedback", "send", "read", "visit_settings", "visits_clear", "notification_read",
            )
        )
        require(fields.keys.all { it in setOf("peer", "body", "version", "enabled", "last") })
        // The caller may not supply csrf or action. Both are added below.
        require(fields.keys.none { it in setOf("csrf", "action") })
        if (action in setOf("feedback", "send")) {
            val length = fields["body"]?.trim()?.length
            // Lengths are counted after trimming, so a body of only spaces fails even the 1..4000
            // range.
            val range = if (action == "feedback") 5..2000 else 1..4000
            require(length != null && length in range)
        }
        // Every other action needs a positive numeric peer.
        if (action !in setOf("feedback", "visit_settings", "visits_clear")) {
            require(fields["peer"]?.toLongOrNull()?.let { it > 0L } == true)
        }
        if (action == "draft_delete") {
            require(fields["version"]?.toLongOrNull()?.let { it > 0L } == true)
        }
        if (action == "read") {
            // read takes exactly peer and last, with no body or version.
            require(fields.keys == setOf("peer", "last") && fields["last"]?.toLongOrNull()?.let { it > 0L } == true)
        }
        // A fresh csrf is fetched for each action, while still holding the lock.
        val csrf = memberEnvelope(MemberQuery("summary", language)).csrf
        val reply = request("/native/member/", fields + mapOf("csrf" to csrf, "action" to action))
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberContracts.parse(reply.body).also {
            // A 200 reply with a blank message counts as unconfirmed and fails.
            if (it.message.isBlank()) error("操作结果未确认，请刷新")
        }
    }

    suspend fun uploadMember(
        kind: String,
        peer: Long,
        version: Long,
        role: String,
        spec: Long,
        upload: MemberUpload,
        language: String,
        progress: (Int) -> Unit,
        owner: Int = account.id,
    ): MemberPage = authLock.withLock {
        if (!account.signedIn || account.id <= 0 || account.id != owner) error("请先登录")
        val context = memberEnvelope(MemberQuery("files", language, kind, peer)).page
        val fields = MemberContracts.uploadFields(kind, peer, version, role, spec, context)
        val image = kind == "profile" || role in setOf("logo", "cover", "product_image", "spec_image")
        val material = MemberUpload.validate(upload.data, image)
        // The caller's mime and name must match what validate derived from the bytes.
        require(upload.mime == material.mime && upload.name == material.name)
        val csrf = memberEnvelope(MemberQuery("summary", language)).csrf
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("csrf", csrf)
            .addFormDataPart("action", "file_upload")
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        body.addFormDataPart("material", upload.name, object : RequestBody() {
            override fun contentType() = upload.mime.toMediaTypeOrNull()
            override fun contentLength() = upload.data.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                sink.write(upload.data)
            }
        })
        val multipart = body.build()
        // Wraps the multipart body so that written bytes are reported as a percentage.
        val progressBody = object : RequestBody() {
            override fun contentType() = multipart.contentType()
            override fun contentLength() = multipart.contentLength()
            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var sent = 0L
                val counting = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        sent += byteCount
                        // Reports a whole percent. For example, 500 of 2000 bytes gives 25. It
                        // skips when the length is unknown (-1).
                        if (total > 0L) progress((sent * 100L / total).toInt())
                    }
                }.buffer()
                multipart.writeTo(counting)
                // Without this flush, bytes still in the buffer would not reach the request or be
                // counted.
                counting.flush()
            }
        }
        val reply = request("/native/member/", body = progressBody)
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberContracts.parse(reply.body).also {
            if (it.message.isBlank()) error("上传结果未确认，请刷新后再选择文件")
        }
    }
}
