/*
 * Binds a post, a clipboard and a model into a no-argument callable that passes all three to copy
 * each time it is invoked.
 */
package com.dorvaren.android.ui

import androidx.compose.ui.platform.ClipboardManager

import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityPost

internal class CopyPostAction(
    private val post: CommunityPost,
    private val clipboard: ClipboardManager,
    private val model: CommunityModel
) : () -> Unit {
    override fun invoke() {
        copy(clipboard, model, post)
    }
}
