/*
 * Follows or unfollows a post's author, then re-reads the post to reconcile local state. After
 * each suspending call, captured and generation are checked against sessionScope and
 * actionGeneration, so a superseded result changes nothing. If the member action fails, notice is
 * replaced with the error. If only the refresh fails, a hint is appended to the existing notice.
 * actionBusy is cleared only while this call is still current.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPost
import com.dorvaren.android.data.CommunityQuery
import java.net.URI
import java.util.concurrent.CancellationException

internal suspend fun CommunityModel.followAction(
    app: AppModel,
    post: CommunityPost,
    captured: String,
    generation: Int,
    route: String?,
) {
    try {
        // The action inverts the following flag of this post snapshot, so a stale snapshot sends
        // the opposite request.
        val action = if (post.author.following) "unfollow" else "follow"
        app.memberAction(action, mapOf("peer" to post.author.id.toString()))
        if (captured != sessionScope || generation != actionGeneration) return
        // The detail reloads only if the open entry is still the route this action started from.
        if (route != null && route == current?.key) loadDetail(reset = true)
        inform("关注状态已更新", "Follow status updated")
        try {
            // The first path segment of the post URL names its section.
            val section = URI(post.url).path.split('/')[1]
            val page = app.readCommunity(
                CommunityQuery(op = "post", language = section, id = post.id, posts = "all")
            )
            if (captured != sessionScope || generation != actionGeneration) return
            page.post?.let { reconcile(it) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failure.
            throw error
        } catch (error: Exception) {
            if (captured != sessionScope || generation != actionGeneration) return
            // The follow already succeeded, so its notice is kept and a refresh hint is added.
            notice = "${notice} · " + word("请刷新列表检查", "Refresh the list to check")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (captured != sessionScope || generation != actionGeneration) return
        notice = message(error)
    } finally {
        // A newer action owns actionBusy, so a stale call must not clear it.
        if (captured == sessionScope && generation == actionGeneration) {
            actionBusy = false
        }
    }
}
