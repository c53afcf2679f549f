package com.dorvaren.android.data

/** A file picked for upload: its bytes, with the mime type and file name that [validate] derived from them. */
class MemberUpload(val data: ByteArray, val mime: String, val name: String) {
    companion object {
        /**
         * Recognises JPEG, PNG and WebP images (up to 20 MiB) and, unless [imagesOnly], PDF documents
         * (up to 10 MiB) by their leading bytes; anything else is refused.
         */
        fun validate(bytes: ByteArray, imagesOnly: Boolean): MemberUpload {
            // A file shorter than offset plus prefix never matches, so short files fall through to
            // the refusal.
            fun starts(vararg prefix: Int, at: Int = 0) =
                bytes.size >= at + prefix.size && prefix.indices.all { bytes[at + it] == prefix[it].toByte() }
            val (mime, extension) = when {
                starts(0xFF, 0xD8, 0xFF) -> "image/jpeg" to "jpg"
                starts(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png" to "png"
                // WebP needs both the container prefix at offset 0 and the format tag at offset 8.
                starts(0x52, 0x49, 0x46, 0x46) && starts(0x57, 0x45, 0x42, 0x50, at = 8) -> "image/webp" to "webp"
                // The PDF check runs last and only when documents are allowed.
                !imagesOnly && starts(0x25, 0x50, 0x44, 0x46, 0x2D) -> "application/pdf" to "pdf"
                else -> throw IllegalArgumentException(if (imagesOnly) "请选择 JPEG、PNG 或 WEBP 图片" else "请选择图片或 PDF 文件")
            }
            // For example, 10 MiB is 10,485,760 bytes and 20 MiB is 20,971,520 bytes.
            val limit = if (extension == "pdf") 10 * 1024 * 1024 else 20 * 1024 * 1024
            require(bytes.size <= limit) { "文件过大，请重新选择" }
            // The name comes from the detected type, never from the picked file.
            return MemberUpload(bytes, mime, "upload.$extension")
        }
    }
}
