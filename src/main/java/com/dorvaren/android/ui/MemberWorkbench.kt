/*
 * Builds the member workbench in Compose, plus the all-services list and the user's own company
 * page. MemberWorkbench shows a spinner until WorkbenchModel has synced to the current account,
 * session and language. It then renders the content, a failure dialog and a publish bottom sheet.
 * Grid, sheet and stat taps go through memberWorkbenchAction, which maps each key to a destination
 * string for MemberModel.open. Tool keys are checked before the sign-in gate. The open sheet, the
 * detail route and the failure flag are remembered per account and session scope, so switching
 * either one drops them.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.R
import com.dorvaren.android.WorkbenchModel
import com.dorvaren.android.data.ManagedCompany
import com.dorvaren.android.data.MemberArticleTabs
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberQuery
import com.dorvaren.android.data.ORIGIN
import com.dorvaren.android.data.ToolContracts

import java.util.concurrent.CancellationException

/**
 * Keys here are the values `memberWorkbenchAction` matches on. A key with no explicit branch falls through
 * to "workspace:<key>".
 */
internal val personal = listOf(
    WorkbenchEntry("profile", "我的主页", "My profile", R.drawable.member_profile),
    WorkbenchEntry("publish", "发布", "Publish", R.drawable.member_publish),
    WorkbenchEntry("draft", "草稿箱", "Drafts", R.drawable.member_draft),
    WorkbenchEntry("friend", "加好友", "Add friends", R.drawable.member_friend),
    WorkbenchEntry("message", "消息私信", "Inbox", R.drawable.member_message),
    WorkbenchEntry("edit", "个人资料\n管理", "Edit profile", R.drawable.member_edit),
    WorkbenchEntry("verify", "认证申请", "Verify", R.drawable.member_verify),
    WorkbenchEntry("history", "浏览历史", "History", R.drawable.member_history),
    WorkbenchEntry("visitor", "访客信息", "Visitors", R.drawable.member_visitor),
    WorkbenchEntry("all", "全部功能", "All services", R.drawable.member_all)
)

/**
 * Several keys here, such as "tradeTools", "tradeSystem", "about" and "contact", have no branch of
 * their own in memberWorkbenchAction. They open as "tool:<key>" when ToolContracts.entries
 * contains them and otherwise fall through to "workspace:<key>". The "product" key also appears in
 * the publish list and reaches the same branch from either place.
 */
internal val business = listOf(
    WorkbenchEntry("company", "企业主页", "Company", R.drawable.member_company),
    WorkbenchEntry("files", "资料管理", "Documents", R.drawable.member_files),
    WorkbenchEntry("intro", "公司简介", "Introduction", R.drawable.member_intro),
    WorkbenchEntry("product", "产品管理", "Products", R.drawable.member_product),
    WorkbenchEntry("companyNews", "资讯管理", "News", R.drawable.member_news),
    WorkbenchEntry("companyKnowledge", "文章管理", "Articles", R.drawable.member_works),
    WorkbenchEntry("tradeLearning", "外贸学习", "Learning", R.drawable.member_learn),
    WorkbenchEntry("tradeTools", "外贸工具", "Trade tools", R.drawable.member_tool),
    WorkbenchEntry("tradeSystem", "外贸系统", "Trade system", R.drawable.member_system),
    WorkbenchEntry("livestockNavigation", "畜牧导航", "Navigation", R.drawable.member_navigation),
    WorkbenchEntry("about", "关于我们", "About us", R.drawable.member_about),
    WorkbenchEntry("contact", "联系我们", "Contact us", R.drawable.member_contact)
)

/**
 * Entries for the publish sheet. Their keys go through the same `memberWorkbenchAction` dispatch as the
 * grid.
 */
private val publish = listOf(
    WorkbenchEntry("discussion", "论坛帖子", "Community post", R.drawable.member_discussion),
    WorkbenchEntry("news", "发布资讯", "News", R.drawable.member_news),
    WorkbenchEntry("product", "发布产品", "Product", R.drawable.member_product),
    WorkbenchEntry("quote", "行情报价", "Market quote", R.drawable.member_quote)
)

/**
 * Rendered from top to bottom: a detail route if one is set, else a spinner while the model is
 * stale, else the grid content followed by the optional dialog and sheet overlays.
 */
