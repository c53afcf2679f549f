/*
 * Runs the app's self-update and startup ad from a remote JSON config, plus the first-run
 * analytics choice. check fetches the config. offered() yields its release only when
 * OperationsContracts.shouldOffer accepts it for installed code 39 and the device SDK. download
 * fetches that release, verify checks size, hash, package and signer before setting verifiedCode,
 * and install streams the cached APK into a PackageInstaller session. pollInstall picks up the
 * outcome from the install-state preference, and takeConfirmation hands over
 * AppInstallReceiver.pending. Compose state fields expose each step to the UI.
 */
package com.dorvaren.android

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.AppAnalytics
import com.dorvaren.android.data.HttpEngine
import com.dorvaren.android.data.OkHttpEngine
import com.dorvaren.android.data.OperationsConfig
import com.dorvaren.android.data.OperationsContracts
import com.dorvaren.android.data.PublishedRelease
import com.dorvaren.android.data.StartupAd
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * First-run analytics choice, release check, APK download, verification and install, and the
 * startup ad, for OperationsHost and OperationsSettings. The installed build is version code 39.
 */
class OperationsModel(
    private val app: Application,
    private val analytics: AppAnalytics,
    private val engine: HttpEngine = OkHttpEngine(),
) : ViewModel() {
    private val prefs = app.getSharedPreferences("app-operations", Context.MODE_PRIVATE)
    /**
     * Written only after the size and hash match, and deleted again if the signature check fails.
     */
    private val apk = File(app.cacheDir, "app-update.apk")
    var config by mutableStateOf<OperationsConfig?>(null); private set
    var status by mutableStateOf(""); private set
    var progress by mutableIntStateOf(0); private set
    var ready by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var wifiAuto by mutableStateOf(prefs.getBoolean("update-wifi-auto", false)); private set
    var prompt by mutableStateOf(false); private set
    var ad by mutableStateOf<StartupAd?>(null); private set
    /**
     * Stays true until the user makes the analytics decision in analyticsConsent.
     */
    var privacyPending by mutableStateOf(!analytics.decisionMade); private set
    var consent by mutableStateOf(analytics.enabled); private set
    /**
     * Set only after signed() accepts the archive; installAvailable passes it to canInstall with
     * 39.
     */
    private var verifiedCode by mutableIntStateOf(0)
    val installAvailable get() = OperationsContracts.canInstall(ready, status, 39, verifiedCode)
    /**
     * Stays at -1 until the first check; the clock is elapsedRealtime, which changes to the wall
     * clock do not move.
     */
    private var lastCheck = -1L
    /**
     * The release code the user chose later for; an automatic check does not prompt again for that
     * same code.
     */
    private var postponed = 0
    private var download: Job? = null
    /**
     * Set by directDownloadAndInstall; takeDirectInstallRequest later consumes it.
     */
    private var installRequested = false

    fun resume(language: String) {
        analytics.language = language
        analytics.resume()
        // Resuming only starts an automatic check once shouldCheckUpdate judges enough time has
        // passed since lastCheck.
        if (OperationsContracts.shouldCheckUpdate(SystemClock.elapsedRealtime(), lastCheck)) check(false)
    }

    fun pause() = analytics.pause()

    fun analyticsConsent(allow: Boolean) {
        analytics.consent(allow)
        // Reads the state back from analytics rather than copying allow.
        consent = analytics.enabled
        privacyPending = false
    }

    private fun offered(): PublishedRelease? =
        config?.release?.takeIf { OperationsContracts.shouldOffer(it, 39, Build.VERSION.SDK_INT) }

    /** A manual check only refreshes the settings card; the automatic one may prompt and pick the ad. */
    fun check(manual: Boolean) {
        // The busy guard allows only one check at a time; finally releases it even on failure.
        if (busy) return
        busy = true; failed = false; lastCheck = SystemClock.elapsedRealtime()
        viewModelScope.launch {
            try {
                val reply = engine.exchange(Request.Builder().url(OperationsContracts.endpoint).header("Accept", "application/json").get().build())
                // A status other than 200 throws here and ends as failed = true.
                require(reply.status == 200)
                config = OperationsContracts.config(reply.body, System.currentTimeMillis() / 1000)
                offered()?.let { release ->
                    if (!manual && release.code != postponed) prompt = true
                    // With automatic download on, an offered release starts a Wi-Fi-only download
                    // right after the check.
                    if (wifiAuto) download(false)
                }
                // A manual check leaves ad unchanged; an automatic one replaces it, with null when
                // it is not eligible.
                if (!manual) ad = config?.ad?.takeIf { adEligible(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failed = true
            } finally {
                busy = false
            }
        }
    }

    private fun adEligible(ad: StartupAd) = OperationsContracts.adEligible(
        ad, System.currentTimeMillis() / 1000, prefs.getLong("ad-last", 0), prefs.getInt("ad-count", 0), prefs.getLong("ad-day", -1),
    )

    fun automatic(enabled: Boolean) {
        prefs.edit().putBoolean("update-wifi-auto", enabled).apply()
        wifiAuto = enabled
        // Turning the option on starts a download at once; turning it off leaves a running
        // download alone.
        if (enabled) download(false)
    }

    fun downloadOnWifi() = download(false)

    fun directDownloadAndInstall() {
        // Also allows a metered network, since download(true) skips the Wi-Fi wait.
        installRequested = true
        download(true)
    }

    /** Without [metered], a download on a metered network waits until pollInstall sees Wi-Fi. */
    fun download(metered: Boolean) {
        // The guards run in order: no offered release, then already ready or already downloading,
        // then metered without permission ("waiting"), then too little cache space ("space").
        val release = offered() ?: return
        if (ready || download?.isActive == true) return
        if (!metered && onMeteredNetwork()) { status = "waiting"; return }
        if (app.cacheDir.usableSpace < release.bytes) { status = "space"; return }
        status = "downloading"; progress = 0
        download = viewModelScope.launch {
            try {
                val reply = engine.exchange(Request.Builder().url(release.url).get().build())
                require(reply.status == 200)
                progress = 100; status = "verifying"
                // Verification reads and writes files, so it runs on the IO dispatcher; a null
                // body becomes an empty array.
                ready = withContext(Dispatchers.IO) { verify(reply.bytes ?: ByteArray(0), release) }
                status = if (ready) "ready" else "invalid"
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                status = "failed"
            }
        }
    }

    /**
     * With no ConnectivityManager, the network counts as metered; only an explicit false means
     * unmetered.
     */
    private fun onMeteredNetwork() = app.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered != false

    fun cancelDownload() {
        download?.cancel()
        // Other statuses, such as ready or failed, are kept when there is no download left to
        // cancel.
        if (status in setOf("downloading", "waiting")) status = "cancelled"
    }

    /** The size and hash must match the release, then the archive must be this app signed by the pinned certificate. */
    private fun verify(bytes: ByteArray, release: PublishedRelease): Boolean {
        // The cheap size check runs first, then the hash; the file is written only once both
        // match.
        if (bytes.size.toLong() != release.bytes || sha256(bytes) != release.sha256) return false
        apk.writeBytes(bytes)
        // A parse failure gives null info, which signed() rejects.
        val info = runCatching { app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) }.getOrNull()
        return signed(info, release).also { if (it) verifiedCode = release.code else apk.delete() }
    }

    internal fun signed(info: PackageInfo?, release: PublishedRelease): Boolean {
        // An archive with no signers is rejected; with several, every one must hash to the pinned
        // certificate.
        val signers = info?.signingInfo?.apkContentsSigners.orEmpty()
        // The package name and version code must both match, so another app or another release is
        // refused.
        return info?.packageName == app.packageName && info.longVersionCode == release.code.toLong() &&
            signers.isNotEmpty() && signers.all { sha256(it.toByteArray()) == OperationsContracts.certificate }
    }

    /**
     * Produces lowercase hex, two digits per byte, which the comparisons with release.sha256 and
     * the certificate rely on.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Writes the verified APK into a PackageInstaller session whose result reaches AppInstallReceiver. */
    fun install(activity: Activity) {
        if (!installAvailable) return
        // Without permission to install unknown apps, it opens that setting for this package;
        // install must then be called again.
        if (!app.packageManager.canRequestPackageInstalls()) {
            status = "permission"
            runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))) }
            return
        }
        status = "requested"
        runCatching {
            val installer = app.packageManager.packageInstaller
            val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            // The session id is stored, and any old install-state is cleared synchronously before
            // writing, so pollInstall cannot read an earlier outcome.
            prefs.edit().putInt("install-session", id).remove("install-state").commit()
            installer.openSession(id).use { session ->
                session.openWrite("app.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; session.fsync(out) }
                val result = Intent(app, AppInstallReceiver::class.java)
                // The session id is the request code, so each session gets its own PendingIntent;
                // FLAG_MUTABLE lets the installer add its result extras.
                session.commit(PendingIntent.getBroadcast(app, id, result, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
            }
        }.onFailure { status = "install_failed" }
    }

    /** Called each second while resumed: starts a waiting download on Wi-Fi and takes the receiver's install state. */
    fun pollInstall() {
        // A download left in "waiting" restarts on the first poll that sees an unmetered network.
        if (status == "waiting" && !onMeteredNetwork()) download(false)
        val state = prefs.getString("install-state", null) ?: return
        // Removing the state first means each outcome is applied once.
        prefs.edit().remove("install-state").apply()
        status = state
        // After a successful install the cached build no longer counts as ready, so
        // installAvailable turns false.
        if (state == "installed") ready = false
    }

    fun later() {
        prompt = false
        // With no release, 0 is stored, so a later prompt is not blocked.
        postponed = config?.release?.code ?: 0
    }

    fun takeDirectInstallRequest(): Boolean {
        val take = installRequested && ready
        // The request stays pending while a download is running. Once the download has ended
        // without a ready file, the request is dropped.
        if (take || download?.isActive != true) installRequested = false
        return take
    }

    fun takeConfirmation(): Intent? {
        if (status != "confirmation") return null
        // Hands over the receiver's pending confirmation intent once and clears it.
        return AppInstallReceiver.pending?.also { AppInstallReceiver.pending = null; status = "installing" }
    }

    fun adShown() {
        val shown = ad ?: return
        val now = System.currentTimeMillis() / 1000
        // Days are counted in 86,400-second steps shifted by 28,800 seconds, so a new day begins
        // at 16:00 UTC. For now = 57,600, (57,600 + 28,800) / 86,400 = 1.
        val today = Math.floorDiv(now + 28_800L, 86_400L)
        // The count grows on the same day and restarts at 1 on a new day; adEligible reads these
        // three keys.
        val count = if (prefs.getLong("ad-day", -1) == today) prefs.getInt("ad-count", 0) + 1 else 1
        prefs.edit().putLong("ad-last", now).putInt("ad-count", count).putLong("ad-day", today).apply()
        AnalyticsEvents.record("ad_impression", mapOf("ad_id" to shown.id))
    }

    fun adClicked() {
        ad?.let { AnalyticsEvents.record("ad_click", mapOf("ad_id" to it.id)) }
        ad = null
    }

    fun dismissAd(failed: Boolean = false) {
        // Only a failed display is recorded; a plain dismissal just clears the ad.
        ad?.takeIf { failed }?.let { AnalyticsEvents.record("ad_failed", mapOf("ad_id" to it.id)) }
        ad = null
    }
}
