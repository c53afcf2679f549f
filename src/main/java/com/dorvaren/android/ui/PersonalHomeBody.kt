/*
 * Builds a member's home page as one lazy list: the identity card comes from the workspace's page
 * home, and the update rows come from a shared PersonalTimelineModel. The timeline is synced under
 * a key built from account, session, language and peer. Update rows render only while the model's
 * scope equals that key, so a page loaded under another key never shows. Retry and load-more
 * buttons call back into the same model, and leaving composition cancels its work.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.PersonalTimelineModel
import com.dorvaren.android.MemberRoute
import com.dorvaren.android.data.MemberHome

@Composable
fun PersonalHomeBody(app: AppModel, workspace: MemberWorkspaceModel, modifier: Modifier = Modifier) {
    // Only the exact value "zh" selects Chinese; any other language falls back to English.
    val zh = app.language == "zh"
    val home = workspace.page.home
    val peer = workspace.route.peer
    // The fixed key returns one timeline instance for every peer under the same owner, which is
    // why the scope check below is needed.
    val timeline: PersonalTimelineModel = viewModel(key = "personal-timeline")
    // For example, account id 7, session version 3, language "en" and peer 42 give "7:3:en:42"; a
    // change to any part restarts the sync.
    val key = "${app.account.id}:${app.sessionVersion}:${app.language}:$peer"
    LaunchedEffect(key) { timeline.sync(key, peer, app) }
    // Registered once with Unit, so cancel runs only when the body leaves composition, not on key
    // changes.
    DisposableEffect(Unit) { onDispose(timeline::cancel) }
    // The sync above is already launched before this early return, so the timeline loads even
    // while home is missing. The message shows only when the workspace is neither busy nor failed.
    if (home == null) {
        if (!workspace.busy && !workspace.failed) {
            Text(localized(zh, "主页信息暂不可用，请刷新", "Profile unavailable. Refresh to retry."), Modifier.padding(16.dp))
        }
        return
    }
    // Both checks must pass: home must say mine and the routed peer must equal the signed-in
    // account id as a Long.
    val isMine = home.mine && peer == app.account.id.toLong()
    LazyColumn(
        modifier = modifier.fillMaxSize().imePadding().testTag("personal_home"),
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item("identity") { PersonalHomeIdentity(home, zh, isMine, workspace, app) }
        // The helper's result is invoked with the item scope to emit its content.
        if (isMine) item("composer") { PersonalHomeBodyItemShortUpdate(app, workspace, timeline)(this) }
        item("timeline-title") { PersonalHomeBodyItemUpdates(timeline, app, zh)(this) }
        if (timeline.scope == key) {
            // Item keys come from each entry's key and must be unique, since LazyColumn rejects
            // duplicate keys.
            items(timeline.page.items.size, key = { timeline.page.items[it].key }) { PersonalHomeBodyItemContent(timeline.page.items, workspace, home, zh)(this, it) }
            if (timeline.busy) item { PersonalHomeLoading() }
            if (timeline.failed) item { PersonalHomeFailed(timeline, app, zh) }
            // The empty hint needs no items and neither a load in progress nor a failure.
            if (!timeline.busy && !timeline.failed && timeline.page.items.isEmpty()) item { PersonalHomeEmpty(zh) }
            // Shown whenever more pages exist, even while busy; the button itself disables during
            // a load.
            if (timeline.page.hasMore) item { PersonalHomeLoadMore(timeline, app, zh) }
        }
    }
}

/**
 * Chooses between the two given strings only; nothing is translated here.
 */
internal fun localized(zh: Boolean, zhText: String, enText: String) = if (zh) zhText else enText

/** The member's card: avatar, name, bio and counts, from the person page's home. */
@Composable
private fun PersonalHomeIdentity(home: MemberHome, zh: Boolean, isMine: Boolean, workspace: MemberWorkspaceModel, app: AppModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp).testTag("personal_identity"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty cover or avatar string skips that image entirely.
        if (home.cover.isNotEmpty()) PrivateImage(home.cover, localized(zh, "封面", "Cover"), Modifier.fillMaxWidth().height(96.dp))
        if (home.avatar.isNotEmpty()) Box(Modifier.size(56.dp).clip(CircleShape)) { PrivateAvatar(home.avatar) }
        Text(home.name, style = Tokens.title)
        if (home.bio.isNotEmpty()) Text(home.bio, style = Tokens.body)
        // Counts are shown exactly as stored, with no shortening.
        Text(localized(zh, "关注 ${home.following} · 粉丝 ${home.followers} · 获赞 ${home.likes}", "${home.following} following · ${home.followers} followers · ${home.likes} likes"), style = Tokens.metadata)
        if (isMine) Row {
            // Both buttons route through the workspace and keep a 48 dp minimum touch height.
            TextButton({ workspace.open(MemberRoute("profile"), app) }, Modifier.heightIn(min = 48.dp)) { EditProfileLabel(zh) }
            TextButton({ workspace.open(MemberRoute("files"), app) }, Modifier.heightIn(min = 48.dp)) { PhotosLabel(zh) }
        }
    }
}

@Composable
private fun PersonalHomeLoading() = Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator() }

@Composable
private fun PersonalHomeFailed(timeline: PersonalTimelineModel, app: AppModel, zh: Boolean) {
    // Retry calls load without the true argument that load-more passes.
    TextButton({ timeline.load(app) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(localized(zh, "动态读取失败，重试", "Updates unavailable. Retry")) }
}

@Composable
private fun PersonalHomeEmpty(zh: Boolean) = Text(localized(zh, "暂无动态", "No updates yet"), Modifier.padding(16.dp), style = Tokens.hint)

@Composable
private fun PersonalHomeLoadMore(timeline: PersonalTimelineModel, app: AppModel, zh: Boolean) {
    TextButton({ timeline.load(app, true) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !timeline.busy) { Text(localized(zh, "加载更多", "Load more")) }
}
