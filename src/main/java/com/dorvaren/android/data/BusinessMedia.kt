/*
 * Holds one media entry's kind, title and url as immutable values.
 */
package com.dorvaren.android.data

data class BusinessMedia(val kind: String, val title: String, val url: String) {
}
