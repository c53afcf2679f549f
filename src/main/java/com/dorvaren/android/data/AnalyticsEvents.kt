package com.dorvaren.android.data

/** Forwards events to the installed sink; failures in the sink are swallowed. */
object AnalyticsEvents {
    var sink: ((String, Map<String, Any>) -> Unit)? = null
    fun record(name: String, properties: Map<String, Any> = emptyMap()) {
        // Calls before a sink is installed are dropped.
        runCatching { sink?.invoke(name, properties) }
    }
}
