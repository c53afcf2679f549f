/*
 * Click action that stores its media item in the shared selected state and replaces any earlier
 * selection.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.data.BusinessMedia

internal class SelectMediaAction(
    private val media: BusinessMedia,
    private val selected: MutableState<BusinessMedia?>
) : () -> Unit {
    override fun invoke() {
        selected.value = media
    }
}
