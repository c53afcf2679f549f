package com.dorvaren.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorvaren.android.data.CompanyArticleForm
import com.dorvaren.android.data.CompanyArticlePage
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.LearningSocial
import com.dorvaren.android.data.ManagedArticleFile
import com.dorvaren.android.data.ManagementReceipt
import com.dorvaren.android.data.WebsiteDraft

// This file is one slice of the AppModel class. It holds the hub calls for websites,
// company articles, replies and learning-social feeds. Members declared in other slices
// and used here:
//   val language: String
//   val account: Account
//   private suspend fun <T> memberCall(block: suspend () -> T): T
class AppModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cache is built from the application, not an activity, so it outlives screen recreation
     * along with this view model; the hub gets this same instance.
     */
    private val cache = HubCache(application)
    private val hub = HubClient(cache)

    /**
     * Every hub call goes through memberCall, so all of them share its handling.
     */
    suspend fun websiteDraft(owner: Int) = memberCall { hub.websiteDraft(owner) }

    suspend fun saveWebsite(
        draft: WebsiteDraft,
        publish: Boolean,
        owner: Int
    ): ManagementReceipt = memberCall { hub.saveWebsite(draft, publish, owner) }

    suspend fun restoreWebsite(
        draft: WebsiteDraft,
        revision: Long,
        owner: Int
    ): ManagementReceipt = memberCall { hub.restoreWebsite(draft, revision, owner) }

    suspend fun companyArticleBatch(
        draft: CompanyArticlePage,
        kind: String,
        query: String,
        status: String,
        action: String,
        selected: Set<Long>,
        orders: Map<Long, Int>,
        owner: Int
    ): ManagementReceipt = memberCall {
        // The current language is added here rather than taken from callers, so a batch always
        // runs against the language in force when it starts.
        hub.companyArticleBatch(draft, kind, language, query, status, action, selected, orders, owner)
    }

    suspend fun companyArticles(
        kind: String,
        page: Int,
        query: String,
        status: String,
        owner: Int
    ): CompanyArticlePage = memberCall { hub.companyArticles(kind, language, page, query, status, owner) }

    suspend fun companyArticle(
        kind: String,
        id: Long,
        owner: Int
    ): CompanyArticleForm = memberCall { hub.companyArticle(kind, id, language, owner) }

    /**
     * With no files the article is saved alone; progress then may never be called, since its
     * default does nothing.
     */
    suspend fun saveCompanyArticle(
        draft: CompanyArticleForm,
        owner: Int,
        files: List<ManagedArticleFile> = emptyList(),
        progress: (Int) -> Unit = {}
    ): ManagementReceipt = memberCall { hub.saveCompanyArticle(draft, language, owner, files, progress) }

    suspend fun canRespond(
        id: Long,
        owner: Int
    ): Boolean = memberCall { hub.canRespond(id, language, owner) }

    suspend fun respond(
        id: Long,
        message: String,
        owner: Int
    ): ManagementReceipt = memberCall { hub.respond(id, language, message, owner) }

    /**
     * An empty cursor is the default; owner defaults to the signed-in account, read each time the
     * call is made.
     */
    suspend fun learningSocial(
        url: String,
        cursor: String = "",
        owner: Int = account.id
    ): LearningSocial = memberCall { hub.learningSocial(url, cursor, owner) }

}
