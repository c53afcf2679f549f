/*
 * Renders the app-wide operations layer: a first-run privacy dialog, an update prompt and a timed
 * full-screen startup ad, plus settings sections for analytics consent and app updates. Every
 * composable here gets its OperationsModel through viewModel with the factory from
 * LocalOperationsFactory, so the host and the settings screens read and change the same state
 * (status, ready, consent, config, ad). OperationsHost ties the model to the lifecycle: it resumes
 * on start, pauses on stop and polls once a second while resumed. The dialogs are stacked by
 * priority: privacy first, then the update prompt, then the ad, and each one waits for homeReady.
 */
package com.dorvaren.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.OperationsModel
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.AppUpdates
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.ORIGIN
import com.dorvaren.android.data.OperationsContracts
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Supplies the factory for OperationsModel. The default null lets viewModel fall back to its
 * owner's default factory; being static, a new value recomposes the whole subtree below the
 * provider.
 */
val LocalOperationsFactory = staticCompositionLocalOf<ViewModelProvider.Factory?> { null }

/**
 * homeReady gates the startup timing and every dialog below, so none of them appears before the
 * home screen reports ready.
 */
@Composable
fun OperationsHost(app: AppModel, homeReady: Boolean) {
  val model: OperationsModel = viewModel(factory = LocalOperationsFactory.current)
  // Only the exact value "zh" selects Chinese; any other language falls through to the English
  // strings via op.
  val zh = app.language == "zh"
  val member: MemberModel = viewModel()
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val activity = LocalActivity.current
  // remember keeps the first-composition timestamp across recompositions, so the timing counts
  // from when the host first composed.
  val started = remember { SystemClock.elapsedRealtime() }
  var measured by remember { mutableStateOf(false) }
  // The measured flag stops a second record if homeReady turns false and then true again while the
  // host stays composed.
  LaunchedEffect(homeReady) {
    if (homeReady && !measured) {
      // Suspends until the next frame, so the duration includes the first frame drawn after home
      // became ready.
      withFrameNanos {}
      measured = true
      // Elapsed realtime is monotonic; the gap is clamped into 0..86_400_000, e.g. started 10_000
      // and now 12_350 records 2_350.
      AnalyticsEvents.record("startup_timing", mapOf("duration_ms" to (SystemClock.elapsedRealtime() - started).coerceIn(0, 86_400_000)))
    }
  }
  // Keyed on language, so a language change disposes the old observer and registers one that
  // captures the new app.language for resume.
  DisposableEffect(lifecycle, app.language) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> model.resume(app.language)
        Lifecycle.Event.ON_STOP -> model.pause()
        else -> Unit
      }
    }
    lifecycle.addObserver(observer)
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) model.resume(app.language)
    // Removing the observer stops an old one from calling resume or pause with a stale language
    // once it is replaced or the host leaves.
    onDispose { lifecycle.removeObserver(observer) }
  }
  // Runs for as long as the host stays composed and wakes each second, but acts only while
  // RESUMED, so no install or confirmation screen is launched from the background.
  LaunchedEffect(model) {
    while (true) {
      if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        model.pollInstall()
        // Because of short-circuiting, takeDirectInstallRequest is not called while the privacy
        // dialog is pending or no activity exists, so a queued request is kept for a later tick.
        if (!model.privacyPending && activity != null && model.takeDirectInstallRequest()) model.install(activity)
        // A taken confirmation intent is launched once; any failure in startActivity is swallowed,
        // and with a null activity the intent is dropped after being taken.
        model.takeConfirmation()?.let { intent -> runCatching { activity?.startActivity(intent) } }
      }
      delay(1_000)
    }
  }
  // The empty onDismissRequest means back or an outside tap cannot close this dialog; only the two
  // buttons leave it, both through analyticsConsent. Continue sends the checkbox value and Decline
  // always sends false.
  if (model.privacyPending && homeReady) {
    // Starts checked and lives only inside this branch, so it resets to true if the dialog leaves
    // and returns.
    var allow by remember { mutableStateOf(true) }
    AlertDialog(
      onDismissRequest = {},
      confirmButton = { TextButton(onClick = { model.analyticsConsent(allow) }, modifier = Modifier.testTag("privacy_continue")) { Text(if (zh) "继续使用" else "Continue") } },
      dismissButton = { TextButton(onClick = { model.analyticsConsent(false) }, modifier = Modifier.testTag("privacy_decline_analytics")) { Text(if (zh) "关闭统计" else "Decline analytics") } },
      title = { Text(op(zh, "使用说明与隐私选择", "Usage and privacy choice")) },
      text = {
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
          Text(op(zh, "为改进本应用，统计功能默认开启。经你同意后，记录随机安装标识、应用版本、页面操作与性能信息；不收集通讯录、私信正文或精确位置。匿名事件保存90天，可随时在隐私与数据中关闭。", "Usage analytics is on by default. After your approval, a random installation ID, app version, page actions and performance are recorded. No contacts, message text or precise location. Anonymous events are kept for 90 days. Turn this off in Privacy and data at any time."))
          Row(verticalAlignment = Alignment.Top) { Checkbox(allow, { allow = it }, Modifier.testTag("first_analytics_choice")); Text(op(zh, "开启匿名使用统计", "Enable anonymous usage analytics"), Modifier.weight(1f)) }
          Text(op(zh, "不启用统计也可正常浏览、登录及使用功能。相册、通知或安装权限仅在你使用对应功能时询问。",
            "You can browse, sign in and use the app without analytics. Photos, notifications and installation access are requested only when needed."), style = Tokens.hint)
        }
      },
    )
  }
  // Shown only when the model asks for a prompt, home is ready, privacy is settled and config
  // holds a release; Remind me later and dismissing both call later.
  if (model.prompt && homeReady && !model.privacyPending) model.config?.release?.let { release ->
      AlertDialog(
        onDismissRequest = model::later,
        confirmButton = {
          val enabled = if (model.ready) model.installAvailable
          else model.status !in setOf("verifying", "confirmation", "installing", "requested")
          TextButton(onClick = {
            if (model.ready) activity?.let(model::install) else model.directDownloadAndInstall()
          }, modifier = Modifier.heightIn(min = 48.dp).testTag("upgrade_agree"), enabled = enabled) {
            // Branch order decides the label: verifying wins first, and any other not-ready status
            // reads "Agree and download". For example, status "downloading" with ready false shows
            // "Agree and download", not a percentage.
            Text(when {
              model.status == "verifying" -> op(zh, "校验中…", "Verifying…")
              !model.ready -> op(zh, "同意并下载", "Agree and download")
              model.status == "downloading" -> op(zh, "下载中 ${model.progress}%", "Downloading ${model.progress}%")
              model.status == "waiting" -> op(zh, "等待网络", "Waiting")
              model.status in setOf("permission", "confirmation", "installing", "requested") -> op(zh, "等待系统确认", "Awaiting confirmation")
              else -> op(zh, "同意并安装", "Agree and install")
            })
          }
        },
        dismissButton = {
          TextButton(
            onClick = model::later,
            modifier = Modifier.testTag("upgrade_later"),
          ) {
            Text(op(zh, "下次提醒", "Remind me later"))
          }
        },
        title = { Text(op(zh, if (model.ready) "新版本已下载 " else "发现新版本 ", if (model.ready) "Update downloaded " else "New version ") + release.version) },
        text = {
          Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (zh) release.notesZh else release.notesEn)
            Text(op(zh, "安装由Android系统确认，升级保留应用数据。", "Android confirms installation. Your app data stays in place."), style = Tokens.hint)
            Text(downloadStatus(model, zh), style = Tokens.hint)
            // This hint appears only before a package is ready, since only then does the button
            // start a download.
            if (!model.ready) Text(op(zh, "点击立即下载可使用当前网络，移动网络可能消耗流量。", "Download and install uses your current connection, then opens Android confirmation after verification. Mobile data charges may apply."), style = Tokens.hint)
          }
        },
      )
    }
  // Copied into a local val so the null check below smart-casts it for the rest of the block.
  val ad = model.ad
  // The ad waits until both the privacy dialog and the update prompt are gone.
  if (ad != null && homeReady && !model.prompt && !model.privacyPending) {
    // Keyed on ad id and revision, so a new ad or revision resets loaded to false and the
    // countdown to 3.
    var loaded by remember(ad.id, ad.revision) { mutableStateOf(false) }
    var secondsLeft by remember(ad.id, ad.revision) { mutableIntStateOf(3) }
    val context = LocalContext.current
    // Resolves the destination; if that throws or yields null, nothing happens. External links to
    // the two about pages stay in-app by opening the about tool, and other external links open an
    // ACTION_VIEW intent. Any other kind opens a FeedItem whose id is a type plus the last path
    // segment, e.g. kind "product" with ".../p/abc/" gives "product:abc". Any thrown error
    // dismisses the ad with true, and adClicked runs only after a successful open.
    val openAd = {
      val destination = runCatching { OperationsContracts.destination(ad.kind, ad.target) }.getOrNull()
      if (destination != null) runCatching {
        if (ad.kind == "external" && destination in setOf("$ORIGIN/about/", "$ORIGIN/en/about/")) {
          member.openTool("about", app.account.id, app.sessionVersion); app.selectTab(4); AnalyticsEvents.record("ad_arrival", mapOf("ad_id" to ad.id, "stage" to "about_route"))
        } else if (ad.kind == "external") context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destination)))
        else app.open(FeedItem("${when (ad.kind) { "article" -> "article"; "company" -> "company"; else -> if (destination.contains("/member/")) "member" else "product" }}:${destination.trimEnd('/').substringAfterLast('/')}", ad.title, destination, "", "", "", "", app.language))
        model.adClicked()
      }.onFailure { model.dismissAd(true) }
    }
    // If the image has not loaded within 8 seconds, the ad is dismissed with true; the timer
    // restarts for a new id or revision.
    LaunchedEffect(ad.id, ad.revision) { delay(8_000); if (!loaded) model.dismissAd(true) }
    // After loading, it waits one frame so adShown is reported after the image is drawn. It then
    // counts 3, 2, 1 at one-second steps and closes. Failure paths pass true, while the countdown,
    // close button and dialog dismissal use the no-argument form.
    LaunchedEffect(loaded) {
      if (!loaded) return@LaunchedEffect
      withFrameNanos {}; model.adShown()
      while (secondsLeft > 0) { delay(1_000); secondsLeft-- }
      model.dismissAd()
    }
    // Turning off the platform width and decor fitting lets the dialog cover the whole screen,
    // behind the system bars as well.
    Dialog(onDismissRequest = { model.dismissAd() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
      // testTagsAsResourceId exposes the test tags below as resource ids for UI automation.
      Box(Modifier.fillMaxSize().background(Color(0xFFFF861D)).semantics { testTagsAsResourceId = true }.testTag("startup_ad_fullscreen")) {
        // The image is clickable only once loaded; a load error dismisses the ad with true.
        AsyncImage(model = ad.image, contentDescription = ad.title, modifier = Modifier.fillMaxSize().clickable(enabled = loaded, onClick = openAd).testTag("startup_ad_image"),
          onSuccess = { loaded = true }, onError = { model.dismissAd(true) }, contentScale = ContentScale.Crop)
        // safeDrawingPadding keeps the label and buttons clear of system bars, which the
        // full-screen dialog would otherwise overlap.
        Box(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
          Surface(shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = .45f), modifier = Modifier.align(Alignment.TopStart)) { Text(if (zh) "广告" else "Ad", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, style = Tokens.hint) }
          // The close button works even before loading; its label switches from Loading to a live
          // "Skip Ns" driven by secondsLeft.
          TextButton(onClick = { model.dismissAd() }, shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.textButtonColors(containerColor = Color.Black.copy(alpha = .55f), contentColor = Color.White), modifier = Modifier.align(Alignment.TopEnd).heightIn(min = 48.dp).testTag("startup_ad_close")) { Text(if (!loaded) (if (zh) "加载中" else "Loading") else (if (zh) "跳过${secondsLeft}秒" else "Skip ${secondsLeft}s")) }
          Button(onClick = openAd, enabled = loaded, shape = RoundedCornerShape(28.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFFAC4100)), modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp).heightIn(min = 48.dp).testTag("startup_ad_open")) { Text(if (zh) "了解详情" else "Learn more") }
        }
      }
    }
  }
}

