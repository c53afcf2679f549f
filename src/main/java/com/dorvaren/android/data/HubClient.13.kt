package com.dorvaren.android.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HubClient {
    private val authLock = Mutex()
    @Volatile private var account: Account = Account(signedIn = false, id = 0, name = "", email = "", role = "")

    suspend fun publishSubmission(
        draft: SubmissionDraft,
        language: String,
        owner: Int
    ): String {
        return authLock.withLock {
            check(account.signedIn && account.id == owner)
            val path = MemberEditors.submissionPath(draft.kind)
            val page = request(path)
            if (page.status != 200) throw HubHttpException(page.status)
            val latest = MemberEditors.submission(page.body, draft.kind)
            // Optimistic concurrency: the draft must be based on the server's current version,
            // otherwise the user has to reload before publishing.
            require(latest.expectedUpdated == draft.expectedUpdated) { "内容已更新，请重新读取" }
            val envelope = memberEnvelope(MemberQuery("summary", language))
            val body = MemberEditors.values(draft.fields, latest.fields) + mapOf(
                "csrf" to envelope.csrf,
                "expected_updated" to latest.expectedUpdated
            )
            val publish = request(path, body)
            val uuid = MemberEditors.submissionReceipt(publish)
            // An empty receipt means the publish outcome is unknown, so the message warns against
            // resubmitting and risking a duplicate.
            check(uuid.isNotEmpty()) { "提交结果未确认，请刷新检查发布状态，勿重复提交" }
            uuid
        }
    }

    /**
     * The default owner is read before the lock is taken.
     */
    suspend fun ownProfile(owner: Int = account.id): MemberProfile {
        return authLock.withLock {
            check(
                account.signedIn && account.id > 0 && account.id == owner
            ) { "请先登录" }
            val path = MemberProfiles.path(owner)
            val response = request(path)
            // A redirect drops the local session and is reported as unauthorized.
            if (response.status in setOf(302, 303)) {
                clearActive()
                throw HubHttpException(401)
            }
            if (response.status != 200) throw HubHttpException(response.status)
            // The session is checked again after the network round trip, so a profile is never
            // returned for an account that changed meanwhile.
            check(account.signedIn && account.id == owner)
            MemberProfiles.parse(response.body)
        }
    }

    suspend fun community(query: CommunityQuery): CommunityPage = authLock.withLock {
        val url = query.url()
        val path = "${url.encodedPath()}?${url.encodedQuery()}"
        val response = request(path)
        CommunityContracts.parse(response.body, response.status, query)
    }

    suspend fun communityAction(
        query: CommunityQuery,
        action: String,
        fields: Map<String, String>,
        expectedAccountId: Int
    ): CommunityReceipt {
        return authLock.withLock {
            check(
                account.signedIn && account.id == expectedAccountId && expectedAccountId > 0
            )
            CommunityActions.send(
                query,
                action,
                fields,
                { account.signedIn && account.id == expectedAccountId },
                { path, body -> request(path, body) }
            )
        }
    }

}
