/*
 * Shows a radio list of four reader font scales. Tapping either the row or its button writes the
 * chosen scale to the shared float state and then saves it under the "font" preference key.
 */
package com.dorvaren.android.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReaderFontSizeOptions(
    private val zh: Boolean,
    private val preferences: SharedPreferences,
    private val fontState: MutableFloatState,
) {
    @Composable
    operator fun invoke() {
        // Scale factors paired with labels picked by the zh flag; for example, 1.15f shows as "大"
        // or "Large".
        val options = listOf(
            0.85f to if (zh) "小" else "Small",
            1f to if (zh) "标准" else "Standard",
            1.15f to if (zh) "大" else "Large",
            1.3f to if (zh) "特大" else "Extra large",
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            options.forEach { (value, label) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            setReaderFontSize(fontState, value)
                            // State is updated before apply(), which writes the preference
                            // asynchronously, so the selection shows without waiting for the disk
                            // write.
                            preferences.edit().putFloat("font", value).apply()
                        }
                        .heightIn(min = 48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection is an exact float comparison, so a stored scale other than these
                    // four leaves no button selected.
                    RadioButton(
                        selected = readerFontSize(fontState) == value,
                        onClick = {
                            setReaderFontSize(fontState, value)
                            preferences.edit().putFloat("font", value).apply()
                        },
                    )
                    Text(label)
                }
            }
        }
    }
}

/**
 * Reading floatValue during composition makes this list recompose when the scale changes.
 */
private fun readerFontSize(fontState: MutableFloatState) = fontState.floatValue

/**
 * Writing the state makes every composable that reads it recompose, including the radio selection
 * above.
 */
private fun setReaderFontSize(fontState: MutableFloatState, value: Float) {
    fontState.floatValue = value
}