/**
 * Maps model.status to hint text for both the prompt and settings. Paired statuses share text, and
 * any unknown or blank status gives an empty string.
 */
private fun downloadStatus(m: OperationsModel, zh: Boolean) = when (m.status) {
  "downloading" -> op(zh, "下载中 ${m.progress}%", "Downloading ${m.progress}%")
  "waiting" -> op(zh, "等待Wi-Fi或系统下载条件", "Waiting for Wi-Fi or download conditions")
  "cancelled" -> op(zh, "已取消，可再次操作", "Cancelled. You can try again")
  "verifying" -> op(zh, "正在复核安装包…", "Verifying package…")
  "ready" -> op(zh, "安装包校验通过，等待同意安装", "Package verified. Ready for your approval")
  "install_cancelled" -> op(zh, "已取消，可再次操作", "Cancelled. You can try again")
  "failed", "install_failed" -> op(zh, "操作失败，可重试或前往官网", "Could not complete. Retry or visit the website")
  "invalid" -> op(zh, "安装包校验失败，请重新下载", "Package verification failed. Download again")
  "space" -> op(zh, "手机可用空间不足", "Not enough free storage")
  "permission" -> op(zh, "请允许此来源安装，返回后再点安装", "Allow this installation source, return and tap Install")
  "confirmation" -> op(zh, "请完成Android系统安装确认", "Complete Android's installation confirmation")
  "installing", "requested" -> op(zh, "请完成Android系统安装确认", "Complete Android's installation confirmation")
  else -> ""
}

