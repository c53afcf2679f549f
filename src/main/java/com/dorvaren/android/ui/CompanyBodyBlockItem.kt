/*
 * Draws one lazy-list row for a body block through BusinessBlock.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.BodyBlock


class CompanyBodyBlockItem(
    private val items: List<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws for any element that is not a BodyBlock, null included.
        val block = items[index] as BodyBlock
        BusinessBlock(block)
    }
}
