/*
 * Recommendation settings: enabled flag, interests, version, and labels that default to empty.
 */
package com.dorvaren.android.data

data class RecommendationPrefs(val enabled: Boolean, val interests: Set<String>, val version: Long, val labels: Map<String, Pair<String, String>> = emptyMap())
