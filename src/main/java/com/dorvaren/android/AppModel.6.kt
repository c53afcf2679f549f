package com.dorvaren.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.CommunityQuery
import com.dorvaren.android.data.CommunityReceipt
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.LearningSocial
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberProfile
import com.dorvaren.android.data.MemberUpload
import com.dorvaren.android.data.ProductDraft

class AppModel(application: Application) : AndroidViewModel(application) {

    private val restoredSession = SessionStore(application)
    private val restoredAccount = AccountStore(application)
    /**
     * Built from the restored token and account, and given the stores' save functions so refreshed
     * credentials persist across restarts.
     */
    private val hub = HubClient(
        AppConfig.defaultApiBaseUrl,
        restoredSession.token(),
        restoredAccount.account(),
        restoredSession::save,
        restoredAccount::save,
    )

    suspend fun learningAction(url: String, action: String, body: String, requestId: String, owner: Int): LearningSocial {
        val result = memberCall { hub.learningAction(url, action, body, requestId, owner) }
        // Only favorite/unfavorite change the saved flag, so only they push the server's reported
        // saved state to the local copy; other actions leave it untouched.
        if (action in setOf("favorite", "unfavorite")) confirmedContent(url, owner, saved = result.saved)
        // Like and unlike echo the server's liked value rather than the requested one, so local
        // state matches what was actually stored.
        if (action in setOf("like", "unlike")) confirmedContent(url, owner, liked = result.liked)
        return result
    }
    suspend fun communityAction(query: CommunityQuery, action: String, fields: Map<String, String>, owner: Int): CommunityReceipt =
        memberCall { hub.communityAction(query, action, fields, owner) }
    suspend fun communitySaved(url: String, owner: Int): Boolean =
        memberCall { hub.communitySaved(url, language, owner) }

    suspend fun communityFavorite(url: String, desired: Boolean, owner: Int): Boolean {
        val result = memberCall { hub.communityFavorite(url, desired, language, owner) }
        // The server result, not the desired value, is applied, so a rejected toggle leaves local
        // content showing the true state.
        confirmedContent(url, owner, saved = result)
        // Recorded only when the item ends up saved; an unsave or refusal logs nothing.
        if (result) AnalyticsEvents.record("save_confirmed")
        return result
    }

    suspend fun saveMemberProfile(profile: MemberProfile): MemberProfile =
        memberCall { hub.saveProfile(profile, account.id) }

    suspend fun memberAction(action: String, fields: Map<String, String>): MemberPage =
        memberCall { hub.memberAction(action, fields, language, account.id) }

    suspend fun memberUpload(kind: String, peer: Long, version: Long, role: String, spec: Long, upload: MemberUpload, progress: (Int) -> Unit): MemberPage =
        memberCall { hub.uploadMember(kind, peer, version, role, spec, upload, language, progress, account.id) }

    /**
     * Zero id with page 1 is the default request when no product is named.
     */
    suspend fun readProduct(id: Long = 0L, page: Int = 1): ProductDraft =
        memberCall { hub.productDraft(language, id, page, account.id) }

    suspend fun saveMemberProduct(draft: ProductDraft, action: String): ProductDraft =
        memberCall { hub.saveProduct(draft, action, language, account.id) }

}
