package com.dorvaren.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityQuery
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.InquiryFormState
import com.dorvaren.android.data.InquiryInbox
import com.dorvaren.android.data.InquiryInput
import com.dorvaren.android.data.InquiryKey
import com.dorvaren.android.data.InquiryReceipt
import com.dorvaren.android.data.InquiryRecord
import com.dorvaren.android.data.InquiryTarget
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberProfile
import com.dorvaren.android.data.MemberQuery

/**
 * This file holds one section of the AppModel view model: the hub-backed reads and
 * inquiry calls, plus the shared wrapper that handles expired sessions.
 *
 * Members used here but declared in other parts of the class:
 *   internal fun setAccount(account: Account)
 *   val account: Account
 *   internal fun setAuthMessage(s: String)
 *   internal fun clearFeeds()
 *   internal fun failure(error: Exception): String
 */
class AppModel(application: Application) : AndroidViewModel(application) {
    internal val store = AndroidSettingsStore(application)
    internal val hub = HubClient(Settings.defaultApiBase, store)
    /**
     * Applies the same 401 handling as memberCall, written out inline.
     */
    suspend fun readCommunity(query: CommunityQuery): CommunityPage =
        try {
            hub.community(query)
        } catch (error: HubHttpException) {
            // Only 401 resets the session state; any other HubHttpException status passes through
            // untouched, and exceptions of other types are not caught at all.
            if (error.status == 401) {
                setAccount(hub.account)
                setAuthMessage(failure(error))
                clearFeeds()
            }
            // Rethrowing keeps the result type non-null, since there is no fallback page to
            // return.
            throw error
        }

    suspend fun readOwnProfile(): MemberProfile =
        try {
            hub.ownProfile()
        } catch (error: HubHttpException) {
            if (error.status == 401) {
                setAccount(hub.account)
                setAuthMessage(failure(error))
                clearFeeds()
            }
            throw error
        }

    /**
     * Wraps a hub call so an expired session is handled in one place: on HTTP 401 the local
     * account is replaced with the hub's current account, the failure text is shown as the auth
     * message and the feeds are cleared, then the same exception is rethrown so the caller still
     * sees the failure.
     */
    private suspend fun <T> memberCall(block: suspend () -> T): T =
        try {
            block()
        } catch (error: HubHttpException) {
            if (error.status == 401) {
                setAccount(hub.account)
                setAuthMessage(failure(error))
                clearFeeds()
            }
            throw error
        }

    /**
     * Reads account.id when the call starts, so a session reset during the call does not change
     * the id already sent.
     */
    suspend fun readMember(query: MemberQuery): MemberPage = memberCall { hub.member(query, account.id) }

    suspend fun inquiryForm(target: InquiryTarget, owner: Int): InquiryFormState =
        memberCall { hub.inquiryForm(target, owner) }

    suspend fun sendInquiry(target: InquiryTarget, input: InquiryInput, owner: Int): InquiryReceipt {
        val receipt = memberCall { hub.sendInquiry(target, input, owner) }
        // Recorded only after memberCall returns; a failed send throws first, so no event is
        // logged.
        AnalyticsEvents.record("inquiry_sent")
        return receipt
    }

    suspend fun newInquiry(target: InquiryTarget, owner: Int): InquiryFormState =
        memberCall { hub.newInquiry(target, owner) }

    suspend fun inquiryInbox(page: Int, lang: String, owner: Int): InquiryInbox =
        memberCall { hub.inquiryInbox(page, lang, owner) }

    suspend fun inquiryRecord(key: InquiryKey, lang: String, owner: Int): InquiryRecord =
        memberCall { hub.inquiryRecord(key, lang, owner) }

    suspend fun inquiryAction(
        key: InquiryKey,
        lang: String,
        action: String,
        value: String,
        owner: Int,
    ): InquiryRecord = memberCall { hub.inquiryAction(key, lang, action, value, owner) }

}
