/*
 * Reads an article's social state and posts social actions through the injected exchange function.
 * read fetches the article envelope, then its feed counts; action fetches fresh state and a csrf
 * token, builds fields, then posts them. guard runs between requests so that cancellation or a
 * change of owner ends the flow. The uncertain set persists across calls and tracks comments whose
 * outcome is unknown.
 */
package com.dorvaren.android.data

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ArticleSocialClient(
    private val exchange: suspend (String, Map<String, String>?) -> HttpReply,
    private val owned: () -> Boolean,
    private val signedIn: () -> Boolean,
    private val uncertain: MutableSet<String> = mutableSetOf(),
) {
    /**
     * Throws if the coroutine is cancelled or owned() is false; check raises
     * IllegalStateException.
     */
    private suspend fun guard() {
        currentCoroutineContext().ensureActive()
        check(owned()) { "Article owner changed" }
    }

    private suspend fun fresh(url: String): ArticleEnvelope {
        guard()
        val reply = exchange(ArticleSocialContract.path(url), null)
        guard()
        return ArticleSocialContract.document(reply, url)
    }

    suspend fun read(url: String): ArticleSocial {
        val current = fresh(url).social
        // An unavailable state is returned as is, with no counts request.
        if (!current.available) return current
        val key = URLEncoder.encode(ArticleSocialContract.feedKey(current), "UTF-8")
        val counts = exchange("/feed-actions/?keys=$key", null)
        guard()
        return ArticleSocialContract.counts(counts, current)
    }

    suspend fun action(
        url: String,
        action: String,
        body: String = "",
        comment: Long = 0,
    ): ManagementReceipt {
        // Likes need no sign-in; every other action fails with 401 when signed out.
        if (action != "like") {
            if (!signedIn()) throw HubHttpException(401)
        }
        val before = fresh(url)
        val fields = ArticleSocialContract.fields(
            url,
            before.social,
            action,
            body,
            comment,
        )
        // A comment whose outcome is still unknown blocks posting another one for the same article.
        val uncertainKey = "article-comment:${ArticleSocialContract.canonical(url)}"
        if (action == "comment" && uncertainKey in uncertain) throw ManagementUnconfirmed()
        guard()
        // The key is added before posting, so a failed or unconfirmed post leaves it set; only a
        // 4xx reply or a confirmed receipt clears it.
        if (action == "comment") uncertain += uncertainKey
        return try {
            val reply = exchange("/interact/", fields + ("csrf" to before.csrf))
            guard()
            // A 4xx reply means the comment was not posted, so the key is cleared; 5xx replies go
            // on to the receipt check.
            if (reply.status in 400..499) {
                if (action == "comment") uncertain -= uncertainKey
                throw HubHttpException(reply.status)
            }
            if (!ArticleSocialContract.receipt(reply, url)) throw ManagementUnconfirmed()
            val confirmed = ManagementContracts.publication(reply)
            if (action == "comment") uncertain -= uncertainKey
            confirmed
        } catch (error: CancellationException) {
            throw error
        } catch (error: HubHttpException) {
            throw error
        } catch (error: Exception) {
            throw ManagementUnconfirmed()
        }
    }
}
