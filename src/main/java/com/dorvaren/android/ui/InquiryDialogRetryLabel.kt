/*
 * Supplies the send button's text, switching on state.frozen between a retry wording and a plain
 * send wording, each passed to itext with the zh flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.InquiryComposeState

internal class InquiryDialogRetryLabel(
  private val zh: Boolean,
  private val state: InquiryComposeState,
) {
    @Composable
    operator fun invoke(
      buttonScope: RowScope,
    ) {
      // A frozen inquiry is resent unchanged
      Text(
        text = itext(
          zh,
          if (state.frozen) "\u91cd\u8bd5\u540c\u4e00\u8be2\u76d8" else "\u63d0\u4ea4\u8be2\u76d8",
          if (state.frozen) "Retry the same inquiry" else "Send inquiry",
        ),
      )
    }
}
