/*
 * Bundles a string key, zh and en strings and an integer icon.
 */
package com.dorvaren.android.ui

internal data class WorkbenchEntry(val key: String, val zh: String, val en: String, val icon: Int)
