package com.dorvaren.android.data

/** The short update format of a discussion: 1 to 1000 characters of text, titled by its own first line. */
object ShortUpdate {
    /**
     * Length counts code points, so a character outside the BMP counts once; blank bodies are
     * refused.
     */
    fun valid(body: String): Boolean = body.isNotBlank() && body.codePointCount(0, body.length) <= 1000

    /** The first non-blank line, cut to the 250 characters a discussion title may hold. */
    fun title(body: String): String {
        // first throws when every line is blank; valid() rejects such bodies.
        val line = body.lineSequence().map { it.trim() }.first { it.isNotEmpty() }
        // Longer lines keep their first 249 code points, so a surrogate pair is never split.
        return if (line.length <= 250) line else line.substring(0, line.offsetByCodePoints(0, line.codePointCount(0, 249)))
    }
}
