/*
 * Full-width button item that sets the caller-held respond flag to true when tapped. Because the
 * flag is a MutableState, composables that read it recompose after the tap.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RespondItem(
    private val respond: MutableState<Boolean>,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Button(
            onClick = { respond.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(if (zh) "核对供应商资格并回复采购需求" else "Check supplier eligibility and respond to request") }
    }
}
