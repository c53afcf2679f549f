/*
 * Draws the member workspace screen for whichever feature `model.route` names. It has a header row
 * with back, title and refresh, then busy, notice and error lines, then one body per feature
 * family: personal home, profile, verification, file uploads, news or quote submissions, product
 * drafts, and a generic paged list for the remaining routes such as social, messages, chat and
 * visitors. `invoke` reads model fields on every recomposition and forwards each user action to a
 * model method that takes `app`. Actions that lose edits or change server state go through `ask`
 * with the shared `confirmText` and `confirm` states instead of running at once. Most buttons are
 * gated on some mix of `busy`, `dirty`, `needsRefresh` and `failed`.
 */
package com.dorvaren.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.MemberRoute
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.MemberContracts

/**
 * Carries everything the screen reads or calls. `body` is the current message draft, which is
 * shown in the chat or suggestion field and sent as is. `confirmText` and `confirm` are handed to
 * every `ask` call, so all prompts on this screen share those two states. `chooser` is the
 * document launcher that receives the allowed MIME types.
 */
class MemberWorkspaceLambda9(
    private val model: MemberWorkspaceModel,
    private val zh: Boolean,
    private val app: AppModel,
    private val me: MemberModel,
    private val close: () -> Unit,
    private val body: String,
    private val confirmText: MutableState<String>,
    private val confirm: MutableState<() -> Unit>,
    private val chooser: ManagedActivityResultLauncher<Array<String>, Uri?>
) {

    /**
     * The operator makes an instance callable like a composable function. The caller builds it
     * with the current state and invokes it with `()`.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().testTag("member_workspace")) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Back hands the model, the draft `body` and the confirm states to `leave` instead
                // of calling `close` directly.
                IconButton(
                    { leave(model, zh, body, app, close, confirmText, confirm) },
                    modifier = Modifier.size(48.dp).testTag("member_back")
                ) {
                    Icon(Icons.Default.ArrowBack, wt(zh, "返回", "Back"))
                }
                // The title is chosen in this order: `companyFiles` gets a fixed label,
                // `enterpriseProducts` gets a fixed label, and any other feature uses
                // `route.title`. When that title is empty, it falls back to `serviceTitle(feature,
                // zh)`. For example, feature "friend" with an empty title shows
                // `serviceTitle("friend", zh)`. `weight(1f)` lets the title take the leftover
                // width, which pushes Refresh to the end of the row.
                Text(
                    if (model.route.feature == "companyFiles") {
                         wt(zh, "企业文件", "Company files")
                    } else if (model.route.feature !=
                        "enterpriseProducts"
                    ) {
                        model.route.title.ifEmpty({ serviceTitle(model.route.feature, zh) })
                    } else wt(zh, "企业产品管理", "Company product management"),
                    Modifier.weight(1f), maxLines = 2, style = Tokens.title)
                // Refresh is hidden while busy. It reloads the currently shown product, or passes
                // 0L when `model.product` is null. With unsaved edits, the reload waits behind
                // `ask`; otherwise it runs immediately.
                if (!model.busy) TextButton({
                    val reload = { model.reload(app, productId = model.product?.id ?: 0L) }
                    if (model.dirty) ask(confirmText, confirm, wt(zh, "刷新会放弃尚未保存的修改。",
                        "Refreshing discards unsaved edits."), reload) else reload()
                }, Modifier.heightIn(min = 48.dp)) { Text(wt(zh, "刷新", "Refresh")) }
            }
            // The progress bar shows for any busy state. Cancel appears only while `writing`, and
            // it also goes through `ask`. Its text tells the user to refresh, because cancelling
            // on the client does not report what the server kept.
            if (model.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                if (model.writing) TextButton({ ask(confirmText,
                    confirm, wt(zh, "取消后请刷新确认服务端状态。", "Refresh server status after cancelling."),
                    model::cancelOperation) }, Modifier.heightIn(min = 48.dp)) { Text(wt(zh, "取消", "Cancel")) }
            }
            // The notice uses the error colour only when `failed` is set. Otherwise it uses the
            // normal text token.
            if (model.notice.isNotEmpty()) Text(model.notice, Modifier.fillMaxWidth()
                .padding(12.dp).testTag("member_notice"),
                color = if (model.failed) MaterialTheme.colorScheme.error else Tokens.text, style = Tokens.hint)
            if (model.dirty) Text(wt(zh, "尚有未保存的修改", "Unsaved changes"),
                Modifier.padding(horizontal = 12.dp), style = Tokens.hint)
            // Maps `statusCode` to a hint shown under a failure. Only 401, 403, 404, 409 and 429
            // get specific text; any other code, such as 0 or 500, gets the generic retry line.
            // For example, a 409 after a stale draft save shows "Draft changed. Reload it."
            if (model.failed) Text(
                when (model.statusCode) {
                    401 -> wt(zh, "登录已过期，请重新登录",
                        "Session expired. Sign in again.")
                    403 -> wt(zh, "当前账号没有此操作权限",
                        "This account does not have permission.")
                    404 -> wt(zh, "记录不存在或已不可访问", "Record unavailable.")
                    409 -> wt(zh, "草稿版本已变化，请重新读取", "Draft changed. Reload it.")
                    429 -> wt(zh, "操作过于频繁，请稍后重试", "Too many requests. Try again later.")
                    else -> wt(zh, "请重试或刷新状态", "Retry or refresh status.") },
                Modifier.padding(horizontal = 12.dp), style = Tokens.body
            )
            // Chooses the body from the feature string. Every feature not matched by the named
            // branches falls into the generic list under `else`.
            when (model.route.feature) {
                "person" -> PersonalHomeBody(app, model, Modifier.weight(1f))
                "profile" -> model.profile?.let { profile ->
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding()
                            .padding(horizontal = 12.dp, vertical = 8.dp).testTag("profile_form"),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The summary row appears when either image is set. Each column is then
                        // added on its own, so a profile with only a cover shows just the cover.
                        if (profile.avatar.isNotEmpty() || profile.cover.isNotEmpty()) Row(
                            Modifier.fillMaxWidth().testTag("profile_image_summary"),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (profile.avatar.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Box(Modifier.size(56.dp).clip(CircleShape)) { PrivateAvatar(profile.avatar) }
                                Text(wt(zh, "当前头像", "Current avatar"), style = Tokens.metadata)
                            }
                            if (profile.cover.isNotEmpty()) Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                PrivateImage(
                                    profile.cover, wt(zh, "当前封面", "Current cover"),
                                    Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(8.dp))
                                )
                                Text(wt(zh, "当前封面", "Current cover"), style = Tokens.metadata)
                            }
                        }
                        // Image management lives on the `files` route. The button is disabled
                        // while `dirty`, so the route cannot change while profile edits are
                        // unsaved.
                        TextButton(
                            { model.open(MemberRoute("files"), app) },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("profile_images"),
                            enabled = !model.busy && !model.dirty
                        ) { Text(wt(zh, "管理头像和封面", "Manage avatar and cover")) }
                        // Fields are editable only when not busy, and each edit is passed to
                        // `editProfile`.
                        ProfileFields(profile, zh, !model.busy, model::editProfile)
                        // Saving needs pending edits and no required refresh. Because the button
                        // is disabled while busy, the "Saving" label shows only on a disabled
                        // button during the save.
                        Button(
                            { model.saveProfile(app) },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("profile_save"),
                            enabled = !model.busy && !model.needsRefresh && model.dirty
                        ) {
                            Text(if (model.busy) wt(zh, "正在保存", "Saving") else wt(zh, "保存资料", "Save profile"))
                        }
                    }
                }
                "verify" -> Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val verification = model.verification
                    // An approved verification locks all four fields and the submit button. `busy`
                    // locks them too.
                    val editable = !model.busy && verification.status != "approved"
                    Text(wt(zh, "专业资质认证", "Professional verification"), style =
                        Tokens.title)
                    // Nothing is shown for an empty status. Any non-empty status other than
                    // "approved" or "pending" is treated as returned.
                    if (verification.status.isNotEmpty()) Text(wt(zh, when (verification.status) {
                        "approved" -> "审核已通过，不能覆盖"
                        "pending" -> "等待人工审核"
                        else -> "已退回，请核对资料"
                    }, when (verification.status) {
                        "approved" -> "Approved; cannot overwrite"
                        "pending" -> "Pending review"
                        else -> "Returned; check the details"
                    }), style = Tokens.body)
                    // Each edit copies the whole current verification with one field replaced, so
                    // the other three fields come from the same snapshot.
                    OutlinedTextField(verification.title,
                        { model.editVerification(verification.copy(title = it)) },
                        Modifier.fillMaxWidth(), enabled = editable,
                        label = { Text(wt(zh, "认证名称", "Credential title")) })
                    OutlinedTextField(verification.issuer,
                        { model.editVerification(verification.copy(issuer = it)) },
                        Modifier.fillMaxWidth(), enabled = editable,
                        label = { Text(wt(zh, "发证机构", "Issuer")) })
                    OutlinedTextField(verification.country,
                        { model.editVerification(verification.copy(country = it)) },
                        Modifier.fillMaxWidth(), enabled = editable,
                        label = { Text(wt(zh, "地区", "Region")) })
                    OutlinedTextField(verification.url,
                        { model.editVerification(verification.copy(url = it)) },
                        Modifier.fillMaxWidth(), enabled = editable,
                        label = { Text(wt(zh, "可核验链接", "Reference URL")) })
                    // Submitting stays disabled while the contract check rejects the current fields.
                    val valid = editable && !model.needsRefresh && runCatching {
                        // The return value is discarded. Only whether `verificationFields` throws
                        // decides `valid`, and any exception turns into false.
                        MemberContracts.verificationFields(verification, verification)
                        true
                    }.getOrDefault(false)
                    Button(
                        { model.verify(app) },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = valid
                    ) { Text(wt(zh, "提交认证", "Submit verification")) }
                }
                "files", "productFiles", "companyFiles" -> Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // `files` is the personal route. `companyFiles` gets company roles, and
                    // `productFiles` falls to the last list, which offers product document and
                    // product image roles.
                    val personal = model.route.feature == "files"
                    val choices = if (personal) listOf(
                        "avatar" to wt(zh, "头像", "Avatar"),
                        "cover" to wt(zh, "个人封面", "Profile cover")
                    ) else if (model.route.feature == "companyFiles") listOf(
                        "logo" to wt(zh, "Logo", "Logo"),
                        "cover" to wt(zh, "企业封面", "Company cover"),
                        "qualification" to wt(zh, "私有资质文件", "Private qualification")
                    ) else listOf(
                        "material" to wt(zh, "产品资料", "Product document"),
                        "product_image" to wt(zh, "产品主图", "Product image")
                    )
                    // The current avatar and cover previews appear only on the personal route, and
                    // only for non-empty values.
                    if (personal) model.profile?.let { profile ->
                        if (profile.avatar.isNotEmpty()) PrivateImage(profile.avatar, wt(zh, "当前头像", "Current avatar"))
                        if (profile.cover.isNotEmpty()) PrivateImage(profile.cover, wt(zh, "当前封面", "Current cover"))
                    }
                    // Role choice, file picking and upload appear only when the page reports
                    // `canUpload`.
                    if (model.page.canUpload) {
                        MemberChoices(choices, model.uploadRole, !model.busy, model::role)
                        // Image-only mode covers the personal route and the `product_image`,
                        // `logo` and `cover` roles. For example, `qualification` on company files
                        // or `material` on product files also allows PDF, so the longer size hint
                        // is shown.
                        val imagesOnly = personal || model.uploadRole in setOf("product_image", "logo", "cover")
                        Text(
                            if (imagesOnly) wt(zh, "JPEG、PNG、WEBP图片，最大20MB。", "JPEG, PNG, WebP images up to20MB.")
                            else wt(zh, "图片最大20MB；PDF最大10MB。", "Images up to20MB; PDF up to10MB."),
                            style = Tokens.hint
                        )
                        OutlinedButton(
                            {
                                // Repeats the image-only condition from above to pick the MIME
                                // array for the picker. The two checks must stay in sync, or the
                                // hint text and the picker filter will disagree.
                                chooser.launch(
                                    if (personal || model.uploadRole in setOf("product_image", "logo", "cover"))
                                        arrayOf("image/*") else arrayOf("image/*", "application/pdf")
                                )
                            },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("member_choose_file"),
                            enabled = !model.busy && !model.needsRefresh
                        ) { Text(wt(zh, "选择文件", "Choose file")) }
                        // `model.upload` holds the chosen file until it is sent. The size uses
                        // integer division, so 1500 bytes shows as 1KB and anything under 1024
                        // bytes shows as 0KB.
                        val upload = model.upload
                        if (upload != null) {
                            SelectedFilePreview(upload)
                            Text("${upload.mime} · ${upload.data.size / 1024}KB", style = Tokens.metadata)
                            // This calls the model's `upload(app)` method, not the `upload`
                            // property of the same name that was read above.
                            Button(
                                { model.upload(app) },
                                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("member_upload"),
                                enabled = !model.busy && !model.needsRefresh
                            ) { Text(wt(zh, "上传", "Upload")) }
                        }
                    } else if (!model.busy && !model.failed) Text(
                        if (model.needsRefresh) wt(zh, "请刷新文件列表后继续", "Refresh the file list to continue")
                        else wt(zh, "当前状态没有上传权限", "Uploading is not available in the current state"),
                        style = Tokens.body
                    )
                    // Upload progress is shown as a plain percentage while a write is running.
                    if (model.writing) Text("${model.progress}%", style = Tokens.body)
                    model.page.items.forEach { row ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            Text(row.name, style = Tokens.body)
                            // The kind label comes from the suffix of `row.kind`, so any kind
                            // ending in "avatar" or "cover" is labelled that way. Everything else
                            // is "File".
                            val kind = if (row.kind.endsWith("avatar")) wt(zh, "头像", "Avatar")
                            else if (row.kind.endsWith("cover")) wt(zh, "封面", "Cover")
                            else wt(zh, "文件", "File")
                            // Only the status "rejected" reads as unavailable. Any other status,
                            // including empty, reads as uploaded.
                            val state = if (row.status == "rejected") wt(zh, "不可用", "Unavailable")
                            else wt(zh, "已上传", "Uploaded")
                            Text("$kind · $state", style = Tokens.metadata)
                            // Removal is offered only on company and product file routes with
                            // upload rights. It goes through `ask` before `removeFile` runs for
                            // that row.
                            if (!personal && model.page.canUpload) TextButton(
                                {
                                    ask(
                                        confirmText, confirm, wt(
                                            zh, "只解除当前草稿的文件绑定，已公开版本保持原样。",
                                            "Remove only this draft binding; published versions stay unchanged."
                                        )
                                    ) { model.removeFile(app, row) }
                                },
                                Modifier.heightIn(min = 48.dp),
                                enabled = !model.busy && !model.needsRefresh
                            ) { Text(wt(zh, "移除", "Remove")) }
                        }
                    }
                    // The empty text is held back while loading or after a failure, so it never
                    // appears for a list that simply did not load.
                    if (!model.busy && !model.failed && model.page.items.isEmpty()) Text(
                        wt(zh, "暂无已上传文件", "No uploaded files"), style = Tokens.body
                    )
                }
                "news", "quote" -> model.submission?.let { submission ->
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        submission.fields.forEach { field ->
                            MemberEditorField(field, !model.busy) { model.editSubmission(field.name, it) }
                        }
                        // Only news has a separate draft save, and it needs unsaved edits.
                        if (submission.kind == "news") {
                            OutlinedButton(
                                {
                                    model.saveNewsDraft(app)
                                }, Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                    .testTag("news_save_draft"), enabled = !model.busy && !model.needsRefresh &&
                                        model.dirty
                            ) { Text(wt(zh, "保存草稿", "Save draft")) }
                        }
                        // Submit is not gated on `dirty`, so unchanged content can still be
                        // submitted. It always passes through `ask` first.
                        Button(
                            {
                                ask(
                                    confirmText, confirm, wt(
                                        zh, "确认提交当前内容？状态以服务端回执为准。",
                                        "Submit this content? The server determines its publication state."
                                    )
                                ) { model.publish(app) }
                            }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("member_publish"),
                            enabled = !model.busy && !model.needsRefresh
                        ) { Text(wt(zh, "提交", "Submit")) }
                    }
                }
                "products", "enterpriseProducts" -> model.product?.let { product ->
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Creating a draft is disabled while edits are unsaved. It asks for
                        // confirmation, then calls `saveProduct` with "create".
                        if (product.canCreate) Button(
                            {
                                ask(confirmText, confirm, wt(zh, "新建产品草稿？", "Create a new product draft?")) {
                                    model.saveProduct(app, "create")
                                }
                            },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !model.busy && !model.dirty && !model.needsRefresh,
                        ) { Text(wt(zh, "新建", "New")) }
                        // Each list entry reloads the screen with that product's id. Unsaved edits
                        // make the switch wait behind `ask`.
                        product.items.forEach { (id, title) ->
                            TextButton({
                                val reload = {
                                    model.reload(app, productId = id)
                                }
                                if (model.dirty) {
                                    ask(
                                        confirmText, confirm, wt(
                                            zh, "切换产品会放弃未保存修改。",
                                            "Switching products discards unsaved edits."
                                        ), reload
                                    )
                                } else reload()
                            }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !model.busy) { Text(title) }
                        }
                        // A page number above zero means that page exists. Paging reloads with the
                        // current product id and passes false as the second argument. It is
                        // disabled while dirty rather than asking for confirmation.
                        Row {
                            if (product.previous > 0) TextButton(
                                { model.reload(app, false, product.id, product.previous) },
                                enabled = !model.busy && !model.dirty
                            ) { Text(wt(zh, "上一页", "Previous")) }
                            if (product.next > 0) TextButton(
                                { model.reload(app, false, product.id, product.next) },
                                enabled = !model.busy && !model.dirty
                            ) { Text(wt(zh, "下一页", "Next")) }
                        }
                        // Details appear only for a selected product with an id above zero. With
                        // id 0, the body shows just the create button, the list and paging.
                        if (product.id > 0L) {
                            Text("#${product.id} · ${
                                publicationLabel(
                                    product.status,
                                    zh
                                )
                            }", style = Tokens.title)
                            if (product.policy.isNotEmpty()) Text(product.policy, style = Tokens.hint)
                            if (product.translations.isNotEmpty()) Text(product.translations, style = Tokens.hint)
                            // Fields are editable only when the product allows editing and nothing
                            // is running.
                            product.fields.forEach { field ->
                                MemberEditorField(field, !model.busy && product.editable) {
                                    model.editProduct(field.name, it)
                                }
                            }
                            // Non-personal products link to their files route, and the route
                            // carries the product id. The link is disabled while dirty.
                            if (!product.personal) TextButton(
                                { model.open(MemberRoute("productFiles", product.id), app) },
                                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                enabled = !model.busy && !model.dirty
                            ) { Text(wt(zh, "产品文件", "Product files")) }
                            // The three actions go through `saveProduct` with "save", "publish" or
                            // "submit_private". Only plain save requires `dirty`. Publish and
                            // private submit can run without edits and always confirm first.
                            if (product.editable) Button(
                                { model.saveProduct(app, "save") },
                                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("product_save"),
                                enabled = !model.busy && !model.needsRefresh && model.dirty,
                            ) { Text(wt(zh, "保存", "Save")) }
                            if (product.canPublish) Button(
                                {
                                    ask(
                                        confirmText, confirm, wt(
                                            zh, "确认保存并发布？公开状态以服务端检查结果为准。",
                                            "Save and publish? Visibility depends on server checks."
                                        )
                                    ) { model.saveProduct(app, "publish") }
                                },
                                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("product_publish"),
                                enabled = !model.busy && !model.needsRefresh,
                            ) { Text(wt(zh, "发布", "Publish")) }
                            if (product.canSubmitPrivate) OutlinedButton(
                                {
                                    ask(
                                        confirmText, confirm, wt(
                                            zh, "提交平台检查并保持私有？",
                                            "Submit for checks and keep private?"
                                        )
                                    ) { model.saveProduct(app, "submit_private") }
                                },
                                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                enabled = !model.busy && !model.needsRefresh,
                            ) { Text(wt(zh, "提交检查", "Submit for checks")) }
                        }
                    }
                }
                else -> {
                    // Turning visitor recording off asks first, because it also clears records;
                    // turning it on calls `privacy` directly. Clear keeps the current switch value
                    // and passes true as the third argument.
                    if (model.route.feature == "visitor") Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Row {
                            Text(
                                wt(zh, "访客记录（双方允许时）", "Record visits when both members allow"),
                                Modifier.weight(1f), style = Tokens.body
                            )
                            Switch(
                                model.page.visitsEnabled,
                                { enabled ->
                                    if (!enabled) ask(
                                        confirmText, confirm, wt(
                                            zh, "关闭并清除账号相关访客记录？",
                                            "Disable and clear account-related visit records?"
                                        )
                                    ) { model.privacy(app, false) } else model.privacy(app, true)
                                },
                                enabled = !model.busy && !model.failed && !model.needsRefresh
                            )
                        }
                        TextButton(
                            {
                                ask(
                                    confirmText, confirm, wt(
                                        zh, "清除账号相关访客记录？",
                                        "Clear account-related visit records?"
                                    )
                                ) { model.privacy(app, model.page.visitsEnabled, true) }
                            },
                            Modifier.heightIn(min = 48.dp),
                            enabled = !model.busy && !model.failed && !model.needsRefresh
                        ) { Text(wt(zh, "清除记录", "Clear records")) }
                    }
                    // These four routes share one set of tabs. Picking a tab opens that route
                    // through the model.
                    if (model.route.feature in setOf("friend", "requests", "search", "blocked")) MemberChoices(
                        listOf("friend", "requests", "search", "blocked").map { it to serviceTitle(it, zh) },
                        model.route.feature, !model.busy
                    ) { model.open(MemberRoute(it), app) }
                    // The message summary hands back a route name, which is opened the same way as
                    // a tab.
                    if (model.route.feature in setOf("message", "notifications")) MemberMessageSummary(
                        app, model.busy
                    ) { model.open(MemberRoute(it), app) }
                    // The search box edits `query` through `model::search`. Submitting the search
                    // reloads the list.
                    if (model.route.feature in setOf("friend", "search", "following", "followers", "message")) Search(
                        model.query, model::search, wt(zh, "搜索昵称或用户名", "Search name or username"),
                        Modifier.padding(horizontal = 12.dp).heightIn(min = 48.dp)
                    ) { model.reload(app) }
                    // The count is the number of items loaded so far, so it grows as "Load more"
                    // appends pages.
                    if (model.route.feature in setOf("favorite", "like", "history")) {
                        val size = model.page.items.size
                        Text(
                            if (zh) "已加载 $size 条记录" else "$size records loaded",
                            Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = Tokens.metadata
                        )
                    }
                    // Chat uses `reverseLayout`, so item 0 sits at the bottom of the list.
                    LazyColumn(
                        Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        reverseLayout = model.route.feature == "chat",
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        val rows = model.page.items
                        // Each key joins kind, url and id with ":". For example, kind "x", an
                        // empty url and id 7 give "x::7". LazyColumn needs every key to be unique,
                        // so that combination must differ across rows. Each row is built as a
                        // `MemberRowItem` and invoked with the item scope and its index.
                        items(rows.size, key = {
                            listOf(rows[it].kind, rows[it].url, rows[it].id.toString()).joinToString(":")
                        }) { MemberRowItem(rows, model, app, me, zh, confirmText, confirm)(this, it) }
                        // As in the file list, the empty text appears only when idle and not
                        // failed.
                        if (!model.busy && !model.failed && model.page.items.isEmpty()) item {
                            Text(wt(zh, "暂无内容", "Nothing here yet"), style = Tokens.body)
                        }
                        // "Load more" passes true as the second argument to `reload`, unlike the
                        // paging buttons, which pass false.
                        if (model.page.hasMore) item {
                            TextButton({ model.reload(app, true) }) { Text(wt(zh, "加载更多", "Load more")) }
                        }
                    }
                    // Mark as read appears only for a chat that has messages.
                    if (model.route.feature == "chat" && model.page.items.isNotEmpty()) TextButton(
                        { model.action(app, "read") },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("chat_mark_read"),
                        enabled = !model.busy && !model.needsRefresh
                    ) { Text(wt(zh, "标记已读", "Mark as read")) }
                    // The composer is shared by chat and suggestion. It reads the draft from
                    // `body`, not from the model, so the field shows whatever the caller passes on
                    // the next composition.
                    if (model.route.feature in setOf("chat", "suggestion")) Column(
                        Modifier.fillMaxWidth().imePadding().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Input is cut with `take`: at 2000 characters for suggestions and 4000
                        // for chat. A longer paste is truncated rather than rejected.
                        OutlinedTextField(
                            body,
                            { model.editMessage(it.take(if (model.route.feature == "suggestion") 2000 else 4000)) },
                            Modifier.fillMaxWidth().heightIn(max = 200.dp),
                            enabled = !model.busy,
                            label = { Text(wt(zh, "内容", "Message")) },
                            maxLines = 5
                        )
                        // Validity uses the trimmed length. For example, "  hi  " trims to 2
                        // characters, which is enough for chat (1..4000) but too short for a
                        // suggestion (5..2000).
                        val length = body.trim().length
                        val valid = !model.busy && !model.needsRefresh &&
                            (if (model.route.feature == "suggestion") length in 5..2000 else length in 1..4000)
                        Button(
                            {
                                // Chat sends with the action "send" and suggestions with
                                // "feedback". The untrimmed `body` is what gets sent.
                                ask(confirmText, confirm, wt(zh, "确认发送当前内容？", "Send this message?")) {
                                    model.action(
                                        app, if (model.route.feature == "chat") "send" else "feedback",
                                        body = body
                                    )
                                }
                            },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = valid
                        ) { Text(wt(zh, "发送", "Send")) }
                    }
                }
            }
        }
    }
}
