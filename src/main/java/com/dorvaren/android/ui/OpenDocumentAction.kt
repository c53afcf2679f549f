/*
 * Opens a media URL in another app with an ACTION_VIEW intent and stores in state whether that
 * launch failed.
 */
package com.dorvaren.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.dorvaren.android.data.BusinessMedia

internal class OpenDocumentAction(
    private val scope: LazyItemScope,
    private val context: Context,
    private val media: BusinessMedia,
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Any exception from startActivity, such as no app to handle the URI, makes this true, and
        // a successful launch resets it to false.
        state.value = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(media.url))) }.isFailure
    }
}
