/*
 * Draws a white strip of four member content tabs (viewed, liked, saved, commented) inside a
 * lazy-list item. A click on a tab calls model.choose with that tab's id and app. Every tab reads
 * model.tab to set its text colour, font weight and underline colour, so the highlight follows
 * whatever choose leaves in tab. When large and not zh, the row scrolls horizontally and each tab
 * keeps a minimum width. Otherwise the four tabs share the row width equally.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.WorkbenchModel

internal class MemberWorkbenchStickyHeader(
    private val large: Boolean,
    private val zh: Boolean,
    private val model: WorkbenchModel,
    private val app: AppModel
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Wide English tabs scroll horizontally instead of sharing the row width
    Row(
        (if (large && !zh) Modifier.horizontalScroll(rememberScrollState(0)) else Modifier)
            .fillMaxWidth()
            .background(Color.White)
            .testTag("member_content_tabs"))
    {
      // Each Triple holds the id, which is passed to choose and used in the test tag, followed by
      // the two strings handed to label.
      listOf(
              Triple("history", "浏览", "Viewed"),
              Triple("like", "点赞", "Liked"),
              Triple("favorite", "收藏", "Saved"),
              Triple("commented", "评论", "Commented")
          )
          .forEach {
              val id = it.first
              // In the scrolling case the row has no fixed width to divide, so tabs get a 128dp
              // minimum width with 12dp side padding instead of weight(1f). Every tab is at least
              // 48dp tall. Its click lambda is remembered per model, id and app.
              Column(
                      (if (large && !zh) Modifier.widthIn(min = 128.dp)
                                  .padding(horizontal = 12.dp)
                              else Modifier.weight(1f))
                          .heightIn(min = 48.dp)
                          .clickable(
                              role = Role.Tab,
                              onClick = remember(model, id, app) { { model.choose(id, app) } }
                          )
                          .testTag("member_tab_$id"),
                      horizontalAlignment = Alignment.CenterHorizontally,
                      verticalArrangement = Arrangement.Center) {
                    Text(
                        text = label(zh, it.second, it.third),
                        color = if (model.tab == id) Tokens.text else Tokens.muted,
                        fontWeight = if (model.tab == id) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        style = Tokens.body)
                    Spacer(Modifier.height(4.dp))
                    // The 24 by 2dp bar is laid out on every tab but painted in the brand colour
                    // only on the selected one, so a change of tab leaves the layout unchanged.
                    Box(Modifier
                                .width(24.dp)
                                .height(2.dp)
                                .background(
                                    if (model.tab == id) Tokens.brand
                                    else Color.Transparent))
                  }
            }
    }
  }
}
