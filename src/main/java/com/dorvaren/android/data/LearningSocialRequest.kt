/*
 * Reads social data for a URL, sending a null cursor as an empty string.
 */
package com.dorvaren.android.data

suspend fun LearningSocialClient.learningSocialRequest(
    url: String,
    cursor: String?,
    hub: HubClient,
): LearningSocial {
    val social = read(url, cursor.orEmpty())
    // A signed-out reply while the hub account is signed in clears the active session, then fails
    // as HTTP 401.
    if (!social.signedIn && hub.account.signedIn) {
        hub.clearActive()
        throw HubHttpException(401)
    }
    return social
}
