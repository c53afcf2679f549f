/*
 * Composables for images and videos behind signed private URLs. Images arrive as bytes from
 * PrivateImageClient and are decoded here; videos are downloaded to a cache file by
 * PrivateVideoPreviewLoader and played in a platform VideoView. Each load runs in produceState
 * keyed by the URL, so it restarts when the URL changes. Cancellation is rethrown so leaving
 * composition stops the work, and any other failure becomes null, which keeps the text fallback on
 * screen.
 */
package com.dorvaren.android.ui

import android.graphics.BitmapFactory
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.dorvaren.android.data.DiscussionAttachment
import com.dorvaren.android.data.PrivateImageClient
import java.io.File
import java.util.concurrent.CancellationException

/** A signed private image, fetched through PrivateImageClient; its description stands in until it loads. */
@Composable
internal fun PrivateImage(url: String, contentDescription: String, modifier: Modifier = Modifier) {
    // The state starts as null, so the description shows first, and a new url restarts the load
    // from null.
    val image by produceState<ImageBitmap?>(null, url) {
        value = try {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the text
            // fallback just as a failed request does.
            PrivateImageClient().image(url).let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
    }
    image?.let { Image(it, contentDescription, modifier) } ?: Text(contentDescription, modifier, style = Tokens.metadata)
}

/** A member's signed private avatar, filling the clipped frame it is drawn in. */
@Composable
internal fun PrivateAvatar(url: String) = PrivateImage(url, "", Modifier.fillMaxSize())

/** Full preview of one uploaded attachment: the image, or the video once PrivateVideoPreviewLoader has it. */
@Composable
internal fun PrivateMediaPanel(item: DiscussionAttachment, zh: Boolean, close: () -> Unit) {
    val context = LocalContext.current
    Dialog(close) {
        Surface(shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(12.dp).testTag("private_media_panel"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only a MIME type starting with "image/" is drawn as an image; every other type,
                // an empty one included, takes the video path.
                if (item.mime.startsWith("image/")) PrivateImage(item.url, if (zh) "附件预览" else "Attachment preview", Modifier.fillMaxWidth())
                else {
                    val video by produceState<File?>(null, item.url) {
                        // A new loader is made for each load and writes into a private-preview
                        // folder under the app's cache directory.
                        value = try { PrivateVideoPreviewLoader(File(context.cacheDir, "private-preview")).download(item.url) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
                    }
                    // The factory runs only when the view is first created, so the path is set and
                    // playback starts at that moment.
                    video?.let { file -> AndroidView({ VideoView(it).apply { setVideoPath(file.path); start() } }, Modifier.fillMaxWidth().heightIn(min = 200.dp)) }
                        ?: Text(if (zh) "视频读取中或暂不可用" else "Video loading or unavailable", style = Tokens.hint)
                }
                TextButton(close, Modifier.heightIn(min = 48.dp)) { Text(if (zh) "关闭" else "Close") }
            }
        }
    }
}
