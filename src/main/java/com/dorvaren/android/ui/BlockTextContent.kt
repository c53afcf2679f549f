/*
 * Renders a learning block's text, styled as a title when its kind is "heading" and as article
 * body otherwise.
 */
package com.dorvaren.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.LearningBlock

internal class BlockTextContent(
    private val block: LearningBlock,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = block.text,
            style = if (block.kind == "heading") Tokens.title else Tokens.articleBody,
        )
    }
}
