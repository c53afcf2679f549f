/*
 * Binds a post and two models into a no-argument callable that calls act with "like" and an empty
 * map each time.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityPost

internal class LikePostAction(
    private val model: CommunityModel,
    private val app: AppModel,
    private val post: CommunityPost
) : () -> Unit {
    override fun invoke() {
        model.act(app, "like", emptyMap(), post)
    }
}
