/*
 * An internal exception whose message is fixed and cannot be changed.
 */
package com.dorvaren.android.data

internal class CommunityUnconfirmed : Exception("Community submission outcome is unconfirmed")
