/*
 * Reads a discussion by id and runs named actions with string fields, both suspending.
 */
package com.dorvaren.android.data

interface DiscussionGateway {
    suspend fun read(id: Long): DiscussionResult
    suspend fun action(action: String, fields: Map<String, String>): DiscussionResult
}
