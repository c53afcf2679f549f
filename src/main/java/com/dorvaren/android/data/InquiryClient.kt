/*
 * Loads an inquiry form and submits it at most once per bound attempt, re-checking cancellation
 * and account ownership around every network exchange. Both read and send load the form through
 * fresh and bind it to the current binding through attempts. send then normalizes the input and
 * returns an archived receipt when the stored payload matches. Otherwise it freezes the attempt
 * before posting. After the post, a changed binding blocks the attempt, and failures other than
 * cancellation, binding change or HTTP status become ManagementUnconfirmed.
 */
package com.dorvaren.android.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class InquiryClient(
    private val exchange: suspend (String, Map<String, String>?) -> HttpReply,
    private val owned: () -> Boolean,
    private val signedIn: () -> Boolean,
    private val binding: () -> String,
    private val attempts: InquiryAttempts,
) {
    /**
     * Called before and after each exchange, so a cancelled coroutine or an account switch stops
     * work before a reply is used.
     */
    private suspend fun guard() {
        coroutineContext.ensureActive()
        if (!owned()) error("Inquiry account changed")
    }

    private suspend fun fresh(target: InquiryTarget): InquiryEnvelope {
        guard()
        val reply = exchange(target.path, null)
        guard()
        val form = InquiryContracts.form(reply, target)
        // The form's guest flag must disagree with the local sign-in state, otherwise the session is stale.
        if (form.state.guest == signedIn()) throw HubHttpException(401)
        return form
    }

    suspend fun read(target: InquiryTarget): InquiryFormState {
        val form = fresh(target)
        val active = attempts.bind(form, binding())
        return form.state.copy(
            locked = active.payload.isNotEmpty(),
            blocked = active.blocked,
            sent = active.receipt != null,
            receipt = active.receipt?.id ?: 0L,
        )
    }

    suspend fun send(target: InquiryTarget, input: InquiryInput): InquiryReceipt {
        // Failures while loading the form become InquiryPreflightFailed, except a 401 or a
        // cancellation, which propagate unchanged.
        val form = try { fresh(target) } catch (error: CancellationException) { throw error } catch (error: HubHttpException) {
            if (error.status == 401) throw error else throw InquiryPreflightFailed(error.status)
        } catch (_: Exception) { throw InquiryPreflightFailed() }
        val active = attempts.bind(form, binding())
        val data = InquiryContracts.normalized(input, form.state.guest, form.state.allowsKh)
        // An archived receipt is returned only when the normalized input yields the same payload;
        // a different payload fails the check.
        active.receipt?.let { archived -> check(active.payload == InquiryContracts.payload(data)) { "Check failed." }; return archived }
        val fields = InquiryContracts.fields(form, active.key, data)
        guard()
        // Runs before the post is made, so the freeze has already happened if the exchange throws.
        attempts.freeze(active, data)
        try {
            val reply = exchange(form.postPath, fields)
            guard()
            if (active.binding != binding()) {
                active.blocked = true
                throw InquiryBindingChanged()
            }
            val receipt = InquiryContracts.receipt(reply, active.guest)
                ?: if (reply.status in 400..499) throw HubHttpException(reply.status) else throw ManagementUnconfirmed()
            active.receipt = receipt
            return receipt
        } catch (error: CancellationException) {
            throw error
        } catch (error: InquiryBindingChanged) {
            throw error
        } catch (error: HubHttpException) {
            throw error
        } catch (_: Exception) {
            // Once the request may have gone out, any other failure leaves the outcome unknown.
            throw ManagementUnconfirmed()
        }
    }
}
