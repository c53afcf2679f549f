/*
 * Returns a bound reference to the hub's inquiryBinding, so each invocation reads it from the hub
 * anew instead of capturing a single value.
 */
package com.dorvaren.android.data

internal fun inquiryScopeBinding(hub: HubClient): () -> String = hub::inquiryBinding
