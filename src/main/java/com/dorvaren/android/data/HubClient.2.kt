package com.dorvaren.android.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HubClient {
    private val authLock = Mutex()
    private val managementUnconfirmed = mutableSetOf<String>()
    private var revision = 0

    @Volatile
    private var account = Account()

    suspend fun inquiryAction(key: InquiryKey, lang: String, action: String, value: String?, owner: Int): InquiryRecord? =
        inquiryScope(owner, inquiryActionBlock(key, lang, action, value))

    private suspend fun <T> recommendationScope(i: Int, block: suspend (RecommendationClient) -> T): T {
        authLock.withLock {
            check(i > 0 && account.signedIn && account.id == i)
            verifyRecommendation(this, i)
            // Snapshot of revision; the client's validity check fails once revision changes or the
            // account no longer matches i.
            val rev = revision
            val client = RecommendationClient(
                { path, query ->
                    if (query != null) verifyRecommendation(this, i)
                    // Query requests are checked with the server before and after, so a result
                    // fetched while the account changed ends in a 401 rather than being returned.
                    request(path, query).also { if (query != null) verifyRecommendation(this, i) }
                },
                { account.signedIn && account.id == i && revision == rev },
            )
            // The block runs with authLock held. Mutex is not reentrant, so the block must not
            // enter another scope of this client.
            return block(client)
        }
    }

    // Confirms with the server that account i is still the signed-in one; otherwise signs out and fails with 401.
    private suspend fun verifyRecommendation(client1: HubClient, i: Int) {
        // This local shadows the field and holds the server's answer, not the cached account.
        val account = client1.status()
        if (account.signedIn && account.id == i) return
        client1.clearActive()
        throw HubHttpException(401)
    }

    suspend fun recommendations(owner: Int): RecommendationPrefs? =
        recommendationScope(owner, recommendationsBlock())

    suspend fun saveRecommendations(prefs: RecommendationPrefs, clear: Boolean, owner: Int): RecommendationPrefs? =
        recommendationScope(owner, saveRecommendationsBlock(prefs, clear, this))

    suspend fun recordRead(item: FeedItem, owner: Int): Boolean? =
        recommendationScope(owner, recordReadBlock(item, this))

    private suspend fun <T> management(i: Int, block: suspend (ManagementClient) -> T): T {
        authLock.withLock {
            // No server check is made here; only the cached account and revision guard the client.
            check(account.signedIn && account.id == i && i > 0)
            val rev = revision
            val client = ManagementClient(
                { path, query, body -> request(path, query, body) },
                { account.signedIn && account.id == i && revision == rev },
                managementUnconfirmed,
            )
            return block(client)
        }
    }

    private suspend fun <T> articleScope(i: Int, block: suspend (ArticleSocialClient) -> T): T {
        authLock.withLock {
            // Only the id is checked here; signed-in state goes to the client as a separate check.
            check(account.id == i)
            val rev = revision
            verifyArticle(i, this)
            val client = ArticleSocialClient(
                { path, query ->
                    if (query != null) verifyArticle(i, this)
                    request(path, query).also { if (query != null) verifyArticle(i, this) }
                },
                { account.id == i && revision == rev },
                { account.signedIn },
                managementUnconfirmed,
            )
            return block(client)
        }
    }

}
