package com.dorvaren.android.data

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class OwnedDiscussionGateway(
    private val delegate: DiscussionGateway,
    private val expected: String,
    private val scope: () -> String,
) : DiscussionGateway {
    // Fails when the current account scope no longer matches the one this gateway was made for
    private suspend fun guard() {
        coroutineContext.ensureActive()
        // The check runs again after the delegate returns, so a result fetched under one account
        // is never handed back after a switch.
        check(scope() == expected) { "账号或请求已变化，请重新读取" }
    }

    override suspend fun read(id: Long): DiscussionResult {
        guard()
        // Cancellation or a scope change during the call throws instead of returning the result.
        return delegate.read(id).also { guard() }
    }

    override suspend fun action(
        name: String,
        fields: Map<String, String>,
    ): DiscussionResult {
        guard()
        return delegate.action(name, fields).also { guard() }
    }
}
