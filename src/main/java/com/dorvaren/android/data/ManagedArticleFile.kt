/*
 * Sniffs the first 12 bytes of an article media source to classify it. It then wraps the checked
 * file with a MIME type that maps to an extension.
 */
package com.dorvaren.android.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ManagedArticleFile(val file: PendingDiscussionFile, val mime: String) {
  /**
   * Throws for any MIME type outside these five.
   */
  val extension get() = when (mime) {
    "image/png" -> "png"
    "image/jpeg" -> "jpg"
    "image/webp" -> "webp"
    "video/mp4" -> "mp4"
    "video/quicktime" -> "mov"
    else -> throw IllegalStateException("Unsupported article media")
  }

  override fun toString() = "ManagedArticleFile(private source)"

  companion object {
    suspend fun select(source: DiscussionSource): ManagedArticleFile {
      val header = ByteArray(12)
      source.open().use { input ->
        var offset = 0
        while (offset < header.size) {
          currentCoroutineContext().ensureActive()
          val count = input.read(header, offset, header.size - offset)
          // A source shorter than 12 bytes fails here, since read returns -1 at the end.
          require(count > 0)
          offset += count
        }
      }
      val isoVideo = String(header.copyOfRange(4, 8), Charsets.US_ASCII) == "ftyp"
      val verified = PendingDiscussionFile.select(source, isoVideo)
      // A qt brand after ftyp gives video/quicktime; otherwise the verified file's MIME is kept.
      val mime = if (isoVideo && String(header.copyOfRange(8, 12), Charsets.US_ASCII) == "qt  ")
        "video/quicktime" else verified.mime
      return ManagedArticleFile(verified, mime)
    }
  }
}
