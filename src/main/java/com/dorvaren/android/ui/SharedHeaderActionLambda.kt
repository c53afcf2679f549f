package com.dorvaren.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Runs the header's action content inside the FlowRow.
private class SharedHeaderActionLambda(private val action: @Composable RowScope.() -> Unit) {
  @Composable
  public fun invoke(
    scope: FlowRowScope,
  ) {
    // Calling the action on the FlowRow scope works because FlowRowScope extends RowScope.
    scope.action()
  }
}
