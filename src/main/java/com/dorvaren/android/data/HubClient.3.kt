package com.dorvaren.android.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class HubClient. It holds the scoped request helpers and the
// article, feed-like, company and learning calls that run through them.
// Members used here, declared in other parts:
//   private suspend fun <T> management(i: Int, block: suspend (ManagementClient) -> T): T
//   private suspend fun <T> articleScope(i: Int, block: suspend (ArticleSocialClient) -> T): T
//   suspend fun clearActive()
//   suspend fun request(s: String, map: Map<String, String>, body: RequestBody? = null, l: Long = 0L, s1: String? = null): HttpReply
//   suspend fun status(): Account
class HubClient {
    /**
     * Mutex is not reentrant, so a block must never enter another scope helper or it will wait
     * forever.
     */
    private val authLock = Mutex()
    private var revision = 0
    @Volatile private var account = Account(false, null, null, null, null, false, VerificationStatus(), null)

    // Drops the active session when the signed-in account no longer matches the owner.
    private suspend fun verifyArticleScope(owner:Int, client:HubClient){
        // Owners of zero or below skip the status lookup.
        if (owner <= 0) return
        val current = client.status()
        if (!current.signedIn || current.id != owner) {
            client.clearActive()
            throw HubHttpException(401)
        }
    }
    suspend fun articleSocial(url:String,owner:Int) = articleScope(owner){it.social(url)}
    private suspend fun <T> feedLikeScope(owner:Int,block:suspend (FeedLikesClient)->T):T = authLock.withLock{
        // Runs under authLock, so requests for one owner never interleave with a sign-in change.
        // On a 401 the session is cleared only for a signed-in owner (owner > 0), and the
        // exception is rethrown either way.
        try{check(account.id==owner);val scoped=revision;block(FeedLikesClient({method,path->request(method,path)},{guardFeedLikeScope(owner,scoped)},owner>0))}catch(failed:HubHttpException){if(failed.status==401&&owner>0)clearActive();throw failed}
    }
    /**
     * Called before each request; a cancelled coroutine, a switched account or a bumped revision
     * since the scope began all throw here.
     */
    private suspend fun guardFeedLikeScope(owner:Int,scoped:Int){currentCoroutineContext().ensureActive();check(account.id==owner&&revision==scoped)}
    suspend fun feedLikes(keys:List<String>,owner:Int)=feedLikeScope(owner){it.likes(keys)}
    suspend fun feedLike(key:String,owner:Int)=feedLikeScope(owner){it.like(key)}
    suspend fun articleAction(url:String,action:String,target:String,comment:Long,owner:Int)=articleScope(owner){it.action(url,action,target,comment)}

    suspend fun companyDraft(section:String,owner:Int)=management(owner){it.companyDraft(section)}
    suspend fun saveCompany(draft:CompanyDraft,action:String,owner:Int)=management(owner){it.saveCompany(draft,action)}
    suspend fun websiteDraft(owner:Int)=management(owner){it.websiteDraft()}
    suspend fun saveWebsite(draft:WebsiteDraft,publish:Boolean,owner:Int)=management(owner){it.saveWebsite(draft,publish)}
    /**
     * This revision parameter is the website revision and shadows the scope counter field.
     */
    suspend fun restoreWebsite(draft:WebsiteDraft,revision:Long,owner:Int)=management(owner){it.restoreWebsite(draft,revision)}
    suspend fun companyArticleBatch(draft:CompanyArticlePage,kind:String,lang:String,query:String,filter:String,action:String,selected:Set<Long>,orders:Map<Long,Int>,owner:Int)=management(owner){it.articleBatch(draft,kind,lang,query,filter,action,selected,orders)}
    suspend fun companyArticles(kind:String,lang:String,page:Int,query:String,filter:String,owner:Int)=management(owner){it.articles(kind,lang,page,query,filter)}
    suspend fun companyArticle(kind:String,id:Long,lang:String,owner:Int)=management(owner){it.article(kind,id,lang)}
    suspend fun saveCompanyArticle(draft:CompanyArticleForm,lang:String,owner:Int,files:List<ManagedArticleFile> = emptyList(),progress:(Int)->Unit = {})=management(owner){it.saveArticle(draft,lang,files,progress)}
    suspend fun canRespond(id:Long,lang:String,owner:Int)=management(owner){it.canRespond(id,lang)}
    suspend fun respond(id:Long,lang:String,message:String,owner:Int)=management(owner){it.respond(id,lang,message)}
    /**
     * Unlike the feed-like scope, the guard here is a Boolean test rather than a throwing check,
     * and a 401 does not clear the session.
     */
    private suspend fun <T> learningScope(owner:Int,block:suspend (LearningSocialClient)->T):T{authLock.lock();return try{check(account.id==owner);val scoped=revision;block(LearningSocialClient({method,path->request(method,path)},{account.id==owner&&revision==scoped}))}finally{authLock.unlock()}}
    suspend fun learningSocial(url:String,cursor:String,owner:Int)=learningScope(owner){it.social(url,cursor)}
}
