/*
 * Click handler that asks the community model to run the "commentLike" action for one comment,
 * sending that comment's id as a string.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityComment

internal class CommunityCommentLike(private val model: CommunityModel, private val app: AppModel, private val comment: CommunityComment) : Function0<Unit> {
    override fun invoke() {
        model.act(app, "commentLike", mapOf("comment" to "${comment.id}"))
    }
}
