/*
 * Hosts the company-management screens, which cover replying to a buying request, the company
 * profile, the introduction, website settings, and articles or news. ManagementScreen gets a
 * ManagementModel and re-syncs it whenever the session key changes. It shows a spinner until the
 * model's scope matches that key. After that it shows, in order, the account screen, open public
 * content, the files workspace, or the route editor. Leaving goes through leaveScreen, which
 * stores a message and action pair in confirmation for the AlertDialog. ManagementField draws one
 * EditorField, and mw picks Chinese or English text.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.ManageRoute
import com.dorvaren.android.ManageState
import com.dorvaren.android.ManagementModel
import com.dorvaren.android.data.EditorField

@Composable
fun ManagementScreen(app: AppModel, initial:String, id:Long=0, close:()->Unit){
    // The model is keyed by the launch kind; the sync key ties its state to the
    // account, session, language and launch arguments.
    val scope = if (initial == "buying") "buying-response" else "company-management"
    // Only two keys exist, so launches such as "company" and "website" both map to
    // "company-management" and share one model within the same ViewModel owner.
    val model:ManagementModel = viewModel(key = scope)
    // For example, account 7, session 3, "en", "buying" and id 12 give "7:3:en:buying:12", and any
    // change to these reruns sync through the LaunchedEffect below.
    val sessionKey = "${app.account.id}:${app.sessionVersion}:${app.language}:$initial:$id"
    val zh = app.language=="zh"
    // Saveable state is kept per route key.
    val holder = rememberSaveableStateHolder()
    // Holds the dialog message and the action to run on confirm; a non-null value shows the
    // dialog. Plain remember means it is lost if the activity is recreated.
    var confirmation by remember{mutableStateOf<Pair<String,()->Unit>?>(null)}
    val context = LocalContext.current.applicationContext
    // The URIs chosen in the system picker go to model.choose together with the application
    // context.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { chosen -> model.choose(app, context, chosen) }
    LaunchedEffect(sessionKey) { model.sync(sessionKey, initial, id, app) }
    // Keyed on Unit, so cancel runs once when the screen leaves composition, not on each session
    // key change.
    DisposableEffect(Unit) { onDispose { model.cancel() } }
    // System back closes open public content first, otherwise leaves through the confirmation guard.
    BackHandler { if(model.content!=null) model.closeContent() else leaveScreen(model, zh, app, close){ confirmation=it } }
    // Until sync has set the model's scope to the current key, only a spinner is drawn, so a route
    // from an earlier key is not rendered.
    if(model.scope!=sessionKey) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center){ CircularProgressIndicator() }; return }
    // A signed-out entry shows the account screen with a back button.
    if(!app.account.signedIn){
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
            TextButton(onClick = close, modifier = Modifier.heightIn(min = 48.dp)){ Text(mw(zh, "返回" , "Back")) }
            AccountScreen(app)
        }
        return
    }
    // With no route yet, nothing is drawn below this point.
    val route = model.route ?: return
    val state = model.state
    // Open content takes precedence over the route; closing it brings the route back on the next
    // composition.
    model.content?.let { MemberPublicContent(it, app, { model.closeContent() }); return }
    // Company files are handled by the member workspace.
    if(route.feature == "files"){
        MemberWorkspace(app, "companyFiles", route.id, { model.back(app) })
        return
    }
    val title = when(route.feature){
        "buying" -> mw(zh,"回复采购需求","Respond to buying request")
        "company" -> mw(zh,"企业资料管理","Company profile")
        "introduction" -> mw(zh,"公司简介管理","Company introduction")
        "website" -> mw(zh,"网站设置","Website settings")
        else -> if(route.kind == "knowledge") mw(zh,"技术文章管理","Technical articles") else mw(zh,"公司新闻管理","Company news")
    }
    // rememberSaveable values inside are saved under route.key and restored when a route with the
    // same key comes back.
    holder.SaveableStateProvider(route.key){
        ManagementRouteContent(route, state, model, app, close, zh, title, { confirmation = it }, launcher)
    }
    val pending = confirmation
    // The action is captured in pending, so it still runs after confirmation is cleared by the
    // same click.
    if(pending!=null) AlertDialog(onDismissRequest={confirmation=null},confirmButton={TextButton(onClick={confirmation=null;pending.second()}){Text(mw(zh,"确认","Confirm"))}},dismissButton={TextButton(onClick={confirmation=null}){Text(mw(zh,"取消","Cancel"))}},text={Text(pending.first)})
}

/**
 * The checks run in order: busy always asks first, even when finished. Then clean or finished
 * state leaves at once, and only dirty, unfinished state asks about discarding.
 */
internal fun leaveScreen(model:ManagementModel,zh:Boolean,app:AppModel,close:()->Unit,request:(Pair<String,()->Unit>?)->Unit){
    // close runs only when model.back reports false.
    val performLeave: () -> Unit = { if (!model.back(app)) close() }
    when {
        model.state.busy -> request(Pair(mw(zh,"取消当前操作并返回？写入结果可能需要核对。","Cancel and return? A write may need checking."), performLeave))
        !model.dirty || model.state.finished -> performLeave()
        else -> request(Pair(mw(zh,"返回会放弃尚未提交的修改。","Returning discards unsent changes."), performLeave))
    }
}

/** Renders one editor field: a dropdown for option fields, otherwise a text field with an optional rich editor. */
@Composable
internal fun ManagementField(field: EditorField, enabled: Boolean, edit:(String,String,Boolean)->Unit, pickImage:(String,String)->Unit){
    var expanded by remember{mutableStateOf(false)}
    // Keyed by field name, so the preview closes when a different field takes this slot.
    var preview by remember(field.name){mutableStateOf(false)}
    if(field.options.isNotEmpty()){
        Box(contentAlignment = Alignment.TopStart){
            // Shows the label of the option whose key equals the current value, or nothing after
            // the dot if none matches.
            OutlinedButton(onClick={expanded=true},enabled=enabled,modifier=Modifier.fillMaxWidth().heightIn(48.dp)){ Text("${field.label} · ${field.options.firstOrNull{it.first==field.value}?.second.orEmpty()}") }
            DropdownMenu(expanded,{expanded=false}){ field.options.forEach{(val_,label)->DropdownMenuItem(text={Text(label)},onClick={expanded=false;edit(field.name,val_,false)})} }
        }
    } else {
        // A field with a wireValue is read-only here, so its text changes only through the rich
        // editor. Multiline fields get a 140 dp minimum height instead of 48 dp.
        OutlinedTextField(value=field.value,onValueChange={edit(field.name,it,false)},enabled=enabled,readOnly=field.wireValue!=null,textStyle=Tokens.input,singleLine=!field.multiline,label={Text(field.label)},modifier=Modifier.fillMaxWidth().heightIn(if(field.multiline) 140.dp else 48.dp).testTag("management_field_${field.name}"))
        if(field.wireValue!=null){
            TextButton(onClick={preview=true},enabled=enabled,modifier=Modifier.heightIn(48.dp)){ Text(mw(false,"查看渲染预览","Preview render")) }
        }
    }
    if(preview && field.wireValue!=null){
        // Images are picked for this field's name; closing the editor resets preview.
        RichFieldEditor(field, { pickImage(field.name, it) }, { preview = false })
    }
}

/**
 * Returns c when zh is true, otherwise en.
 */
internal fun mw(zh: Boolean, c: String, en: String): String = if (zh) c else en
