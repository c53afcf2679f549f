package com.dorvaren.android.data

/** A [SecretStore] held in memory, for the client tests that run without a device's [SessionVault]. */
class MemoryVault : SecretStore {
    /**
     * Values live only as long as this instance; nothing is written to disk.
     */
    val values = mutableMapOf<String, String>()
    override fun read(name: String) = values[name]
    override fun save(name: String, value: String) { values[name] = value }
    override fun clear(name: String) { values.remove(name) }
}
