/*
 * Tracks one submission attempt per inquiry target, kept in insertion order, so a frozen payload
 * is reused only under the same session binding and guest flag. bind() creates or reuses an
 * attempt, freeze() then fixes its payload once, and newAfterConfirmed() drops an attempt only
 * after it has a receipt.
 */
package com.dorvaren.android.data

import java.io.IOException
import java.security.NoSuchAlgorithmException

class InquiryAttempts {
    class Attempt(
        val guest: Boolean,
        val key: String,
        val binding: String,
        var payload: String = "",
        var blocked: Boolean = false,
        var receipt: InquiryReceipt? = null,
    )
    private val entries = linkedMapOf<InquiryTarget, Attempt>()

    /**
     * Reuses the attempt only when guest flag and binding both match; a mismatch on an attempt
     * with a frozen payload marks it blocked, so later freeze() calls throw, while an empty one is
     * simply replaced.
     */
    internal fun bind(f: InquiryEnvelope, binding: String): Attempt {
        check(binding.isNotEmpty()) { "Inquiry session binding unavailable" }
        entries[f.state.target]?.let { existing ->
            when {
                existing.guest == f.state.guest && existing.binding == binding -> return existing
                existing.payload.isNotEmpty() -> {
                    existing.blocked = true
                    throw InquiryBindingChanged()
                }
                else -> entries.remove(f.state.target)
            }
        }
        /**
         * At 50 entries that all hold unconfirmed payloads, nothing can be evicted and bind fails
         * with IllegalStateException.
         */
        if (entries.size >= 50) {
            // Evict the oldest entry that has no pending payload or is already confirmed.
            val old = entries.entries.firstOrNull { it.value.payload.isEmpty() || it.value.receipt != null }
                ?: error("Resolve pending inquiry forms first")
            entries.remove(old.key)
        }
        return Attempt(f.state.guest, f.key, binding).also {
            entries[f.state.target] = it
        }
    }

    internal fun existing(t: InquiryTarget): Attempt? {
        return entries[t]
    }

    @Throws(InquiryBindingChanged::class, IOException::class, NoSuchAlgorithmException::class)
    internal fun freeze(a: Attempt, input: InquiryInput) {
        val s = InquiryContracts.payload(input)
        if (a.blocked) {
            throw InquiryBindingChanged()
        }
        if (a.payload.isNotEmpty() && a.payload != s) {
            error("Keep the original pending inquiry payload")
        }
        a.payload = s
    }

    fun clear() {
        entries.clear()
    }

    fun newAfterConfirmed(t: InquiryTarget) {
        check(entries[t]?.receipt != null) { "Check failed." }
        entries.remove(t)
    }
}
