/*
 * Forwards id and language unchanged to the client's canRespond check.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.canRespondRequest(id: Long, lang: String): Boolean = canRespond(id, lang)
