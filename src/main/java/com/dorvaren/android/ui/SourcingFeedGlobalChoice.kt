/*
 * Draws one fixed row that is not tied to any list index. Tapping it calls model.country with a
 * constant argument instead of a list entry, then sets countryPanel to false.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.SourcingModel

internal class SourcingFeedGlobalChoice(
    private val zh: Boolean,
    private val model: SourcingModel,
    private val countryPanel: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The click lambda is remembered with only model as its key, so it is rebuilt just when
        // model changes.
        BusinessChoice(
            label = word(zh, "全球", "Global"),
            testTag = "sourcing_country_global",
            onClick = remember(model) {
                {
                    model.country("")
                    countryPanel.value = false
                }
            },
        )
    }
}
