/*
 * Submits one community action for a post and reports its outcome through notice, actionSuccess
 * and the uncertain and confirmed fingerprint sets. Each state write first checks that
 * sessionScope and actionGeneration still equal the captured values, so a result that arrives
 * after a session change or a newer action is dropped. After success it reloads the matching open
 * detail and re-reads the post to reconcile it.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPost
import com.dorvaren.android.data.CommunityQuery
import com.dorvaren.android.data.CommunityUnconfirmed
import java.net.URI
import java.util.concurrent.CancellationException

internal suspend fun CommunityModel.runAct(
    route: CommunityRoute?,
    target: CommunityPost,
    app: AppModel,
    action: String,
    values: Map<String, String>,
    expectedOwner: Int,
    captured: String,
    generation: Int,
    fingerprint: String,
    key: String?,
) {
    try {
        // Without a route, the content language is the first path segment of the post URL.
        val language = route?.contentLanguage ?: URI(target.url).path.split("/")[1]
        val query = CommunityQuery(op = "post", language = language, id = target.id, posts = "all")
        val receipt = app.communityAction(query, action, values, expectedOwner)
        // The remote call has already happened here; a stale result skips every update, including
        // the uncertain and confirmed sets.
        if (captured != sessionScope || generation != actionGeneration) return
        uncertain.remove(fingerprint)
        // Only comment and report fingerprints are recorded as confirmed; other actions are just
        // removed from the uncertain set.
        if (action in setOf("comment", "report")) confirmed.add(fingerprint)
        actionSuccess += 1
        notice = when (receipt.publication) {
            "published" -> word("\u8bc4\u8bba\u5df2\u53d1\u5e03", "Comment published")
            "rejected" -> word("\u672a\u901a\u8fc7\u5ba1\u6838", "Not approved")
            "pending" -> word("\u5df2\u63d0\u4ea4\uff0c\u5f85\u5ba1\u6838", "Submitted for review")
            else -> if (action == "report") {
                word("\u4e3e\u62a5\u5df2\u63d0\u4ea4\u5ba1\u6838", "Report submitted for review")
            } else {
                word("\u64cd\u4f5c\u5df2\u786e\u8ba4", "Action confirmed")
            }
        }
        if (key != null && current?.key == key) loadDetail(true)
        // Rethrows cancellation but turns any other refresh error into a suffix on the success
        // notice, so a completed action is not reported as failed.
        try {
            val fresh = app.readCommunity(query)
            if (captured == sessionScope && generation == actionGeneration) {
                fresh.post?.let(::reconcile)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (captured == sessionScope && generation == actionGeneration) {
                notice = "$notice \u00b7 " + word(
                    "\u5217\u8868\u72b6\u6001\u5237\u65b0\u5931\u8d25\uff0c\u8bf7\u624b\u52a8\u5237\u65b0",
                    "List status refresh failed; refresh manually",
                )
            }
        }
    } catch (error: CancellationException) {
        // The request may have reached the server, so the fingerprint is left in uncertain and the
        // notice warns against resubmitting.
        if (captured == sessionScope && generation == actionGeneration) {
            notice = word(
                "\u63d0\u4ea4\u5df2\u4e2d\u65ad\uff0c\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u52ff\u91cd\u590d\u63d0\u4ea4",
                "Submission interrupted; outcome unconfirmed. Do not resubmit",
            )
        }
        throw error
    } catch (error: Exception) {
        if (captured == sessionScope && generation == actionGeneration) {
            // A CommunityUnconfirmed error keeps the fingerprint marked uncertain; any other error
            // removes it.
            if (error !is CommunityUnconfirmed) uncertain.remove(fingerprint)
            notice = if (error is CommunityUnconfirmed) {
                word(
                    "\u63d0\u4ea4\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u68c0\u67e5\u5185\u5bb9" +
                        "\u53ca\u5ba1\u6838\u72b6\u6001\uff0c\u52ff\u91cd\u590d\u63d0\u4ea4",
                    "Submission outcome unconfirmed. Check content and moderation; do not resubmit",
                )
            } else {
                message(error)
            }
        }
    } finally {
        // Only an action whose session and generation are still current clears the busy flag, so a
        // newer action keeps it set.
        if (captured == sessionScope && generation == actionGeneration) actionBusy = false
    }
}
