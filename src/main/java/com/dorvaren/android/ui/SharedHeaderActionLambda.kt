package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Runs the header's action content inside the FlowRow.
internal class SharedHeaderActionLambda(private val action: @Composable RowScope.() -> Unit) {
  @Composable
  public fun invoke(
    scope: FlowRowScope,
  ) {
    // Calling the action on the FlowRow scope works because FlowRowScope extends RowScope.
    scope.action()
  }
}

/** A screen's search field with its actions beside it; they wrap below it on a narrow screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SharedHeader(
  zh: Boolean,
  query: String,
  onQuery: (String) -> Unit,
  placeholder: String,
  tag: String,
  onSearch: () -> Unit,
  actions: @Composable RowScope.() -> Unit,
) {
  FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.Center) {
    Search(query, onQuery, placeholder, Modifier.weight(1f), tag, onSearch)
    SharedHeaderActionLambda(actions).invoke(this)
  }
}
