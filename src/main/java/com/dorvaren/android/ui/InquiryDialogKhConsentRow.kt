/*
 * Renders the optional checkbox for khConsent on the inquiry input, with a caption in the hint
 * style. Toggling it sends the model a copy of state.input with only khConsent replaced. The
 * caption passes itext the zh flag and two fixed strings.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.InquiryComposeModel
import com.dorvaren.android.InquiryComposeState

internal class InquiryDialogKhConsentRow(
  private val state: InquiryComposeState,
  private val model: InquiryComposeModel,
  private val editable: Boolean,
  private val zh: Boolean,
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope,
    ) {
      Row(
        verticalAlignment = Alignment.Top,
      ) {
        Checkbox(
          checked = state.input.khConsent,
          onCheckedChange = { checked -> model.input(state.input.copy(khConsent = checked)) },
          enabled = editable,
        )
        val t = itext(
          zh,
          "\u53e6\u884c\u6388\u6743\u793a\u4f8b\u670d\u52a1\u56e2\u961f\u5904\u7406\u672c\u6b21\u8be2\u76d8\uff08\u53ef\u9009\uff09",
          "Also authorize the EXAMPLE service team for this inquiry (optional)",
        )
        val hintStyle = Tokens.hint
        // weight(1f) gives the caption the width left over after the checkbox, and the 12dp top
        // padding lowers it because the row aligns both children to the top.
        Text(
          text = t,
          style = hintStyle,
          modifier = Modifier.weight(1f).padding(top = 12.dp),
        )
      }
    }
}
