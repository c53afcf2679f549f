/*
 * Renders a post's like total as a 20 dp outlined thumbs-up icon followed by the count text,
 * emitting the icon and then the text on each invocation.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.data.CommunityPost

internal class LikesCount(
    private val zh: Boolean,
    private val post: CommunityPost,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Liked posts get Tokens.button and all others get Tokens.muted, so the icon's colour
        // alone marks post.liked.
        val tint = if (post.liked) Tokens.button else Tokens.muted
        Icon(
            imageVector = Icons.Outlined.ThumbUp,
            contentDescription = ct(zh, "点赞", "Like"),
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
        Text(post.likes.toString())
    }
}
