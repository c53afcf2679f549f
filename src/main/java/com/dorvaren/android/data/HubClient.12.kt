package com.dorvaren.android.data

import kotlinx.coroutines.sync.withLock

class HubClient {

    suspend fun removeMemberFile(
        peer: Long,
        version: Long,
        binding: Long,
        language: String,
        owner: Int,
        kind: String,
    ): MemberPage = authLock.withLock {
        // Owner must match the signed-in account, so a call queued before an account switch fails
        // under the lock.
        check(account.signedIn && account.id == owner)
        require(peer > 0L && version > 0L && binding > 0L)
        require(kind in setOf("catalogProduct", "company"))

        // The file binding must still belong to an uploadable draft at the expected version.
        val file = memberEnvelope(MemberQuery("files", language, kind, peer))
        require(
            file.page.canUpload &&
                file.page.fileDraft == peer &&
                file.page.fileVersion == version &&
                file.page.items.any { item -> item.id == binding },
        ) {
            "文件绑定或草稿权限已变化，请刷新"
        }
        // The token is taken from a fresh summary read, not from the files envelope.
        val summary = memberEnvelope(MemberQuery("summary", language))
        val reply = request("/native/member/", mapOf(
            "csrf" to summary.csrf,
            "action" to "file_remove",
            "kind" to kind,
            "peer" to "$peer",
            "version" to "$version",
            "binding" to "$binding",
        ))
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberContracts.parse(reply.body).also {
            // A 200 with a blank message is still treated as unconfirmed.
            check(it.message.isNotBlank()) { "移除结果未确认，请刷新" }
        }
    }

    suspend fun productDraft(language: String, id: Long = 0L, page: Int = 1, owner: Int = account.id): ProductDraft = authLock.withLock {
        check(account.signedIn && account.id > 0 && account.id == owner) { "请先登录" }
        val path = MemberEditors.productPath(language, id, page)
        val reply = request(path)
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberEditors.product(reply.body).also {
            // Id 0 asks for a new draft, so no id match is enforced then.
            require(id == 0L || it.id == id)
        }
    }

    suspend fun saveProduct(
        draft: ProductDraft,
        action: String,
        language: String,
        owner: Int = account.id,
    ): ProductDraft =
        authLock.withLock {
            check(account.signedIn && account.id > 0 && account.id == owner) { "请先登录" }
            val path = MemberEditors.productPath(language, draft.id, draft.page)
            val current = request(path)
            if (current.status != 200) throw HubHttpException(current.status)
            val body = MemberEditors.productFields(draft, MemberEditors.product(current.body), action) +
                ("csrf" to Contracts.csrf(current.body))
            val reply = request(path, body)
            // Only a 303 redirect counts as saved; a 200 here means the form came back unsaved.
            require(reply.status == 303) { "保存结果未确认，请刷新产品状态" }
            // The redirect location carries the id of the saved product; re-read it to confirm.
            val id = MemberEditors.productReceipt(reply.location, language, draft.id)
            val read = request(MemberEditors.productPath(language, id))
            if (read.status != 200) throw HubHttpException(read.status)
            MemberEditors.product(read.body).also { require(it.id == id) }
        }

    suspend fun submission(kind: String, owner: Int = account.id): SubmissionDraft = authLock.withLock {
        check(account.signedIn && account.id == owner)
        val path = MemberEditors.submissionPath(kind)
        val reply = request(path)
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberEditors.submission(reply.body, kind)
    }

}
