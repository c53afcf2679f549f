package com.dorvaren.android.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HubClient(
) {
    /**
     * Holding this lock keeps each token fetch and its matching post from interleaving with other
     * signed-in calls.
     */
    private val authLock = Mutex()
    @Volatile private var account: Account = Account()
    /** 保存访问记录设置或清空访问记录，随后返回重新读取的访客页。 */
    suspend fun visitPrivacy(enabled: Boolean, clear: Boolean, language: String, owner: Int): MemberPage = authLock.withLock {
        // A call made for one account fails once another account has signed in.
        check(account.signedIn && account.id == owner)
        memberEnvelope(MemberQuery("visitor", language))
        val current = memberEnvelope(MemberQuery("summary", language))
        val action = if (clear) "visits_clear" else "visit_settings"
        val reply = request("/native/member/", mapOf("csrf" to current.csrf, "action" to action,
            "enabled" to if (enabled) "1" else "0"))
        if (reply.status != 200) throw HubHttpException(reply.status)
        val result = MemberContracts.parse(reply.body)
        check(result.message.isNotBlank())
        memberEnvelope(MemberQuery("visitor", language)).page.copy(message = result.message)
    }

    /** 只以显式服务端 peer 保存新闻草稿；ID 0 仅代表“创建”，绝不当作自己的用户 ID。 */
    suspend fun saveNewsDraft(draft: MemberDraft, language: String, owner: Int = account.id): MemberDraft = authLock.withLock {
        check(account.signedIn && account.id == owner)
        require(draft.kind == "news" && draft.id >= 0 && draft.version >= 0 && draft.title.length <= 300 &&
            draft.body.length <= 30_000 && (draft.title.isNotBlank() || draft.body.isNotBlank()) &&
            draft.category.matches(Regex("[a-z0-9_-]{1,80}")))
        // An existing draft is saved only if the server still holds the same version, so edits
        // from another device are not overwritten.
        if (draft.id > 0) {
            val remote = memberEnvelope(MemberQuery("draft", language, peer = draft.id)).page.draft
            require(remote != null && remote.kind == draft.kind && remote.version == draft.version) { "草稿已在其他设备修改，请重新读取" }
        }
        val current = memberEnvelope(MemberQuery("summary", language))
        val reply = request("/native/member/", mapOf("csrf" to current.csrf, "action" to "draft_save",
            "peer" to draft.id.toString(), "version" to draft.version.toString(), "kind" to "news",
            "title" to draft.title, "body" to draft.body, "category" to draft.category))
        if (reply.status != 200) throw HubHttpException(reply.status)
        val result = MemberContracts.parse(reply.body).draft
            ?: error("草稿保存结果未确认，请刷新")
        // A new draft (id 0) accepts whatever id the server assigns; an existing one must keep its
        // id. The version must be exactly one higher than the one sent.
        require(result.kind == "news" && (draft.id == 0L || result.id == draft.id) &&
            result.version == draft.version + 1)
        result
    }

    /** 以 Web 表单保存资料；服务端重定向确认成功后重新读取资料。 */
    suspend fun saveProfile(edited: MemberProfile, owner: Int = account.id): MemberProfile = authLock.withLock {
        check(account.signedIn && account.id > 0 && account.id == owner) { "请先登录" }
        val path = MemberProfiles.path(account.id)
        val page = request(path).also { if (it.status != 200) throw HubHttpException(it.status) }
        val current = MemberProfiles.parse(page.body)
        val reply = request(path, MemberProfiles.fields(edited, current) + ("csrf" to Contracts.csrf(page.body)))
        // The redirect target may come back as a relative path or as an absolute URL; both count
        // as success.
        val ok = setOf("$path?saved=1", "https://site.example$path?saved=1")
        require(reply.status == 303 && reply.location in ok) { "保存结果未确认，请保留修改并刷新资料" }
        val reloaded = request(path).also { if (it.status != 200) throw HubHttpException(it.status) }
        MemberProfiles.parse(reloaded.body)
    }

}
