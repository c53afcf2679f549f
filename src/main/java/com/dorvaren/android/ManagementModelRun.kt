/*
 * Runs a route's block for an owner and turns any failure into an error in that route's state. A
 * failure is only written while the scope still equals the one captured at the start.
 */
package com.dorvaren.android

import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.ManagementConflict
import com.dorvaren.android.data.ManagementUnconfirmed
import java.util.concurrent.CancellationException

internal suspend fun ManagementModel.runRoute(
    generation: Int,
    block: suspend (Int, String, Int) -> Unit,
    owner: Int,
    route: ManageRoute,
    captured: String,
    app: AppModel,
    write: Boolean,
) {
    try {
        // An owner of 0 or less throws here and is reported through the catch below.
        check(owner > 0)
        block(generation, route.key, owner)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // Only report into the state if the scope has not changed meanwhile
        if (captured == scope) {
            update(generation, route.key) {
                // needsRefresh never goes from true to false here. An HTTP failure sets it only
                // for writes.
                it.copy(error = error(failure, app.language),
                    needsRefresh = it.needsRefresh || failure is ManagementUnconfirmed ||
                        failure is ManagementConflict || (write && failure is HubHttpException))
            }
        }
    } finally {
        // Runs after success and failure alike.
        if (captured == scope) update(generation, route.key) { it.copy(busy = false, writing = false) }
    }
}
