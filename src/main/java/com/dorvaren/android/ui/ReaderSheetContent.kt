/*
 * Lays out the reader's action items as two ReaderSheetItem rows that share the caller's
 * MutableState flags. Each action writes these flags to close the sheet through more or to open
 * another surface through fontPanel, report or login. Sharing, copying and toasts go through the
 * given Context. Night mode is flipped in memory and saved to SharedPreferences under "night". The
 * zh flag picks Chinese or English for every label and message.
 */
package com.dorvaren.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.Article

// Body of the reader's "more" sheet: share/copy row, then night/font/report row.
internal class ReaderSheetContent(
    private val zh: Boolean,
    private val url: String,
    private val article: Article?,
    private val title: String,
    private val android: Context,
    private val more: MutableState<Boolean>,
    private val preferences: SharedPreferences,
    private val fontPanel: MutableState<Boolean>,
    private val app: AppModel,
    private val report: MutableState<Boolean>,
    private val login: MutableState<Boolean>,
    private val night: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        Column {
            // Each row scrolls sideways with its own scroll state, so items beyond the screen
            // width stay reachable instead of wrapping.
            Row(Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp.plus(0.dp), vertical = 8.dp.plus(0.dp)),
                horizontalArrangement = Arrangement.spacedBy(16.dp.plus(0.dp)),
                verticalAlignment = Alignment.Top
            ) {
                // Sends the url as plain text through a chooser. The subject is the article's
                // title when one is present, otherwise the title passed in.
                ReaderSheetItem("↗", (if (zh) "系统分享" else "System share"),
                    "reader_system_share", {
                        // Any exception thrown while building or starting the chooser is caught
                        // here and reported with a toast instead of propagating.
                        runCatching {
                            val intent = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, url)
                            android.startActivity(
                                Intent.createChooser(
                                    intent.putExtra(
                                        Intent.EXTRA_SUBJECT, article?.title ?: title
                                    ), if (zh) "分享至" else "Share to"
                                )
                            )
                        }.onFailure {
                            Toast.makeText(android,
                                if (zh) "无法打开系统分享" else "System sharing unavailable",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                // The clip label uses the same article-or-fallback title as the share subject, and
                // the clip content is the url.
                ReaderSheetItem("⧉", (if (zh) "复制链接" else "Copy link"), "reader_copy_link", {
                    (android.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText(article?.title ?: title, url))
                    more.value = false
                    Toast.makeText(android,
                        if (zh) "链接已复制" else "Link copied", Toast.LENGTH_SHORT
                    ).show()
                })
            }
            HorizontalDivider()
            Row(Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp.plus(0.dp), vertical = 8.dp.plus(0.dp)),
                horizontalArrangement = Arrangement.spacedBy(16.dp.plus(0.dp)),
                verticalAlignment = Alignment.Top
            ) {
                // The icon shows the current mode: a sun while night mode is on and a moon while
                // it is off.
                ReaderSheetItem(if (night.value) "☀" else "☾",
                    (if (zh) "夜间模式" else "Night mode"), "reader_night", {
                        night.value = !night.value
                        // The new value is saved only after the toggle, so the stored flag matches
                        // what is shown. Saving first would store the previous mode.
                        preferences.edit().putBoolean("night", night.value).apply()
                        more.value = false
                    })
                ReaderSheetItem("Aᴀ", (if (zh) "字体设置" else "Font size"), "reader_font", {
                    // The sheet closes before the font panel opens, so the two surfaces never show
                    // at once.
                    more.value = false
                    fontPanel.value = true
                })
                ReaderSheetItem("⚑", (if (zh) "举报" else "Report"), "reader_report", {
                    more.value = false
                    // Only a signed-in account opens the report form; otherwise the login prompt
                    // opens. The sheet closes in both cases.
                    if (app.account.signedIn) report.value = true else login.value = true
                })
            }
        }
    }
}
