/*
 * Renders a search screen whose state is all held by the caller, or, while a result is selected,
 * that result's content in its place. Pressing Search only increments runCount. This composable
 * never runs a search itself; it draws busy, failed and results as they currently stand. Tapping a
 * result resolves its url into a route stored in selected, which swaps this screen for the content
 * view until that view clears selected again.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.BookOpen
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Lucide
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes

@Composable
internal fun ReaderSearchContent(
  app: AppModel,
  selected: MutableState<MemberContentRoute?>,
  zh: Boolean,
  close: () -> Unit,
  query: MutableState<String>,
  busy: MutableState<Boolean>,
  runCount: MutableIntState,
  failed: MutableState<Boolean>,
  results: MutableState<List<Pair<String, String>>>,
) {
  // A selected route replaces the whole search UI, and the early return skips it; the back action
  // passed in sets selected to null, so the list shows again with its query and results unchanged.
  selected.value?.let { route ->
    MemberPublicContent(route, app, { selected.value = null }, "reader-search")
    return
  }
  Column(Modifier.fillMaxSize().padding(16.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconButton(onClick = close, modifier = Modifier.testTag("reader_search_close")) {
        Icon(Lucide.ChevronLeft, if (zh) "返回" else "Back")
      }
      OutlinedTextField(
        query.value,
        { query.value = it.take(80) },
        modifier = Modifier.weight(1f).testTag("reader_search_query"),
        placeholder = { Text(if (zh) "搜索团队 Inside、案例、方法或账本活动" else "Search published member content or ledger events") },
        singleLine = true,
      )
      // Searching needs at least two characters after trimming, so " a " (trimmed to "a") keeps
      // the button disabled, as does a search already in progress.
      TextButton({ runCount.intValue += 1 }, enabled = !busy.value && query.value.trim().length >= 2, modifier = Modifier.testTag("reader_search_submit")) {
        Text(if (zh) "搜索" else "Search")
      }
    }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (failed.value) Text(if (zh) "搜索失败，请重试" else "Search failed; retry")
    LazyColumn {
      // Each result pairs a kind with a url; the url serves as the list key and headline, and the
      // kind "member" picks the book icon.
      items(results.value, key = { it.second }) { item ->
        ListItem(
          headlineContent = { Text(item.second) },
          leadingContent = { Icon(if (item.first == "member") Lucide.BookOpen else Lucide.FileText, null) },
          modifier = Modifier.fillParentMaxWidth().clickable {
            // If the url resolves to no route, selected stays null and the tap changes nothing.
            selected.value = defaultMemberUnitRoute(item.second)
          }.testTag("reader_search_result"),
        )
      }
    }
    // The empty message appears only after at least one submit, so a fresh screen shows no "no
    // matches" text.
    if (runCount.intValue > 0 && !busy.value && !failed.value && results.value.isEmpty()) {
      Text(if (zh) "暂无匹配文章" else "No matching articles")
    }
  }
}

/** The content route of a search result's url; null (nothing opens) for a url no content route takes. */
private fun defaultMemberUnitRoute(url: String): MemberContentRoute? = runCatching { MemberContentRoutes.resolve(url, "") }.getOrNull()
