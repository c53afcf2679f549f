/*
 * Sends a reply message for an item id and language through respond.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.respondRequest(
    id: Long,
    lang: String,
    message: String,
): ManagementReceipt = respond(id, lang, message)
