/*
 * Reloads the model's data for the current route, branching on its feature: a product, the
 * verification page, the user's own profile, a news or quote submission that may be prefilled from
 * a draft, or a paged listing for every other feature. Each branch reads from the app first and
 * then writes both the loaded value and its baseline, so the two match right after a reload.
 * Thrown errors reach the caller.
 */
package com.dorvaren.android

import com.dorvaren.android.data.ContentChanges
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberQuery
import com.dorvaren.android.data.MemberVerification

// Results are applied only while requestGeneration is still the current generation.
internal suspend fun MemberWorkspaceModel.reload(
    requestGeneration: Int,
    current: MemberRoute,
    app: AppModel,
    productId: Long,
    productPage: Int,
    more: Boolean,
    previous: MemberPage,
    contentStart: Long
) {
    // Only the listing branch can set this, so a current reload through any other branch clears
    // needsRefresh at the end.
    var contentChanged = false
    when (current.feature) {
        "products", "enterpriseProducts" -> {
            val product = app.readProduct(productId, productPage)
            // A personal product on the enterpriseProducts route is refused with a 403 before any
            // state is written.
            if (current.feature == "enterpriseProducts" && product.personal) {
                throw HubHttpException(403)
            }
            if (requestGeneration == generation) {
                this.product = product
                productBaseline = product
            }
        }

        "verify" -> {
            val loaded = app.readMember(MemberQuery("verify", app.language))
            if (requestGeneration == generation) {
                page = loaded
                // A page without verification data gets a new MemberVerification, and the baseline
                // is that same object.
                verification = loaded.verification ?: MemberVerification()
                verificationBaseline = verification
            }
        }

        "profile" -> {
            val loaded = app.readOwnProfile()
            if (requestGeneration == generation) {
                profile = loaded
                profileBaseline = loaded
            }
        }

        "news", "quote" -> {
            var nextSubmission = app.readSubmission(current.feature)
            // A route peer above zero is preferred over the remembered newsDraftId; with neither,
            // the submission stays as read.
            if (current.feature == "news" && (current.peer > 0L || newsDraftId > 0L)) {
                val draft = app.readMember(
                    MemberQuery("draft", app.language, peer = current.peer.takeIf { it > 0L } ?: newsDraftId)
                ).draft ?: error("草稿不存在")
                require(draft.kind == "news")
                // Only the title, category and body fields take the draft's values.
                nextSubmission = nextSubmission.copy(fields = nextSubmission.fields.map {
                    when (it.name) {
                        "title" -> it.copy(value = draft.title)
                        "category" -> it.copy(value = draft.category)
                        "body" -> it.copy(value = draft.body)
                        else -> it
                    }
                })
                if (requestGeneration == generation) {
                    newsDraftId = draft.id
                    newsDraftVersion = draft.version
                }
            }
            if (requestGeneration == generation) {
                submission = nextSubmission
                submissionBaseline = nextSubmission
            }
        }

        else -> {
            val apiFeature = if (current.feature == "files" || current.feature == "productFiles" || current.feature == "companyFiles") {
                "files"
            } else current.feature
            // Here query is the model's own property, because the local query is only declared
            // below.
            val apiSection = when (current.feature) {
                "files" -> "profile"
                "productFiles" -> "catalogProduct"
                "companyFiles" -> "company"
                else -> query.trim()
            }
            val query = MemberQuery(
                apiFeature,
                app.language,
                apiSection,
                current.peer,
                if (more) previous.cursor else ""
            )
            val loaded = app.readMember(query)
            // A follow-up page that claims more results but returns the same cursor has not
            // advanced, so loading stops with an error.
            if (more && loaded.hasMore && loaded.cursor == previous.cursor) throw IllegalArgumentException("分页已过期，请刷新")
            if (requestGeneration == generation) {
                val nextPage = if (more) {
                    // Duplicates by kind, url and id are dropped and the list is capped at 1000;
                    // for example, 900 previous items plus 150 loaded keeps 1000 and sets hasMore
                    // false, because the check uses the sizes from before duplicates are removed.
                    val merged = (previous.items + loaded.items).distinctBy { Triple(it.kind, it.url, it.id) }
                    loaded.copy(
                        items = merged.take(1000),
                        hasMore = loaded.hasMore && previous.items.size + loaded.items.size < 1000
                    )
                } else loaded
                val changes = app.contentChanges(contentStart)
                // A null change set counts as changed content, and reconcile then receives an
                // empty list.
                contentChanged = changes == null
                page = ContentChanges.reconcile(nextPage, current.feature, changes.orEmpty())
                if (contentChanged) notice = "记录已变化，请刷新核对 / Records changed; refresh to reconcile"
                contentRevision = app.contentVersion
                // Falls back to 0 when the page has no specs.
                uploadSpec = loaded.specs.firstOrNull()?.first ?: 0L
            }
            // The profile is read even when the request is no longer current, but it is applied
            // only when the request is still current.
            if (current.feature == "files") {
                val loadedProfile = app.readOwnProfile()
                if (requestGeneration == generation) {
                    profile = loadedProfile
                    profileBaseline = loadedProfile
                }
            }
        }
    }
    if (requestGeneration == generation) {
        needsRefresh = contentChanged
    }
}
