/*
 * Reads a picked content URI into memory in 64 KiB chunks and checks for cancellation before each
 * read. It then validates the bytes through MemberUpload and, for images, confirms that the image
 * has a real size.
 */
package com.dorvaren.android

import android.app.Application
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import com.dorvaren.android.data.MemberUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.io.ByteArrayOutputStream

internal suspend fun selectMemberUpload(scope: CoroutineScope, uri: Uri, model: MemberWorkspaceModel, imagesOnly: Boolean): MemberUpload {
    require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "请选择系统文件" }
    val bytes = model.getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream(); val buffer = ByteArray(64 * 1024)
        // The 20 MiB cap is checked before each write, so a file of exactly 20 MiB passes and one
        // more byte throws.
        while (true) { scope.ensureActive(); val count = input.read(buffer); if (count < 0) break; require(output.size() + count <= 20 * 1024 * 1024); output.write(buffer, 0, count) }
        output.toByteArray()
    } ?: error("文件不可读，请重新选择")
    val file = MemberUpload.validate(bytes, imagesOnly)
    if (file.mime.startsWith("image/")) {
        // Decoding only the bounds reads the size without building the bitmap; a failed decode
        // leaves the width and height not positive.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        require(options.outWidth > 0 && options.outHeight > 0) { "图片尺寸无效，请重新选择" }
    }
    return file
}
