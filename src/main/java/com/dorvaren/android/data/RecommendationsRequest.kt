/*
 * Fetches recommendation preferences by delegating to the client's read call.
 */
package com.dorvaren.android.data

suspend fun RecommendationClient.recommendationsRequest(): RecommendationPrefs =
    read()