/**
 * The switch shows model.consent and passes each toggle straight to analyticsConsent, the same
 * call the first-run privacy dialog makes.
 */
@Composable
fun AnalyticsConsentCard(zh: Boolean) {
  val model: OperationsModel = viewModel(factory = LocalOperationsFactory.current)
  Text(op(zh, "使用情况统计", "Usage analytics"), style = Tokens.title)
  Text(op(zh, "经你同意后，上报随机安装标识、版本、页面操作及性能数据，用于改进产品。不采集账号、正文、私信、联系人或精确位置。关闭后停止统计并清除本机待上报记录；已上报匿名事件保存90天。", "With your consent, anonymous installation IDs, version, navigation and performance events help improve the app. No account details, messages, contacts or precise location. Turning this off clears unsent events. Received anonymous events are retained for 90 days."), style = Tokens.hint)
  Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { Text(op(zh, "同意匿名统计", "Allow anonymous analytics"), Modifier.weight(1f)); Switch(model.consent, model::analyticsConsent, Modifier.testTag("analytics_consent")) }
}

@Composable
fun OperationsSettings(zh: Boolean) {
  val model: OperationsModel = viewModel(factory = LocalOperationsFactory.current)
  val context = LocalContext.current
  val activity = LocalActivity.current
  val scope = rememberCoroutineScope()
  val message = remember { mutableStateOf("") }
  Text(op(zh, "应用版本", "App version"), style = Tokens.title)
  Text(op(zh, "当前版本 ", "Installed ") + "0.4.28", Modifier.testTag("app_installed_version"), style = Tokens.body)
  model.config?.release?.let {
    // The suffix appears only when the release code is at most 39, e.g. code 39 shows it and 40
    // does not.
    Text(op(zh, "线上正式版 ", "Published release ") + it.version + if (it.code <= 39) op(zh, "；无需升级", "; no update needed") else "", Modifier.testTag("app_update_result"), style = Tokens.hint)
  }
  if (model.failed) Text(op(zh, "版本服务暂不可用，可重试或前往官网检查。", "Version service unavailable. Retry or use the official website."), Modifier.testTag("app_update_error"), style = Tokens.hint)
  // Calls check(true) and is disabled while busy, showing a spinner and "Checking…" until busy
  // clears.
  OutlinedButton(onClick = { model.check(true) }, enabled = !model.busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("app_check_update")) {
    if (model.busy) CircularProgressIndicator(Modifier.size(18.dp))
    Text(op(zh, if (model.busy) "检查中…" else "检查更新", if (model.busy) "Checking…" else "Check for updates"))
  }
  // Shows wifiAuto; each toggle passes the new value to automatic.
  Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { Text(op(zh, "仅Wi-Fi自动下载更新", "Automatically download on Wi-Fi"), Modifier.weight(1f)); Switch(model.wifiAuto, model::automatic, Modifier.testTag("update_wifi_auto")) }
  Text(op(zh, "默认不使用移动流量。下载完成不等于已安装，安装仍需你的同意及系统确认。", "Mobile data is off by default. Download completion does not mean installation; your approval and Android confirmation still apply."), style = Tokens.hint)
  // The notes and download controls appear only when shouldOffer accepts this release for 39 and
  // the device SDK level; otherwise only the summary line above shows.
  model.config?.release?.let { release ->
    if (OperationsContracts.shouldOffer(release, 39, Build.VERSION.SDK_INT)) {
      Text(if (zh) release.notesZh else release.notesEn, style = Tokens.body)
      if (model.ready) {
        // With a null activity the click does nothing; enabling follows installAvailable.
        Button(onClick = { activity?.let(model::install) }, enabled = model.installAvailable, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("update_install")) { Text(op(zh, "同意安装新版", "Agree and install update")) }
      } else {
        // Disabled in the same statuses as the prompt button, so both entry points block a repeat
        // request alike.
        Button(onClick = model::directDownloadAndInstall, enabled = model.status !in setOf("verifying", "confirmation", "installing", "requested"), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("update_direct_install")) { Text(op(zh, "直接下载安装", "Download and install")) }
        Text(op(zh, "使用当前网络下载，可能消耗移动流量；校验完成后进入系统安装确认。", "Use the current connection (mobile data may apply), then confirm installation with Android after verification."), style = Tokens.hint)
        OutlinedButton(onClick = model::downloadOnWifi, modifier = Modifier.testTag("update_wifi_download")) { Text(op(zh, "使用Wi-Fi下载", "Download on Wi-Fi")) }
        // Remembered inside the not-ready branch, so the confirmation state is dropped once a
        // package becomes ready or the offer disappears.
        var metered by remember { mutableStateOf(false) }
        TextButton(onClick = { metered = true }, modifier = Modifier.testTag("update_mobile_download")) { Text(op(zh, "改用移动流量…", "Use mobile data…")) }
        // Allow runs cancelDownload before download(true), so any active download is stopped
        // before the new request. The size uses integer division, e.g. 25_900_000 bytes shows as
        // 25 MB.
        if (metered) AlertDialog(onDismissRequest = { metered = false }, confirmButton = { TextButton(onClick = { model.cancelDownload(); model.download(true); metered = false }) { Text(op(zh, "允许", "Allow")) } }, dismissButton = { TextButton(onClick = { metered = false }) { Text(op(zh, "取消", "Cancel")) } }, text = { Text(op(zh, "本次下载约 ${release.bytes / 1_000_000} MB，允许使用移动流量？", "This download is about ${release.bytes / 1_000_000} MB. Allow mobile data?")) })
        // Cancel is offered only while a download is running or waiting.
        if (model.status in setOf("downloading", "waiting")) TextButton(onClick = model::cancelDownload, modifier = Modifier.testTag("update_cancel_download")) { Text(op(zh, "取消下载", "Cancel download")) }
      }
    }
  }
  // Any non-blank status shows a line, though an unrecognised status renders as empty text.
  if (model.status.isNotBlank()) Text(downloadStatus(model, zh), Modifier.testTag("update_download_status"), style = Tokens.hint)
  // This button only sets the message text below; it opens nothing itself.
  if (model.failed) TextButton({ scope.launch { message.value = op(zh, "请前往官网下载页获取最新版本。", "Open the official download page to get the latest version.") } }) { Text(op(zh, "检查官网备用入口", "Check website fallback")) }
  if (message.value.isNotEmpty()) Text(message.value, style = Tokens.hint)
  // Opens AppUpdates.page in an external viewer; an error such as no app to handle the intent is
  // swallowed by runCatching.
  TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdates.page))) } }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("app_download_page")) { Text(op(zh, "前往官网下载页", "Open official download page")) }
}

/**
 * Picks the Chinese string when zh is true, otherwise the English one.
 */
private fun op(zh: Boolean, cn: String, en: String) = if (zh) cn else en
