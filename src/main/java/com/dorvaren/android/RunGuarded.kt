/*
 * Runs a suspend operation for one request generation after checking that the given account is the
 * current one, and turns any failure into workspace state. Cancellation is rethrown untouched.
 * Failure state and the busy and writing flags change only while the generation still matches, so
 * a stale run cannot overwrite a newer one.
 */
package com.dorvaren.android

import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberPage
import java.util.concurrent.CancellationException

internal suspend fun MemberWorkspaceModel.runGuarded(
    generation: Int,
    app: AppModel,
    operation: suspend (Int) -> Unit,
    write: Boolean = false,
    accountId: Int,
) {
    try {
        // A failed check throws IllegalStateException, which the handler below catches, so the
        // result is a failure notice with statusCode 0.
        check(accountId > 0 && app.account.id == accountId)
        operation(generation)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        if (generation == this.generation) {
            failed = true
            statusCode = (exception as? HubHttpException)?.status ?: 0
            // Access lost or conflicting state: drop the cached page and any pending upload.
            if (statusCode in setOf(401, 403, 404, 409)) {
                page = MemberPage()
                clearUpload()
                needsRefresh = true
            }
            notice =
                if (write) {
                    // Writes always request a refresh, even for a status such as 500, because the
                    // server outcome is unknown.
                    needsRefresh = true
                    if (app.language == "zh") {
                        "\u64cd\u4f5c\u7ed3\u679c\u672a\u786e\u8ba4\uff1b\u4fee\u6539\u5df2\u4fdd\u7559\u3002\u8bf7\u5148\u5237\u65b0\u72b6\u6001\uff0c\u52ff\u91cd\u590d\u63d0\u4ea4\u3002"
                    } else {
                        "Result unconfirmed; edits retained. Refresh status before submitting again."
                    }
                } else {
                    if (app.language == "zh") {
                        "\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u6216\u91cd\u8bd5"
                    } else {
                        "Unable to load. Check access or retry."
                    }
                }
        }
    } finally {
        if (generation == this.generation) {
            busy = false
            writing = false
        }
    }
}
