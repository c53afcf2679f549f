/*
 * Forwards url, action, body and comment unchanged, in order, to action.
 */
package com.dorvaren.android.data

suspend fun ArticleSocialClient.articleActionRequest(url: String, action: String, body: String, comment: Long): ManagementReceipt = action(
    url,
    action,
    body,
    comment
)
