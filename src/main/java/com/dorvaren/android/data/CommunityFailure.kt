/*
 * Exception carrying the HTTP status and the server's error text.
 */
package com.dorvaren.android.data

class CommunityFailure(val status: Int, val serverMessage: String) : Exception(serverMessage)
