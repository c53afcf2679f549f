package com.dorvaren.android.data

/**
 * The owner is checked both before and after the like request, so a sign-out during the call still
 * fails with 401.
 */
internal suspend fun FeedLikesClient.feedLike(key: String, owner: Int, hub: HubClient): FeedLike {
    verifyOwner(owner, hub)
    val value = like(key)
    verifyOwner(owner, hub)
    return value
}

// Checks that the expected owner is still signed in; otherwise clears the active session and fails with 401.
private suspend fun verifyOwner(owner: Int, client: HubClient) {
    // An owner of zero or below skips the check, so no status request is made.
    if (owner <= 0) return
    val status = client.status()
    if (status.signedIn && status.id == owner) return
    client.clearActive()
    throw HubHttpException(401)
}
