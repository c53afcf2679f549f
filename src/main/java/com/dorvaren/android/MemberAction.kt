/*
 * Runs a member action and, only while its generation is still current, posts the result message
 * and marks the list stale; send and read actions then reload the current page.
 */
package com.dorvaren.android

import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberQuery
import java.util.concurrent.CancellationException

internal suspend fun runMemberAction(generation: Int, app: AppModel, action: String, fields: Map<String, String>, model: MemberWorkspaceModel, current: MemberRoute) {
    val result = app.memberAction(action, fields)
    // A newer request has replaced this one; drop the result.
    if (generation != model.generation) return
    model.notice = result.message; model.needsRefresh = true
    if (action in setOf("send", "feedback")) model.message = ""
    // Every other action stops here and relies on needsRefresh being set.
    if (action !in setOf("send", "read", "notification_read")) return
    try {
        val page = app.readMember(MemberQuery(current.feature, app.language, "", current.peer, ""))
        if (generation == model.generation) { model.page = page; model.needsRefresh = false }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown as a failed reload.
        throw e
    } catch (e: Exception) {
        // A 401, 403 or 404 empties the page; other errors keep the old page, and the notice asks
        // the user to refresh.
        if (generation == model.generation) { if ((e as? HubHttpException)?.status in setOf(401, 403, 404)) model.page = MemberPage(); model.notice = result.message + " · 请刷新列表 / Refresh the list" }
    }
}
