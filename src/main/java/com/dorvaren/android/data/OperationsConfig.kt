/*
 * Holds one validated operations payload: time window, optional ad and release.
 */
package com.dorvaren.android.data

data class OperationsConfig(
    val serverTime: Long,
    val expires: Long,
    val ad: StartupAd?,
    val release: PublishedRelease?,
)
