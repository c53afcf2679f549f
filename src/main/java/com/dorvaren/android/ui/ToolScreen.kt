/*
 * Shows one tool page in an embedded WebView inside a Compose screen, and only loads URLs that
 * ToolContracts.allowed accepts. State remembered per key (host, loading, progress, notice,
 * generation, epoch) is shared between the Compose UI and the WebView callbacks. Refresh reloads
 * the live view, or increments epoch so the key block builds a new WebView when none is live. Each
 * callback checks isLive against the captured epoch and the current reference, so views that were
 * replaced or released cannot change state. Back moves through WebView history before calling
 * close.
 */
package com.dorvaren.android.ui

import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.dorvaren.android.data.ToolContracts

import java.net.URI

import kotlinx.coroutines.delay

import okhttp3.HttpUrl.Companion.toHttpUrl

@Composable
fun ToolScreen(key: String, zh: Boolean, close: () -> Unit) {
    // An unknown key returns before anything is composed; first supplies the title and second
    // supplies the URL.
    val tool = ToolContracts.entries[key] ?: return
    // Only the "about" entry outside Chinese mode is redirected to the English page; the host
    // label still starts from tool.second.
    val target = if (key == "about" && !zh) "https://echo.example/en/about/" else tool.second
    // Falls back to an empty label when the URI has no host; later it is replaced by the host of
    // each allowed page that starts.
    var host by remember(key) { mutableStateOf(URI(tool.second).host.orEmpty()) }
    val reference = remember(key) { mutableStateOf<WebView?>(null) }
    val notice = remember(key) { mutableStateOf("") }
    val loading = remember(key) { mutableStateOf(true) }
    val progress = remember(key) { mutableIntStateOf(0) }
    // Incremented on refresh and on each allowed page start, which restarts the slow-load timer
    // below.
    val generation = remember(key) { mutableIntStateOf(0) }
    // Changed only by refresh when no WebView is referenced, which forces the key block to
    // recreate the view.
    val epoch = remember(key) { mutableIntStateOf(0) }
    fun fail() = fail(zh, loading, notice)
    fun back() = back(close, reference)
    // Restarts whenever generation or loading changes; for example, a page that starts and
    // finishes within 10 s flips loading to false, so no hint appears, while one still loading at
    // 25 s gets the hint without its load being stopped.
    LaunchedEffect(generation.intValue, loading.value) { if (loading.value) { delay(25_000); if (loading.value) notice.value = if (zh) "网站加载较慢，可刷新重试" else "Website is taking longer. Refresh to retry" } }
    BackHandler { back() }
    Column(Modifier.fillMaxSize()) {
        Row {
            TextButton(::back, Modifier.heightIn(min = 48.dp)) { Text(if (zh) "返回" else "Back") }
            Text(tool.first, Modifier.weight(1f).padding(vertical = 12.dp), style = Tokens.title)
            // The reference is null after a render crash or a release, so a reload is impossible
            // and a new view is built instead.
            TextButton({ notice.value = ""; loading.value = true; generation.intValue += 1; if (reference.value == null) epoch.intValue += 1 else reference.value?.reload() }, Modifier.heightIn(min = 48.dp)) { Text(if (zh) "刷新" else "Refresh") }
        }
        Text(host, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = Tokens.metadata)
        // Progress runs from 0 to 100, so 40 draws the bar at 0.4.
        if (loading.value) LinearProgressIndicator({ progress.intValue / 100f }, Modifier.fillMaxWidth())
        if (notice.value.isNotEmpty()) Text(notice.value, Modifier.padding(12.dp), style = Tokens.hint)
        key(epoch.intValue) {
            // Captured once per created view, so callbacks from an older instance compare against
            // a stale number and are ignored.
            val born = epoch.intValue
            AndroidView(
                { context ->
                    WebView(context).apply {
                        // Published before loadUrl so that the first callbacks already pass
                        // isLive.
                        reference.value = this
                        settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.javaScriptCanOpenWindowsAutomatically = false; settings.setSupportMultipleWindows(false)
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.cacheMode = WebSettings.LOAD_NO_CACHE; settings.safeBrowsingEnabled = true
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        // Downloads never start; the user only sees a notice.
                        setDownloadListener { _, _, _, _, _ -> notice.value = if (zh) "此工具页暂不提供文件下载" else "Downloads are unavailable in this tool view" }
                        webChromeClient = object : WebChromeClient() {
                            // Every permission request from page content is refused.
                            override fun onPermissionRequest(request: PermissionRequest?) { request?.deny() }
                            override fun onProgressChanged(view: WebView?, next: Int) { if (isLive(born, epoch, reference, view)) progress.intValue = next }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // Returning true cancels navigation, so a stale view cannot move
                                // anywhere.
                                if (!isLive(born, epoch, reference, view)) return true
                                val allowed = request?.url?.toString()?.let(ToolContracts::allowed) == true
                                if (!allowed) notice.value = if (zh) "此工具页仅支持指定站点的 HTTPS 页面" else "Only the designated HTTPS tool sites can open here"
                                // A null request or URL counts as disallowed and is blocked.
                                return !allowed
                            }

                            override fun onPageStarted(view: WebView?, url: String?, icon: android.graphics.Bitmap?) {
                                if (!isLive(born, epoch, reference, view)) return
                                // Checks the URL again at page start; a disallowed page is stopped
                                // and reported, while an allowed one resets progress and restarts
                                // the timer.
                                if (url != null && ToolContracts.allowed(url)) { host = url.toHttpUrl().host; loading.value = true; notice.value = ""; progress.intValue = 0; generation.intValue += 1 } else { view?.stopLoading(); fail() }
                            }
                            override fun onPageFinished(view: WebView?, url: String?) { if (isLive(born, epoch, reference, view)) loading.value = false }
                            // Subresource failures are ignored; only a main-frame error marks the
                            // page as failed.
                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) { if (isLive(born, epoch, reference, view) && request?.isForMainFrame == true) fail() }
                            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: android.webkit.WebResourceResponse?) { if (isLive(born, epoch, reference, view) && request?.isForMainFrame == true) fail() }
                            // The certificate error is always cancelled, even for a stale view,
                            // and only the live view reports it.
                            override fun onReceivedSslError(view: WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) { handler?.cancel(); if (isLive(born, epoch, reference, view)) fail() }

                            // Returning true keeps the app alive after the renderer dies; clearing
                            // the reference makes the next refresh build a fresh view through
                            // epoch.
                            override fun onRenderProcessGone(view: WebView?, detail: android.webkit.RenderProcessGoneDetail?): Boolean { if (isLive(born, epoch, reference, view)) { fail(); reference.value = null }; view?.destroy(); return true }
                        }
                        if (ToolContracts.allowed(target)) loadUrl(target) else fail()
                    }
                },
                Modifier.weight(1f).fillMaxWidth(),
                onRelease = { released -> if (reference.value === released) reference.value = null; released.destroyWebView() },
            )
        }
    }
}

private fun back(close: () -> Unit, reference: MutableState<WebView?>) {
    // Goes back in WebView history while possible; otherwise the screen closes.
    if (reference.value?.canGoBack() == true) reference.value?.goBack() else close()
}

// Callbacks only count for the current WebView instance; replaced or released views are ignored.
private fun isLive(epoch: Int, current: MutableIntState, reference: MutableState<WebView?>, source: WebView?) = epoch == current.intValue && source != null && source === reference.value
/**
 * Teardown exceptions are swallowed so that releasing a broken view cannot crash composition.
 */
private fun WebView.destroyWebView() { runCatching { stopLoading(); webChromeClient = null; removeAllViews(); destroy() } }
/**
 * Clearing loading also makes the slow-load timer skip its hint, so this failure message stays.
 */
private fun fail(zh: Boolean, loading: MutableState<Boolean>, notice: MutableState<String>) { loading.value = false; notice.value = if (zh) "工具页面加载失败，可刷新重试" else "Tool page unavailable. Refresh to retry" }
