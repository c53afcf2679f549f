/*
 * Wraps an injected HTTP exchange to read inquiry inbox pages and details and to post reply,
 * status or assign actions. Each exchange is bracketed by guard calls, so cancellation or loss of
 * ownership aborts the call before sending and discards its result afterwards. An action re-reads
 * the detail to validate input and get its csrf token, posts, then reads the record back. The
 * shared uncertain set outlives single calls.
 */
package com.dorvaren.android.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class InquiryMailboxClient(
    private val exchange: suspend (String, Map<String, String>?) -> HttpReply,
    private val owned: () -> Boolean,
    private val uncertain: MutableSet<String>,
) {
    /**
     * Throws CancellationException when the coroutine is cancelled, or IllegalStateException when
     * the owned predicate returns false.
     */
    private suspend fun guard() {
        coroutineContext.ensureActive()
        check(owned()) { "Inquiry owner changed" }
    }

    private suspend fun read(path: String): HttpReply {
        guard()
        val reply = exchange(path, null)
        guard()
        return reply
    }

    suspend fun inbox(page: Int, lang: String): InquiryInbox =
        InquiryMailbox.inbox(read(InquiryMailbox.path(page = page, lang = lang)), page)

    suspend fun detail(key: InquiryKey, lang: String): InquiryRecord =
        InquiryMailbox.detail(read(InquiryMailbox.path(key = key, lang = lang)), key).record

    suspend fun action(
        key: InquiryKey,
        lang: String,
        kind: String,
        value: String,
    ): InquiryRecord {
        // Guest keys and unknown kinds fail with IllegalArgumentException before any request is
        // made.
        require(!key.guest && kind in setOf("reply", "status", "assign"))
        val path = InquiryMailbox.path(key = key, lang = lang)
        // Preflight: a 401 passes through unchanged, other HTTP statuses become
        // InquiryPreflightFailed carrying the status, and any other failure becomes
        // InquiryPreflightFailed with no status.
        val envelope = try {
            InquiryMailbox.detail(read(path), key)
        } catch (error: CancellationException) {
            throw error
        } catch (error: HubHttpException) {
            if (error.status == 401) throw error
            throw InquiryPreflightFailed(error.status)
        } catch (_: Exception) {
            throw InquiryPreflightFailed()
        }
        val fields = when (kind) {
            "reply" -> {
                val body = value.trim()
                require(
                    envelope.record.canReply &&
                        body.codePointCount(0, body.length) in 1..4_000
                )
                mapOf("body" to body)
            }
            "status" -> {
                require(envelope.record.states.any { it.first == value })
                mapOf("status" to value)
            }
            else -> {
                require(envelope.record.assignees.any { it.first == value })
                mapOf("member" to value)
            }
        }
        // A status that already matches returns the preflight record without posting.
        if (kind == "status" && envelope.record.state == value) {
            return envelope.record
        }
        // A reply stays marked as uncertain until the server confirms it, so it is never sent twice.
        val replyUncertainKey = "inquiry-reply:${key.id}"
        if (kind == "reply" && replyUncertainKey in uncertain) {
            throw ManagementUnconfirmed()
        }
        guard()
        // The mark is set only after the guard passes, so a call aborted there leaves no mark.
        if (kind == "reply") uncertain += replyUncertainKey
        try {
            val response = exchange(
                path,
                fields + mapOf(
                    "action" to kind,
                    "csrf" to envelope.tokens.getValue(kind),
                ),
            )
            guard()
            // An unconfirmed 4xx is rethrown as HubHttpException. Anything else becomes
            // ManagementUnconfirmed. In both cases the reply mark stays set.
            if (!InquiryMailbox.receipt(response, key)) {
                if (response.status in 400..499) {
                    throw HubHttpException(response.status)
                }
                throw ManagementUnconfirmed()
            }
            if (kind == "reply") uncertain -= replyUncertainKey
        } catch (error: CancellationException) {
            throw error
        } catch (error: HubHttpException) {
            throw error
        } catch (_: Exception) {
            throw ManagementUnconfirmed()
        }
        // The post is confirmed here, so readback failures, including a status that differs from
        // the requested value, become InquiryReadbackFailed. A 401 still passes through.
        return try {
            val record = detail(key, lang)
            require(kind != "status" || record.state == value)
            record
        } catch (error: CancellationException) {
            throw error
        } catch (error: HubHttpException) {
            if (error.status == 401) throw error
            throw InquiryReadbackFailed(error.status)
        } catch (_: Exception) {
            throw InquiryReadbackFailed()
        }
    }
}
