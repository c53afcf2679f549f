/*
 * Pairs a title with a URL, and key falls back to that URL when omitted.
 */
package com.dorvaren.android.data

data class CompanyLink(val title: String, val url: String, val key: String = url)
