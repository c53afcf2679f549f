/*
 * Click handler that writes its captured media item into the shared media state, selecting it.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState
import com.dorvaren.android.data.CommunityMedia

internal class CommunityMediaSelect2(val item: CommunityMedia, val mediaState: MutableState<CommunityMedia>) : Function0<Unit> {
    override fun invoke() {
        mediaState.value = item
    }
}
