/*
 * Heading for the comment list that switches between a replies title and a comments title and
 * appends the page's total count.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.CommunityRoute
import com.dorvaren.android.data.CommunityPage

internal class CommunityReaderCommentTitle(private val zh: Boolean, private val route: CommunityRoute, private val page: CommunityPage) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // A rootId above zero picks the replies wording: for example, rootId 7 with total 12 gives
        // "All replies 12" in English, while rootId 0 gives "Comments 12".
        Text(
            text = ct(
                zh,
                if (route.rootId > 0L) "全部回复 " else "评论 ",
                if (route.rootId > 0L) "All replies " else "Comments "
            ) + page.total,
            modifier = Modifier.padding(16.dp),
            style = Tokens.title
        )
    }
}
