/*
 * Sets or clears an account favorite for a post URL and caches the server's answer in
 * accountSaved, with the same session and generation checks before every state write and before
 * clearing actionBusy.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPost
import com.dorvaren.android.data.HubHttpException
import java.util.concurrent.CancellationException

internal suspend fun CommunityModel.runFavorite(
    app: AppModel,
    post: CommunityPost,
    desired: Boolean,
    expectedOwner: Int,
    captured: String,
    generation: Int,
) {
    try {
        val saved = app.communityFavorite(post.url, desired, expectedOwner)
        if (captured != sessionScope || generation != actionGeneration) return
        // Caches the value the server returned, which may differ from desired.
        accountSaved[post.url] = saved
        inform(
            if (saved) "\u5df2\u6536\u85cf\u5230\u8d26\u53f7" else "\u5df2\u53d6\u6d88\u6536\u85cf",
            if (saved) "Saved to account" else "Removed from favorites",
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (captured == sessionScope && generation == actionGeneration) {
            // A 4xx status means the request was refused, so the cached entry stays; any other
            // failure leaves the outcome unknown, so the entry is dropped.
            if (error is HubHttpException && error.status in 400..499) {
                notice = message(error)
            } else {
                accountSaved.remove(post.url)
                inform(
                    "\u6536\u85cf\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u8d26\u53f7" +
                        "\u6536\u85cf\u68c0\u67e5",
                    "Favorite outcome unconfirmed. Refresh account favorites to check",
                )
            }
        }
    } finally {
        if (captured == sessionScope && generation == actionGeneration) actionBusy = false
    }
}
