/*
 * Renders a reader toolbar with a Share button, a Save toggle shown only when the content key
 * canonicalizes, and a one-line notice. Saved state is read in a LaunchedEffect and written from a
 * coroutine. Both paths use local favorites when the account id is zero or below, and AppModel
 * community calls otherwise. While either runs, busy disables the toggle.
 */
package com.dorvaren.android.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.R
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.ContentActions
import com.dorvaren.android.data.LocalContentFavorites
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ReaderActions(app: AppModel,url:String,title:String,contentKey:String?=url,modifier:Modifier=Modifier){
    // State is reset whenever the content, account or session changes.
    key(url,contentKey,app.account.id,app.sessionVersion){
    val scope=rememberCoroutineScope()
    val context=LocalContext.current
    val favorites=remember{LocalContentFavorites(context.applicationContext)}
    // A null contentKey makes !! throw, and runCatching turns that, or any canonical failure, into
    // null. A null value hides Save and skips the load.
    val safe=remember(contentKey){runCatching{ContentActions.canonical(contentKey!!)}.getOrNull()}
    val account=app.account.id
    val session=app.sessionVersion
    val zh=app.language=="zh"
    // Null means unknown, either not yet read or the last read or write failed; true and false are
    // confirmed states.
    var saved by remember{mutableStateOf<Boolean?>(null)}
    var busy by remember{mutableStateOf(false)}
    var notice by remember{mutableStateOf("")}
    var reloadSaved by remember{mutableIntStateOf(0)}
    // Incrementing reloadSaved reruns this read without changing the content key.
    LaunchedEffect(safe,reloadSaved){
        if(safe==null)return@LaunchedEffect
        busy=true
        try{
            saved=if(account<=0)favorites.saved(safe)else app.communitySaved(safe,account)
        }catch(e:CancellationException){
            throw e
        }catch(e:Exception){
            saved=null
            notice=if(zh)"收藏状态读取失败，请重试" else "Unable to read saved state. Retry"
        }finally{
            busy=false
        }
    }
    Column(modifier.fillMaxWidth()){
        Row(Modifier.fillMaxWidth()){
            ReaderTool(if(zh)"分享" else "Share",R.drawable.reader_share,"reader_share",contentDescription=if(zh)"分享公开链接" else "Share public link"){
                runCatching{
                    // Shares the public url as plain text, with the title as the subject. The
                    // analytics event is recorded only after the chooser starts without throwing.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,url).putExtra(Intent.EXTRA_SUBJECT,title),if(zh)"分享至" else "Share to"))
                    AnalyticsEvents.record("share_open")
                }.onFailure{notice=if(zh)"无法打开分享面板，请稍后重试" else "Unable to open sharing. Try again"}
            }
            if(safe!=null)ReaderTool(when(saved){true->if(zh)"已收藏"else"Saved"
                else->if(zh)"收藏"else"Save"},R.drawable.member_favorite,"reader_save",enabled=!busy,selected=saved==true,contentDescription=when(saved){null->if(zh)"重新读取收藏状态" else "Reload saved state"
                true->if(zh)"取消收藏" else "Remove from saved"
                else->if(zh)"收藏" else "Save"},loading=busy){
                val current=saved
                // When the state is unknown, a tap re-reads it instead of toggling, because
                // toggling an unknown value is undefined.
                if(current==null){reloadSaved++;return@ReaderTool}
                busy=true
                // The session is captured at tap time, so a result is applied only if the account
                // and session still match when the call returns.
                val version=session
                scope.launch{
                    try{
                        // The local path takes the new value to be !current, since favorites.set's
                        // result is not used here.
                        val result=if(account<=0){favorites.set(safe,title,!current)
                            !current}else app.communityFavorite(safe,!current,account)
                        if(app.account.id==account&&app.sessionVersion==version){
                            saved=result
                            notice=if(zh)"收藏状态已确认" else "Saved state confirmed"
                        }
                    }catch(e:CancellationException){
                        throw e
                    }catch(e:Exception){
                        if(app.account.id==account&&app.sessionVersion==version){
                            // After a failed write the outcome is unknown, so saved becomes null
                            // and the next tap reloads.
                            saved=null
                            notice=if(zh)"结果未确认，请重新读取收藏状态" else "Outcome unconfirmed. Reload saved state"
                        }
                    }finally{
                        // Runs on success, failure and cancellation, so the toggle never stays
                        // disabled.
                        busy=false
                    }
                }
            }
        }
        val status=notice
        if(status.isNotEmpty())Text(status,Modifier.padding(horizontal=16.dp,vertical=4.dp),style=Tokens.hint)
    }
    }
}
