/*
 * Draws one community post as a CommunityCard, for a lazy list that calls it with an item index.
 * The post at that index, together with the models and the clipboard, feeds the card's four
 * actions.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityPost

internal class CommunityFeedPostItem(
    private val items: List<CommunityPost>,
    private val zh: Boolean,
    private val model: CommunityModel,
    private val app: AppModel,
    private val clipboard: ClipboardManager,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]

        CommunityCard(
            post = post,
            zh = zh,
            onOpen = remember(model, post) { PostOpenAction(model, post) },
            onOpenApp = remember(model, app, post) { LikePostAction(model, app, post) },
            onCopy = remember(clipboard, model, post) { CopyPostAction(post, clipboard, model) },
            onMore = remember(model, app, post) { PostMoreAction(model, app, post) }
        )
    }
}
