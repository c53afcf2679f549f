package com.dorvaren.android.data

/**
 * Shared base origin for portal requests in this package.
 */
const val ORIGIN = "https://portal.example"
