/*
 * Collects (first visible index, visible count) pairs and turns each one into items to warm
 * through the model.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.LearningModel
import com.dorvaren.android.data.ViewportPreload
import kotlinx.coroutines.flow.FlowCollector

internal class ViewportPreloadCollector<T>(private val model: LearningModel) : FlowCollector<Pair<Int, Int>> {
    // Warms the items around the visible window of the list.
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisible, visibleCount) = value
        // ViewportPreload.indices picks positions from the current page size, and each position is
        // then looked up in that same page's items.
        model.warm(ViewportPreload.indices(model.page.items.size, firstVisible, visibleCount).map { index -> model.page.items[index] })
    }
}
