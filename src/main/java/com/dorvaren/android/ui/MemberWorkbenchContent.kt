/*
 * Builds the member center screen as a single lazy list. Identity, personal and business sections
 * come first, then a sticky tab header, then status rows (loading, error, local favorites or an
 * empty state) and the current page's rows, then an optional load-more row and a footer. The
 * caller's MutableState holders are shared with the items: the sections receive sheet, and row
 * taps use contentError and content. Each item builder returns a lambda that is invoked with the
 * lazy item scope.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.WorkbenchModel
import com.dorvaren.android.data.MemberContentRoute

@Composable
internal fun MemberWorkbenchContent(
  model: WorkbenchModel,
  member: MemberModel,
  app: AppModel,
  zh: Boolean,
  localProfile: List<Pair<String, String>>,
  sheet: MutableState<Boolean>,
  contentError: MutableState<Boolean>,
  content: MutableState<MemberContentRoute?>,
  list: LazyListState,
) {
  // BoxWithConstraints supplies maxWidth, so a 340dp screen at font scale 1.0 is compact, while
  // 400dp at 1.3 is not.
  BoxWithConstraints {
    // Large font scales or narrow screens use the compact layout.
    val compact = LocalDensity.current.fontScale >= 1.5f || maxWidth < 360.dp
    LazyColumn(
      modifier = Modifier.fillMaxSize().background(Tokens.memberBackground).testTag("member_center"),
      state = list,
      contentPadding = PaddingValues(bottom = Tokens.memberGutter),
      verticalArrangement = Arrangement.spacedBy(Tokens.memberGap),
    ) {
      item("identity") {
        MemberWorkbenchItemContent(compact, app, model, sheet, member, zh)(this)
      }
      item("personal") { MemberWorkbenchPersonalSectionItem(zh, compact, sheet, member, app)(this) }
      item("business") { MemberWorkbenchBusinessItem(zh, compact, sheet, member, app)(this) }
      stickyHeader("content-tabs") { MemberWorkbenchStickyHeader(compact, zh, model, app)(this) }
      // busy and failed are checked separately, so the spinner and the error row can both appear.
      if (model.busy) item { MemberWorkbenchSkeleton() }
      if (model.failed) {
        item { LoadErrorItem(zh, model, app)(this) }
      }
      // Signed-out users on the favorite tab see the local profile pairs instead of the empty
      // state; page rows are still appended below in every branch.
      if (!app.account.signedIn && model.tab == "favorite") {
        item { LocalFavoritesItem(zh)(this) }
        // The first element of each pair is the list key, so it must be unique within
        // localProfile.
        items(localProfile.size, key = { localProfile[it].first }) { FavoriteRouteItem(localProfile, contentError, content)(this, it) }
        if (localProfile.isEmpty()) {
          item { NoFavoritesItem(zh)(this) }
        }
      } else if (!model.busy && !model.failed && model.page.items.isEmpty()) {
        item { MemberWorkbenchEmptyStateItem(model, app, zh, member)(this) }
      }
      // The key joins kind, url and id, so equal ids of different kinds stay distinct, for example
      // "post:/a:7".
      items(model.page.items, key = { "${it.kind}:${it.url}:${it.id}" }) { item ->
        Column(
          Modifier.fillMaxWidth().background(Color.White).clickable(enabled = item.url.isNotEmpty()) {
            // The error flag is cleared before the row action runs, so an earlier failure is not
            // still shown.
            contentError.value = false
            MemberWorkbenchOpenRowAction(this, item, contentError, content)()
          }.padding(14.dp).testTag("member_content_${item.id}"),
        ) {
          // A blank name falls back to the row's text.
          Text(item.name.takeIf { it.isNotBlank() } ?: item.text, style = Tokens.body)
          if (item.time.isNotEmpty()) Text(item.time, style = Tokens.metadata)
        }
      }
      if (model.page.hasMore) {
        item { MemberWorkbenchLoadMoreItem(model, app, zh)(this) }
      }
      item { MemberWorkbenchVersionFooterItem(zh)(this) }
    }
  }
}

/** Stands in the list while a content tab loads. */
@Composable
private fun MemberWorkbenchSkeleton() {
  // The loading placeholder is a centered spinner.
  Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator() }
}
