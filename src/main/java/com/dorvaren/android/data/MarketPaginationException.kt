/*
 * An IllegalArgumentException whose fixed message asks for a refresh after pagination changed.
 */
package com.dorvaren.android.data

class MarketPaginationException : IllegalArgumentException("Market pagination changed; refresh required")
