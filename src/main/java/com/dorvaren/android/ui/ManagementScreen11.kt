/*
 * Renders one management route as a Compose column. A header row holds Back, the title and Reload,
 * followed by busy, error and notice lines. Below that comes either a paged company article list,
 * for feature "articles", or a scrolling editor for company, site, article or buying-response
 * state. Everything drawn is read from the ManageState passed in, and edits, loads and submissions
 * are sent to ManagementModel methods together with the AppModel. Actions that publish, delete,
 * reload over edits or submit go through ask, so they run only after the caller's confirmation
 * dialog accepts them. The zh flag picks the language of every label, and mw is always given the
 * Chinese text first and the English text second.
 */
package com.dorvaren.android.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.ManageRoute
import com.dorvaren.android.ManageState
import com.dorvaren.android.ManagementModel
import com.dorvaren.android.data.EditorField

/**
 * route.feature selects which layout is drawn, and route.kind is forwarded unchanged to
 * model.open. requestConfirmation accepts a nullable pair, but this function only ever passes a
 * non-null one. chooser is launched with an array of MIME type strings when the user adds an
 * article attachment.
 */
@Composable
internal fun ManagementRouteContent(
    route: ManageRoute,
    state: ManageState,
    model: ManagementModel,
    app: AppModel,
    close: () -> Unit,
    zh: Boolean,
    title: String,
    requestConfirmation: (Pair<String, () -> Unit>?) -> Unit,
    chooser: ActivityResultLauncher<Array<String>>,
) {
    // Queues an action that runs only after the user confirms the message.
    fun ask(message: String, action: () -> Unit) {
        // The nullable parameter type lets the caller clear a pending confirmation elsewhere; this
        // helper always passes a message paired with its callback.
        requestConfirmation(message to action)
    }

    // Back never calls close directly; close is handed to leaveScreen together with
    // requestConfirmation, so leaveScreen decides whether and when close runs.
    fun leave() {
        // Leaving is delegated to leaveScreen. It opens the same confirmation dialog, for example
        // when there are unsent changes.
        leaveScreen(model, zh, app, close, requestConfirmation)
    }

    // The test tag carries the feature name, for example "management_articles", so tests can tell
    // routes apart.
    Column(
        Modifier
            .fillMaxSize()
            .testTag("management_${route.feature}"),
    ) {
        // The title takes weight 1f, so it fills the width between the Back button on the left and
        // the optional Reload button on the right.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { leave() },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(if (zh) "返回" else "Back") }
            Text(
                title,
                Modifier.weight(1f),
                style = Tokens.title,
            )
            // Reload is removed entirely while a request is busy, so this button cannot start a
            // second load on top of one already running.
            if (!state.busy) {
                TextButton(onClick = {
                    if (model.dirty) ask(mw(zh, "重新读取会放弃当前未提交修改。", "Reloading discards unsent changes.")) {
                        model.load(app)
                    } else model.load(app)
                }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(if (zh) "重新读取" else "Reload")
                }
            }
        }
        // The indeterminate bar appears only while busy and takes no space otherwise.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Error and notice are checked independently, so both lines can show at once. Each appears
        // only when its string is non-empty.
        if (state.error.isNotEmpty()) Text(
            state.error,
            Modifier.padding(12.dp),
            style = Tokens.hint,
            color = MaterialTheme.colorScheme.error,
        )
        if (state.notice.isNotEmpty()) Text(
            state.notice,
            Modifier.padding(12.dp),
            style = Tokens.hint,
            color = Tokens.button,
        )
        // Only the "articles" feature gets the list layout; every other feature value falls
        // through to the editor column in the else branch.
        if (route.feature == "articles") {
            val page = state.articles
            // Until the article page has loaded, nothing is drawn below the header and status
            // lines.
            if (page != null) {
                Text(
                    page.company.name,
                    Modifier.padding(horizontal = 16.dp),
                    style = Tokens.body,
                )
                // The search box reads state.input and reports keystrokes to model.input. The
                // trailing lambda calls model.filter(app) without a status, leaving the status
                // choice to the model.
                Search(
                    state.input,
                    model::input,
                    mw(zh, "搜索本企业标题", "Search company titles"),
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    "company_article_search",
                ) { model.filter(app) }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The status chips pair a server status string with a label, and the empty
                    // string stands for All. The active state.status gets an asterisk, so with
                    // status "pending" the English chip reads "Pending*", and with "" it reads
                    // "All*".
                    listOf(
                        "" to mw(zh, "全部", "All"),
                        "draft" to mw(zh, "草稿", "Draft"),
                        "pending" to mw(zh, "待审核", "Pending"),
                        "published" to mw(zh, "已发布", "Published"),
                        "rejected" to mw(zh, "未通过", "Rejected"),
                    ).forEach { (value, label) ->
                        TextButton(onClick = { model.filter(app, value) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy) {
                            Text(label + if (state.status == value) "*" else "")
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    // Refresh calls filter with reset = true rather than a status value; like the
                    // chips, it is disabled while busy.
                    TextButton(onClick = { model.filter(app, reset = true) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy) { Text(if (zh) "刷新" else "Refresh") }
                    // Write appears only when page.canCreate is true. It opens the article editor
                    // with the company id but no row id.
                    if (page.canCreate) TextButton(onClick = {
                        model.open("article", app, route.kind, companyId = page.company.id)
                    }, modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("company_article_create"), enabled = !state.busy) {
                        Text(if (zh) "新建文章" else "Write")
                    }
                }
                // The batch row exists only when page.canBatch is true. Both buttons also need a
                // non-empty selection, a non-busy state and no pending refresh.
                if (page.canBatch) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Saving the order sends the "order" batch action after confirmation; the
                        // order itself comes from earlier move calls held in the model.
                        TextButton(onClick = {
                            ask(mw(zh, "保存所选文章的排序？", "Save the selected article order?")) {
                                model.batch(app, "order")
                            }
                        }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy && !state.needsRefresh && state.selected.isNotEmpty()) {
                            Text(if (zh) "保存排序" else "Save order")
                        }
                        // Delete sends the "delete" batch action over state.selected only after
                        // the user accepts the warning about server deletion rules.
                        TextButton(onClick = {
                            ask(mw(zh, "删除所选企业内容？公开内容将受服务端删除规则影响。", "Delete selected company content? Server deletion rules will apply.")) {
                                model.batch(app, "delete")
                            }
                        }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy && !state.needsRefresh && state.selected.isNotEmpty()) {
                            Text(if (zh) "删除" else "Delete")
                        }
                    }
                }
                // Weight 1f makes the list take whatever height remains below the header and
                // controls, so only the list scrolls.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by row.id, so each card keeps its own remembered state when
                    // move reorders rows. LazyColumn requires these ids to be unique within
                    // page.rows and throws on a duplicate key.
                    items(page.rows, key = { it.id }) { row ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .semantics {
                                    contentDescription =
                                        if (zh) "用法文章，打开详情" else "Usage article, open details"
                                }
                                .clickable(
                                    enabled = !state.busy && row.editable,
                                    onClickLabel = if (zh) "打开文章" else "Open article",
                                ) { model.open("article", app, route.kind, row.id, page.company.id) }
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The checkbox exists only in batch mode and is enabled only
                                    // for rows with a non-empty updated value. Its callback
                                    // ignores the new checked value and toggles through
                                    // model.selectArticle, so the box always reflects
                                    // state.selected.
                                    if (page.canBatch) Checkbox(
                                        row.id in state.selected,
                                        { checked ->
                                            model.selectArticle(row.id)
                                        },
                                        enabled = !state.busy && row.updated.isNotEmpty(),
                                    )
                                    Text(
                                        row.title,
                                        Modifier.weight(1f),
                                        style = Tokens.body,
                                        maxLines = 2,
                                    )
                                }
                                // Status, updated time and category are shown as plain text; only
                                // the category is clipped, to two lines with an ellipsis.
                                Text(
                                    row.status,
                                    style = Tokens.hint,
                                )
                                Text(
                                    row.updated,
                                    style = Tokens.hint,
                                )
                                Text(
                                    row.category,
                                    style = Tokens.body,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Each row gets its own scrolling control strip in batch mode, so
                                // the four buttons stay reachable on narrow screens.
                                if (page.canBatch) {
                                    Row(
                                        Modifier.horizontalScroll(rememberScrollState()),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Up and Down are enabled only for editable rows.
                                        // Other rows keep the buttons visible but disabled.
                                        TextButton(onClick = { model.move(row.id, -1) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy && row.editable) {
                                            Text(
                                                if (zh) "上移" else "Up"
                                            )
                                        }
                                        TextButton(onClick = { model.move(row.id, 1) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy && row.editable) {
                                            Text(
                                                if (zh) "下移" else "Down"
                                            )
                                        }
                                        // Edit has no enabled condition, so it stays active while
                                        // busy and on rows whose editable flag is false. It opens
                                        // the same editor as the card click.
                                        TextButton(onClick = {
                                            model.open("article", app, route.kind, row.id, page.company.id)
                                        }, modifier = Modifier.heightIn(min = 48.dp)) {
                                            Text(
                                                if (zh) "编辑" else "Edit"
                                            )
                                        }
                                        // Preview opens the row's public page, and it stays
                                        // enabled while busy.
                                        TextButton(
                                            onClick = { model.read(row) },
                                            modifier = Modifier
                                                .heightIn(min = 48.dp)
                                                .testTag("company_article_preview_${row.id}"),
                                        ) {
                                            Text(if (zh) "预览" else "Preview")
                                        }
                                    }
                                    // The explanatory hint is repeated under every row whenever
                                    // batch mode is on.
                                    Text(
                                        if (zh) "批量管理可使用上移和下移调整顺序，也可进入单篇编辑。" else "Batch management uses move controls; editing remains one article at a time.",
                                        style = Tokens.hint,
                                    )
                                }
                            }
                        }
                    }
                    // The placeholder is added as a separate item after the rows, so it shows only
                    // when the page has none.
                    if (page.rows.isEmpty()) item {
                        Text(if (zh) "暂无文章" else "No articles.")
                    }
                    // Load more is always the last item. It is enabled while page.page is below
                    // page.pages, so page 2 of 3 requests page 3, while page 3 of 3, or any page
                    // with pages at 0, leaves it disabled.
                    item {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            TextButton(onClick = {
                                model.page(app, page.page + 1)
                            }, modifier = Modifier.heightIn(min = 48.dp), enabled = !state.busy && page.page < page.pages) { Text(if (zh) "加载更多" else "Load more") }
                        }
                    }
                }
            }
        } else Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fields come from the first loaded section in the order company, site, article, so if
            // several are present the company wins. When none is loaded, no fields are drawn.
            val fields: List<EditorField> =
                state.company?.fields ?: state.site?.fields ?: state.article?.fields
                ?: emptyList()
            // Every editor control is gated on writable, which turns false while busy, while a
            // refresh is required, or once the task is finished.
            val writable = !state.busy && !state.needsRefresh && !state.finished
            (state.company?.company ?: state.site?.company ?: state.article?.company)
                ?.let {
                    // The heading uses the same company, site, article precedence as the fields
                    // and is skipped when none of them carries a company.
                    Text(
                        it.name,
                        style = Tokens.title
                    )
                }
            // This hint appears whenever the model reports edits that have not been sent yet.
            if (model.dirty) Text(
                mw(zh, "有尚未提交的修改", "Unsent changes"),
                style = Tokens.hint
            )
            // Each field receives writable plus model::edit and model::editRich as change
            // callbacks, so the fields hold no values of their own.
            fields.forEach {
                ManagementField(
                    it,
                    writable,
                    model::edit,
                    model::editRich,
                )
            }
            val company = state.company
            if (company != null) {
                // Start appears only when company.canStart is true and sends the "start" action
                // after confirmation.
                if (company.canStart) Button(
                    onClick = {
                        ask(mw(zh, "创建当前账号的企业草稿？", "Create a company draft for this account?")) {
                            model.save(app, "start")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = writable,
                ) {
                    Text(if (zh) "开始" else "Start")
                }
                // When company.actions is empty and canStart is false, a hint saying editing is
                // not permitted takes the place of the buttons.
                if (company.actions.isNotEmpty()) {
                    // The files button shows only under the "company" feature. It opens the
                    // "files" route with the nested company id, or 0L when that is absent, and
                    // needs no unsent changes, so edits must be sent or discarded first.
                    if (route.feature == "company") {
                        OutlinedButton(
                            onClick = {
                                model.open("files", app, id = company.id, companyId = company.company?.id ?: 0L)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = writable && !model.dirty,
                        ) { Text(if (zh) "通过并管理文件" else "Pass and manage files") }
                    }
                    // One button is drawn per action string, in list order. Each asks the same
                    // confirmation text whatever the action, then passes the raw string to
                    // model.save.
                    company.actions.forEach { action ->
                        Button(
                            onClick = {
                                ask(mw(zh, "提交当前企业资料？公开状态以服务端回执为准。", "Submit these company details? Visibility follows the server receipt.")) {
                                    model.save(
                                        app,
                                        action,
                                    )
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = writable,
                        ) {
                            // Labels map known action strings. Anything else, such as a
                            // hypothetical "submit", falls through to the Submit review label.
                            Text(
                                when (action) {
                                    "save" -> if (zh) "保存草稿" else "Save draft"
                                    "save_local" -> if (zh) "保存到本地草稿" else "Save local draft"
                                    "approve" -> if (zh) "通过并发布" else "Approve and publish"
                                    "reject" -> if (zh) "驳回" else "Reject"
                                    "freeze" -> if (zh) "冻结" else "Freeze"
                                    "unfreeze" -> if (zh) "解冻" else "Unfreeze"
                                    "retire" -> if (zh) "关停" else "Retire"
                                    "archive" -> if (zh) "销毁档案" else "Archive"
                                    "publish" -> if (zh) "发布" else "Publish"
                                    "resubmit" -> if (zh) "再次提交" else "Resubmit"
                                    "appeal" -> if (zh) "申请复审" else "Appeal"
                                    "cancel_appeal" -> if (zh) "取消复审" else "Cancel appeal"
                                    "unpublish" -> if (zh) "下架" else "Unpublish"
                                    "request_payment" -> if (zh) "生成付款二维码" else "Request payment QR"
                                    "cancel_payment" -> if (zh) "取消付款" else "Cancel payment"
                                    "resubmit_reinstatement" -> if (zh) "再次提交复审" else "Resubmit review"
                                    else -> if (zh) "提交审核" else "Submit review"
                                }
                            )
                        }
                    }
                } else if (!company.canStart) Text(
                    mw(zh, "当前企业状态或角色不允许编辑", "Current company state or role does not permit editing"),
                    style = Tokens.hint
                )
            }
            // The site section has three parts: a save button, a publish button and the revision
            // history.
            val site = state.site
            if (site != null) {
                // Saving the website draft to the server needs no confirmation and sends the
                // "save" action.
                Button(
                    onClick = { model.save(app, "save") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = writable
                ) {
                    Text(if (zh) "保存到服务器草稿" else "Save server draft")
                }
                // Publishing needs writable, no unsent changes and site.canPublish, so what gets
                // published is always the draft already saved on the server.
                OutlinedButton(
                    onClick = {
                        ask(mw(zh, "发布服务器已保存的网站草稿？", "Publish the website draft saved on the server?")) {
                            model.save(app, "publish")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = writable && !model.dirty && site.canPublish,
                ) { Text(if (zh) "发布到公开站点" else "Publish to site") }
                // The history heading is drawn only when there is at least one revision.
                if (site.revisions.isNotEmpty()) Text(
                    mw(zh, "网站版本历史", "Website history"),
                    style = Tokens.title
                )
                // Each revision becomes a restore button whose action embeds the id, so revision
                // 42 sends "restore:42". It is disabled while changes are unsent so a restore
                // cannot silently replace them.
                site.revisions.forEach { version ->
                    OutlinedButton(
                        onClick = {
                            ask(mw(zh, "将此版本恢复为草稿？公开网站保持原样，发布需另行确认。", "Restore this version to draft? Publishing requires a separate confirmation.")) {
                                model.save(
                                    app,
                                    "restore:${version.id}",
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = writable && !model.dirty,
                    ) {
                        // The label joins the id and time, for example "#42 · " followed by the
                        // revision's time string.
                        Text(
                            "#${version.id} · ${version.time}"
                        )
                    }
                }
            }
            val article = state.article
            if (article != null) {
                // The attachment controls appear only while article.id is 0L; an article with any
                // other id shows just the progress line and the submit button.
                if (article.id == 0L) {
                    Text(
                        mw(zh, "最多3个附件：图片20MB以内，MP4/MOV视频100MB以内。", "Up to3 files: images up to20MB, MP4/MOV videos up to100MB."),
                        style = Tokens.hint,
                    )
                    // The picker offers JPEG, PNG, WebP, MP4 and QuickTime. It is enabled while
                    // fewer than three files are held, so at two files it works and at three it is
                    // disabled. The size limits in the hint are not checked here.
                    OutlinedButton(
                        onClick = {
                            chooser.launch(
                                arrayOf(
                                    "image/jpeg",
                                    "image/png",
                                    "image/webp",
                                    "video/mp4",
                                    "video/quicktime",
                                )
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = writable && state.files.size < 3,
                    ) { Text(if (zh) "添加附件" else "Add file") }
                    // Files are numbered from 1. The size uses integer division by 1024, so 1536
                    // bytes shows "1KB" and anything under 1024 bytes shows "0KB". Remove passes
                    // the zero-based list index.
                    state.files.forEachIndexed { index, file ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                "${index + 1}. ${file.mime} · ${file.file.bytes / 1024}KB",
                                Modifier.weight(1f),
                                style = Tokens.hint,
                            )
                            TextButton(
                                onClick = {
                                    model.removeFile(
                                        index
                                    )
                                },
                                modifier = Modifier.heightIn(min = 48.dp),
                                enabled = writable,
                            ) { Text(if (zh) "排除" else "Remove") }
                        }
                    }
                }
                // Upload percentage is shown only while writing and only when at least one file is
                // attached.
                if (state.writing && state.files.isNotEmpty()) Text(
                    "${state.progress}%",
                    style = Tokens.hint
                )
                // The submit button is shown for every loaded article, new or not, and always
                // sends the "submit" action after confirmation.
                Button(
                    onClick = {
                        ask(mw(zh, "提交当前企业文章？请返回列表核对审核及公开状态。", "Submit this company article? Check review and visibility in the list.")) {
                            model.save(
                                app,
                                "submit",
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = writable,
                ) {
                    Text(if (zh) "提交文章" else "Submit article")
                }
            }
            // state.allowed is a nullable Boolean. False shows the eligibility notice, true shows
            // the form unless the task is finished, and null shows neither.
            if (route.feature == "buying") {
                if (state.allowed == false) Text(
                    mw(zh, "仅服务该市场及品类的已审核供应商可以回复，不能回复自己的需求。", "Only matching reviewed suppliers can respond; owners cannot reply to their own request."),
                    style = Tokens.body
                )
                if (state.allowed == true && !state.finished) {
                    // The text comes from state.message and each change goes to model.message; the
                    // box is at least 220dp tall for long replies.
                    OutlinedTextField(
                        state.message,
                        model::message,
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 220.dp)
                            .testTag("buying_response_message"),
                        enabled = writable,
                        textStyle = Tokens.input,
                        label = { Text(if (zh) "专业回复（20-5000字）" else "Response (20-5000 characters)") },
                    )
                    // Counting code points means an emoji counts as one character, not two UTF-16
                    // units. For example, 19 letters plus one emoji have a length of 21 but a
                    // count of 20. When not writable the count is forced to 0.
                    val count = if (writable) {
                        state.message.codePointCount(
                            0,
                            state.message.length
                        )
                    } else 0
                    // Send is enabled only for 20 to 5000 code points. Because count is 0 whenever
                    // writable is false, this single range check also covers the busy, refresh and
                    // finished states.
                    Button(
                        onClick = {
                            ask(mw(zh, "向该采购需求提交回复？", "Submit this response to the buying request?")) {
                                model.save(
                                    app,
                                    "send",
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("buying_response_submit"),
                        enabled = count in 20..5000,
                    ) {
                        Text(if (zh) "提交回复" else "Send response")
                    }
                }
            }
        }
    }
}