@Composable
fun MemberWorkbench(app: AppModel, member: MemberModel) {
    // The explicit keys keep these instances apart from other WorkbenchModel or CommunityModel
    // instances held by the same ViewModel owner.
    val workbench = viewModel<WorkbenchModel>(key = "member-workbench")
    val community = viewModel<CommunityModel>(key = "local-favorites")
    // For example, account 42 with session version 3 gives "42:3". A new value re-runs sync and
    // resets every state remembered with this scope.
    val scope = "${app.account.id}:${app.sessionVersion}"
    val zh = app.language == "zh"
    // Device-saved favorites are read only when the user is signed out and the favorite tab is
    // showing. They are filtered on the first element of each saved pair. In every other case an
    // empty list goes to the content.
    val local = if (!app.account.signedIn && workbench.tab == "favorite") {
        community.localSaved().filter { MemberArticleTabs.articleUrl(it.first) }
    } else {
        emptyList()
    }
    LaunchedEffect(scope, app.language) { workbench.sync(app) }
    // Whatever WorkbenchModelDisposer returns is disposed when this composable leaves composition.
    // Because the key is Unit, scope changes do not trigger it.
    DisposableEffect(Unit) { WorkbenchModelDisposer(workbench) }
    // Keying on scope means a sign-in or session change closes an open sheet, clears the detail
    // route and drops a pending failure dialog.
    val publishOpen = remember(scope) { mutableStateOf(false) }
    val detail = remember(scope) { mutableStateOf<MemberContentRoute?>(null) }
    val failed = remember(scope) { mutableStateOf(false) }
    // This is declared before the early returns, so the grid's scroll position stays remembered
    // while a detail route covers the screen. It is not keyed to scope.
    val gridState = rememberLazyListState()
    val selected = detail.value
    // An open detail route replaces the whole workbench. Back and its close action both clear it,
    // returning to the grid; the detail's own back handler, added after this one, goes first.
    if (selected != null) {
        BackHandler { detail.value = null }
        MemberPublicContent(selected, app, { detail.value = null }, "workbench", selected.url)
        return
    }
    // Until sync records the current values, the model still describes the previous account or
    // language. For example, right after switching from "en" to "zh", workbench.language stays
    // "en" and only the spinner shows.
    if (workbench.scope != scope || workbench.language != app.language) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        MemberWorkbenchContent(
            workbench, member, app, zh, local, publishOpen, failed, detail, gridState
        )
    }
    // failed is handed to MemberWorkbenchContent, so setting it there raises this dialog. Both the
    // OK button and dismissal clear it.
    if (failed.value) AlertDialog(
        onDismissRequest = { failed.value = false },
        confirmButton = { TextButton(onClick = { failed.value = false }) { Text(label(zh, "好", "OK")) } },
        text = { Text(label(zh, "此内容暂不支持打开", "This content cannot be opened yet")) }
    )
    if (publishOpen.value) ModalBottomSheet(onDismissRequest = { publishOpen.value = false }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding()) {
            Text(label(zh, "发布", "Publish"), style = Tokens.title)
            publish.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Button) {
                        // The sheet is closed before dispatching, so it is gone whatever the
                        // destination is. Only a "publish" key would set it back to true, and the
                        // publish list has none.
                        publishOpen.value = false
                        memberWorkbenchAction(member, app, publishOpen, item.key)
                    }.testTag("member_publish_${item.key}"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(painterResource(item.icon), null, Modifier.size(24.dp), tint = Tokens.text)
                    Text(label(zh, item.zh, item.en), style = Tokens.body)
                }
            }
        }
    }
}

// Tool entries open without an account; the keys after the sign-in check need one.
internal fun memberWorkbenchAction(
    member: MemberModel,
    app: AppModel,
    publishOpen: MutableState<Boolean>,
    key: String
) {
    // Branches are tried in order, and the first match wins. For example, "tradeLearning" opens
    // "learning" even when signed out. Signed out, "product" opens "signin". Signed in, "product"
    // opens "workspace:products".
    when {
        key == "publish" -> publishOpen.value = true
        key == "all" -> member.open("all")
        key == "tradeLearning" -> member.open("learning")
        // Every key above the sign-in check, and every key in ToolContracts.entries, opens without
        // an account. That includes "publish", which only opens the sheet.
        ToolContracts.entries.containsKey(key) -> member.open("tool:$key")
        !app.account.signedIn -> member.open("signin")
        key == "companyNews" -> member.open("manage:news")
        key == "companyKnowledge" -> member.open("manage:knowledge")
        key == "product" -> member.open("workspace:products")
        key == "profile" -> member.open("workspace:person")
        key == "edit" -> member.open("workspace:profile")
        key == "draft" -> member.open("workspace:drafts")
        key == "files" -> member.open("workspace:companyFiles")
        key == "intro" -> member.open("manage:introduction")
        // This is the only key that starts a composition instead of opening a destination. It
        // passes 0 together with the current account id and session version.
        key == "discussion" -> member.composeDiscussion(0, app.account.id, app.sessionVersion)
        key == "company" -> member.open("companyHome")
        else -> member.open("workspace:$key")
    }
}

