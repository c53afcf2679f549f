/*
 * Renders the main consent checkbox of the inquiry dialog with a caption beside it. The checkbox
 * reads its value from the state snapshot passed in. Each toggle goes to the model as a full copy
 * of the input with only consent changed, so the tick shown follows the model's next state rather
 * than any local variable. The caption depends on the zh flag and on whether the form is a guest
 * form.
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
import com.dorvaren.android.data.InquiryFormState

internal class InquiryDialogConsentRow(
  private val state: InquiryComposeState,
  private val model: InquiryComposeModel,
  private val editable: Boolean,
  private val zh: Boolean,
  private val form: InquiryFormState,
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope,
    ) {
      Row(
        verticalAlignment = Alignment.Top,
      ) {
        // When editable is false the box is disabled but still shows the current consent value.
        Checkbox(
          checked = state.input.consent,
          onCheckedChange = { checked -> model.input(state.input.copy(consent = checked)) },
          enabled = editable,
        )
        // Guests share their details by email, signed-in users share their account contact
        val t = itext(
          zh,
          if (form.guest) "\u540c\u610f\u5c06\u4fe1\u606f\u4ea4\u7ed9\u672c\u4f01\u4e1a\u3001\u63a5\u6536 AI \u521d\u6b65\u56de\u590d\u5e76\u63a5\u53d7\u90ae\u7bb1\u8054\u7cfb" else "\u540c\u610f\u5c06\u8be2\u76d8\u53ca\u8d26\u53f7\u8054\u7cfb\u65b9\u5f0f\u63d0\u4f9b\u7ed9\u672c\u4f01\u4e1a",
          if (form.guest) "Share this information with the company, receive a preliminary AI reply and be contacted by email" else "Share the inquiry and my account contact details with this company",
        )
        val bodyStyle = Tokens.body
        Text(
          text = t,
          style = bodyStyle,
          modifier = Modifier.weight(1f).padding(top = 12.dp),
        )
      }
    }
}
