/*
 * Exception signalling a management write whose outcome is unconfirmed.
 */
package com.dorvaren.android.data

class ManagementUnconfirmed : Exception("Management write outcome unconfirmed; check server state before resubmitting")