@Composable
internal fun WorkbenchStats(
    app: AppModel, workbench: WorkbenchModel, stacked: Boolean, open: (String) -> Unit
) {
    val zh = app.language == "zh"
    Row(Modifier.fillMaxWidth()) {
        // Each triple holds the key passed to open, the localized title, and a count that is null
        // while the summary is null.
        listOf(
            Triple("following", label(zh, "关注", "Following"), workbench.summary?.following),
            Triple("followers", label(zh, "粉丝", "Followers"), workbench.summary?.followers),
            Triple("receivedLikes", label(zh, "获赞", "Likes"), workbench.summary?.likes)
        ).forEach { (key, title, count) ->
            val tile = Modifier.weight(1f).heightIn(min = 48.dp).clickable(role = Role.Button) { open(key) }
                .testTag("member_stat_$key")
            // Signed-out users always see "—", even if a summary is present. Signed-in users see
            // "—" only while the count is null.
            val number = if (app.account.signedIn) count?.toString() ?: "—" else "—"
            // stacked puts the number above a centered title. Otherwise the number and the title
            // sit on one row 3dp apart.
            if (stacked) Column(tile, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(number, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(title, style = Tokens.metadata, textAlign = TextAlign.Center)
            } else Row(tile, Arrangement.spacedBy(3.dp), Alignment.CenterVertically) {
                Text(number, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(title, style = Tokens.metadata)
            }
        }
    }
}

/** The unread private messages and notifications (`op=messageCounts`); a tap opens that list. */
@Composable
internal fun MemberMessageSummary(app: AppModel, subdued: Boolean, open: (String) -> Unit) {
    val zh = app.language == "zh"
    // The state starts at null and reloads whenever the account, session version or language
    // changes. The old counts stay visible until the new read finishes.
    val counts by produceState<MemberPage?>(null, app.account.id, app.sessionVersion, app.language) {
        // Cancellation is rethrown so that leaving composition or a key change ends the coroutine
        // normally. Any other failure, or being signed out, leaves null, so the titles show
        // without counts.
        value = if (!app.account.signedIn) null else try {
            app.readMember(MemberQuery("messageCounts", app.language))
        } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }
    Row {
        listOf(
            Triple("message", label(zh, "私信", "Messages"), counts?.unreadMessages),
            Triple("notifications", label(zh, "通知", "Notices"), counts?.unreadNotifications)
        ).forEach { (key, title, unread) ->
            TextButton({ open(key) }, Modifier.heightIn(min = 48.dp).testTag("member_unread_$key")) {
                // For example, 3 unread messages gives "Messages 3". A count of 0 or null shows
                // the bare title.
                Text(if (unread != null && unread > 0) "$title $unread" else title,
                    style = Tokens.metadata.copy(color = if (subdued) Tokens.muted else Tokens.text))
            }
        }
    }
}

@Composable
internal fun WorkbenchSection(
    title: String, entries: List<WorkbenchEntry>, columns: Int, zh: Boolean,
    open: (String) -> Unit
) {
    val gap = 4
    // The tag is chosen by reference identity. Only the personal list instance itself gets the
    // personal tag, and any other list, including an equal copy, gets the business tag.
    Column(
        Modifier.padding(horizontal = Tokens.memberGutter).fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)).background(Color.White).padding(Tokens.memberGutter)
            .testTag(
                if (entries === personal) "member_personal_services" else "member_business_services"
            ),
        verticalArrangement = Arrangement.spacedBy(gap.dp)
    ) {
        Text(title, fontWeight = FontWeight.SemiBold, style = Tokens.body)
        // columns must be positive, since chunked throws for zero or less. With 10 personal
        // entries and 4 columns, the rows hold 4, 4 and 2 tiles.
        entries.chunked(columns).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth(), Arrangement.spacedBy(gap.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    Column(
                        Modifier.weight(1f).heightIn(min = Tokens.memberTile)
                            .clickable(role = Role.Button) { open(item.key) }
                            .padding(horizontal = 2.dp, vertical = gap.dp)
                            .testTag("member_menu_${item.key}"),
                        verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painterResource(item.icon),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Tokens.text
                        )
                        Text(
                            label(zh, item.zh, item.en), textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                            style = Tokens.metadata.copy(color = Tokens.text)
                        )
                    }
                }
                // Filler spacers keep tiles in a short last row at the same width as full rows.
                // With 12 business entries and 5 columns, the last row has 2 tiles plus 3 spacers.
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun AllMemberServices(app: AppModel, member: MemberModel) {
    val zh = app.language == "zh"
    // The first element of each pair is both the destination string and the lazy-list key, so
    // entries must stay unique. Compose rejects duplicate keys in a LazyColumn.
    val items = listOf(
        "inquiries" to label(zh, "询盘与留言", "Inquiries and messages"),
        "workspace:suggestion" to label(zh, "产品建议", "Feedback"),
        "settings" to label(zh, "功能设置", "Settings"),
        "workspace:files" to label(zh, "头像、封面与我的文件", "Avatar, cover and my files"),
        "workspace:enterpriseProducts" to label(zh, "企业产品管理", "Company products"),
        "manage:company" to label(zh, "企业资料设置", "Company profile settings"),
        "manage:website" to label(zh, "网站设置", "Website settings"),
        "workspace:notifications" to label(zh, "系统消息", "Notifications"),
        "favorites" to label(zh, "本机收藏", "Device favorites"),
        "tool:livestockNavigation" to label(zh, "畜牧导航", "Livestock navigation"),
        "tool:about" to label(zh, "关于我们", "About us"),
        "tool:contact" to label(zh, "联系我们", "Contact us")
    )
    Column(Modifier.fillMaxSize()) {
        // Back is requested by opening the empty destination.
        TextButton({ member.open("") }, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(label(zh, "返回 · 全部功能", "Back · All services"))
        }
        LazyColumn(Modifier.weight(1f)) {
            items(items.size, key = { items[it].first }) { index ->
                AllMemberServicesItemContent(items, member, app)(this, index)
                HorizontalDivider()
            }
        }
    }
}

@Composable
fun OwnCompanyHome(app: AppModel, close: () -> Unit) {
    val account = app.account.id
    // Unlike the workbench scope, this one includes the language, so a language switch reloads the
    // company.
    val scope = "$account:${app.sessionVersion}:${app.language}"
    val zh = app.language == "zh"
    val company = remember(scope) { mutableStateOf<ManagedCompany?>(null) }
    val loaded = remember(scope) { mutableStateOf(false) }
    val failed = remember(scope) { mutableStateOf(false) }
    val retry = remember(scope) { mutableIntStateOf(0) }
    // The load runs again on any scope change and whenever retry is bumped. The flags are reset
    // first, so a retry shows the spinner instead of the old error.
    LaunchedEffect(scope, retry.intValue) {
        loaded.value = false
        failed.value = false
        try {
            // loaded becomes true only after the read returns, and the company it returns may
            // itself be null.
            company.value = app.companyDraft("profile", account).company
            loaded.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = true
        }
    }
    // There are three outcomes. A company shows its public page. A load that succeeded with no
    // company opens the "company" management screen. Otherwise a back button appears with either a
    // spinner or an error and a retry.
    when (val resolved = company.value) {
        null -> when {
            loaded.value -> ManagementScreen(app, "company", close = close)
            else -> Column(Modifier.fillMaxSize()) {
                TextButton(close, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(label(zh, "返回", "Back"))
                }
                if (failed.value) {
                    Text(
                        label(zh, "企业信息读取失败，请核对权限后重试", "Company unavailable; check access and retry"),
                        style = Tokens.hint
                    )
                    // Incrementing the counter changes the effect key, which restarts the load.
                    TextButton({ retry.intValue += 1 }) { Text(label(zh, "重试", "Retry")) }
                } else CircularProgressIndicator()
            }
        }

        else -> MemberPublicContent(
            MemberContentRoute("business", "$ORIGIN/${app.language}/company/${resolved.id}/", resolved.name),
            app, close, "own-company", scope
        )
    }
}

/**
 * Returns the first string when zh is true and the second otherwise. There is no fallback between
 * the two.
 */
internal fun label(zh: Boolean, cn: String, en: String) = if (zh) cn else en
