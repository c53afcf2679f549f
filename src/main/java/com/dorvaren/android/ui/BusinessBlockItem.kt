/*
 * Acts as a lazy list item lambda: given a row index, it draws the body block at that position
 * through BusinessBlock.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.BodyBlock

internal class BusinessBlockItem(
    private val items: List<BodyBlock>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        BusinessBlock(items[index])
    }
}
