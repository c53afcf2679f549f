/*
 * Click handler that makes its captured media item the current value of the shared media state.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState
import com.dorvaren.android.data.CommunityMedia

internal class CommunityMediaSelect1(val item: CommunityMedia, val mediaState: MutableState<CommunityMedia>) : Function0<Unit> {
    override fun invoke() {
        mediaState.value = item
    }
}
