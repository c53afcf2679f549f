/*
 * Fetches whether a post URL is saved for expectedOwner and stores the result in accountSaved by
 * URL. The result is dropped if the session or favoriteGeneration changed meanwhile.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPost
import java.util.concurrent.CancellationException

internal suspend fun CommunityModel.loadFavoriteAction(
    app: AppModel,
    post: CommunityPost,
    expectedOwner: Int,
    captured: String,
    generation: Int,
) {
    try {
        val saved = app.communitySaved(post.url, expectedOwner)
        if (captured != sessionScope || generation != favoriteGeneration) return
        accountSaved[post.url] = saved
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Errors check only the session, so a superseded load can still set notice.
        if (captured != sessionScope) return
        notice = message(error)
    }
}
