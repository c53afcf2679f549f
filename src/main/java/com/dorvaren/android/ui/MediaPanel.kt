/*
 * Shows one BusinessMedia in a dialog: the "image" kind is drawn inline through Coil, and any
 * other kind becomes a button that asks the system to play the URL as video. Dismissing the dialog
 * and pressing the close button both call close, so the caller decides whether the panel stays
 * shown.
 */
package com.dorvaren.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.dorvaren.android.data.BusinessMedia

/**
 * Shows one image large, or hands a video to the system player; close dismisses the panel.
 */
@Composable
fun MediaPanel(media: BusinessMedia, zh: Boolean, close: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = close) {
        Surface(Modifier.testTag("media_panel")) {
            Column(Modifier.padding(12.dp)) {
                if (media.title.isNotEmpty()) Text(media.title, style = Tokens.title)
                // Only the exact kind "image" is drawn; every other kind, an empty one included,
                // gets the video button. The image height stays between 120 and 560 dp.
                if (media.kind == "image") AsyncImage(media.url, media.title, Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 560.dp))
                else TextButton({
                    // If no installed activity handles the intent, startActivity throws;
                    // runCatching swallows that, so the panel stays open instead of crashing.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(media.url), "video/*")) }
                }, Modifier.heightIn(min = 48.dp)) { Text(if (zh) "播放视频" else "Play video") }
                TextButton(close, Modifier.heightIn(min = 48.dp).testTag("media_close")) { Text(if (zh) "关闭" else "Close") }
            }
        }
    }
}
