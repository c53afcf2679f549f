/*
 * Stores a progress value in one route's state.
 */
package com.dorvaren.android

internal suspend fun ManagementModel.saveReceipt(
    generation: Int, key: String, progress: Int,
) {
    update(generation, key) { it.copy(progress = progress) }
}
