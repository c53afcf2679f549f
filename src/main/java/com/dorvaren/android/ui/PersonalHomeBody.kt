package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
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
import com.dorvaren.android.data.MemberRow

@Composable
fun PersonalHomeBody(app: AppModel, workspace: MemberWorkspaceModel, modifier: Modifier = Modifier) {
    val zh = app.language == "zh"
    val home = workspace.page.home
    val peer = workspace.route.peer
    val timeline: PersonalTimelineModel = viewModel(key = "personal-timeline")
    // The key changes whenever account, session, language or viewed peer changes, so the effect
    // below restarts and resyncs the timeline.
    val key = "${app.account.id}:${app.sessionVersion}:${app.language}:$peer"
    LaunchedEffect(key) { timeline.sync(key, peer, app) }
    // Runs once when this body leaves composition, not on each key change.
    DisposableEffect(Unit) { onDispose(timeline::disposeInternal) }
    // While loading or after a failure nothing is shown; the refresh hint appears only when the
    // load finished without a home.
    if (home == null) {
        if (!workspace.busy && !workspace.failed) {
            Text(localized(zh, "主页信息暂不可用，请刷新", "Profile unavailable. Refresh to retry."), Modifier.padding(16.dp))
        }
        return
    }
    // The composer shows only when the server marks the page as mine and the route's peer is the
    // signed-in account.
    val isMine = home.mine && peer == app.account.id
    LazyColumn(
        modifier = modifier.fillMaxSize().imePadding().testTag("personal_home"),
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item("identity") { PersonalHomeIdentity(home, zh, isMine, workspace, app) }
        if (isMine) item("composer") { PersonalHomeBodyItemShortUpdate(app, workspace, timeline)(this) }
        item("timeline-title") { PersonalTimelineTitle(timeline, app, zh) }
        // Rows are shown only when the timeline's scope matches the current key, so posts loaded
        // for a previous peer or session never appear under the new one.
        if (timeline.scope == key) {
            items(timeline.page.items, key = MemberRow::key) { post -> PersonalHomeRow(post, workspace, home, zh) }
            if (timeline.busy) item { PersonalHomeLoading() }
            if (timeline.failed) item { PersonalHomeFailed(timeline, app, zh) }
            if (!timeline.busy && !timeline.failed && timeline.page.items.isEmpty()) item { PersonalHomeEmpty(zh) }
            if (timeline.page.hasMore) item { PersonalHomeLoadMore(timeline, app, zh) }
        }
    }
}

internal fun localized(zh: Boolean, zhText: String, enText: String) = if (zh) zhText else enText
