/*
 * Draws the full-width send button of the inquiry dialog, with its label taken from
 * InquiryDialogRetryLabel. Whether it is enabled depends on the model's busy flag, the state's
 * blocked flag and whether InquiryContracts.normalized accepts the current input. A click only
 * stores "send" in the shared confirmDelegate state.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.InquiryComposeModel
import com.dorvaren.android.InquiryComposeState
import com.dorvaren.android.data.InquiryContracts
import com.dorvaren.android.data.InquiryFormState

internal class InquiryDialogSendButton(
  private val model: InquiryComposeModel,
  private val state: InquiryComposeState,
  private val confirmDelegate: MutableState<String>,
  private val form: InquiryFormState,
  private val zh: Boolean,
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope,
    ) {
      // Sending needs an idle, unblocked dialog and input that passes validation
      val enabled = !(model.busy || state.blocked) &&
        runCatching { InquiryContracts.normalized(state.input, form.guest, form.allowsKh) }.isSuccess
      // The enabled check above treats any exception from normalized as invalid input and discards
      // the normalized result, so with model.busy true the button stays disabled whatever the
      // input.
      Button(
        onClick = {
          confirmDelegate.value = "send"
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        content = {
          InquiryDialogRetryLabel(zh, state)(this)
        },
      )
    }
}
