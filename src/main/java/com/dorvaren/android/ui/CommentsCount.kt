/*
 * Renders a post's comment total as a 20 dp forum drawable followed by the count text. The
 * instance holds the language flag and the post, and each invocation emits the icon, then the
 * text.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dorvaren.android.R
import com.dorvaren.android.data.CommunityPost

internal class CommentsCount(
    private val zh: Boolean,
    private val post: CommunityPost,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            painter = painterResource(R.drawable.nav_forum),
            contentDescription = ct(zh, "评论", "Comments"),
            modifier = Modifier.size(20.dp),
        )
        // The count is shown unformatted, through toString.
        Text(post.comments.toString())
    }
}
