/*
 * Submits one management form through AppModel, choosing the call by the route's feature, then
 * marks the ManageState for that owner and key as writing, with a localized notice. For company,
 * introduction and website forms it then reloads the server draft and stores it both in the state
 * and in the model's baseline for the key. A failed refresh only appends a reload hint to the
 * notice; cancellation is rethrown.
 */
package com.dorvaren.android

import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.ManagementReceipt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class ManagementSaveAction(
    private val route: ManageRoute,
    private val app: AppModel,
    private val old: ManageState,
    private val action: String,
    private val model: ManagementModel
) {
    suspend operator fun invoke(owner: Int, key: String, session: Int) {
        // A failed save throws here, before any state update, so the state stays unchanged. For
        // website, "restore:42" restores revision 42; any other action saves, publishing only when
        // the action is "publish".
        val record: ManagementReceipt = when (route.feature) {
            "company", "introduction" -> app.saveCompany(
                old.company ?: error("No company form"), action, session
            )
            "website" -> if (action.startsWith("restore:")) app.restoreWebsite(
                old.site ?: error("No website form"),
                action.substringAfter(':').toLong(), session
            ) else app.saveWebsite(
                old.site ?: error("No website form"), action == "publish",
                session
            )
            "buying" -> app.respond(route.id, old.message, session)
            "article" -> app.saveCompanyArticle(
                old.article ?: error("No article form"), session, old.files
            ) { count ->
                model.viewModelScope.launch {
                // Launched in the model's viewModelScope, so the receipt is stored independently
                // of this suspend call finishing.
                model.saveReceipt(owner, key, count)
            } }
            else -> error("Unsupported management action")
        }
        // Only article and buying are marked finished; they skip the refresh below and keep
        // writing set to true.
        model.update(owner, key) {
            it.copy(
                writing = true,
                finished = setOf("article", "buying").contains(route.feature),
                error = "",
                notice = if (route.feature == "website" && (action == "save" || action.startsWith("restore:"))) {
                    if (app.language == "zh") "网站草稿已保存或恢复，公开网站保持原样" else "Website draft saved or restored; public site unchanged"
                } else if (route.feature == "buying") {
                    if (app.language == "zh") "回复已提交" else "Response submitted"
                } else model.notice(record, app.language)
            )
        }
        try {
            when (route.feature) {
                "company", "introduction" -> {
                    val section = old.company!!.section
                    val fresh = app.companyDraft(section, session)
                    model.update(owner, key) {
                        // The baseline is set inside the same update as the form, so both always
                        // hold the same fresh draft.
                        model.baseline[key] = fresh
                        it.copy(company = fresh, writing = false)
                    }
                }
                "website" -> {
                    val fresh = app.websiteDraft(session)
                    model.update(owner, key) {
                        model.baseline[key] = fresh
                        it.copy(site = fresh, writing = false)
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw error
        } catch (e: Exception) {
            model.update(owner, key) {
                it.copy(
                    notice = it.notice + (if (app.language == "zh") "；刷新失败，请重新读取" else "; refresh failed. Reload")
                )
            }
        }
    }
}
