/*
 * Exercises the operations classes directly, with no activity. OperationsModel is used for release
 * choice and the signer check, the application's analytics for consent and batching, AppQuality
 * for crash markers, and PublicImageCache for pruning. until drains the main looper in a loop with
 * a short sleep, so work posted back to the main thread finishes, and it fails after ten seconds.
 * checked builds a fresh model, runs one update check and returns once the model is idle. Each
 * call therefore reads OperationsArea's releases as they stand at that moment.
 */
package com.dorvaren.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorvaren.android.data.AppQuality
import com.dorvaren.android.data.PublicImageCache
import com.dorvaren.android.support.PortalRule
import com.dorvaren.stub.OperationsArea
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under updates, analytics and caches: which release is offered, the signer check, analytics consent and batches, crash markers, cache pruning. */
@RunWith(RobolectricTestRunner::class)
class OperationsRulesTest {
    @get:Rule val portal = PortalRule()
    private val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()
    private val area get() = portal.portal.area<OperationsArea>()

    /**
     * Polls condition and idles the main looper between tries; it stops with "timed out" after 10
     * seconds of wall-clock time.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    /**
     * Waits for check(false) to finish through busy, so callers see the final config and prompt.
     */
    private fun checked() = OperationsModel(app, app.analytics).also { it.check(false); until { !it.busy } }

    @Test
    fun onlyANewerReleaseForThisDeviceIsOffered() {
        val model = checked()
        assertEquals("0.5.0", model.config!!.release!!.version)
        assertTrue(model.prompt)
        model.later()
        assertFalse(model.prompt)
        // The installed build is code 39: release 38 is no update.
        area.releases.removeAll { it["version_code"] == "41" }
        assertFalse(checked().prompt)
        // Code 41 with min_sdk 36 is newer, yet it is still not offered on this device.
        area.releases[0] = area.releases[0] + ("version_code" to "41") + ("min_sdk" to "36")
        assertFalse(checked().prompt)
    }

    @Test
    fun anArchiveSignedByAnotherCertificateIsRefused() {
        val model = checked()
        // Builds a made-up 32-byte signature that does not match the app's signer.
        val wrong = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(32) { 7 }))) }
        val archive = PackageInfo().apply { packageName = app.packageName; longVersionCode = 41; signingInfo = wrong }
        // Any archive read from app-update.apk reports that foreign signer, whatever bytes were
        // downloaded.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "app-update.apk").path, archive)
        model.directDownloadAndInstall()
        until { model.status !in setOf("downloading", "verifying") }
        assertEquals("invalid", model.status)
        // A refused archive leaves nothing ready, nothing to install and no pending install
        // request.
        assertFalse(model.ready || model.installAvailable || model.takeDirectInstallRequest())
    }

    @Test
    fun analyticsSendsNothingWithoutConsentThenBatchesOfAtMost25() {
        val analytics = app.analytics
        analytics.consent(false)
        analytics.record("screen_view", mapOf("route" to "home"))
        // Without consent the event is not even written to the events file.
        assertFalse(File(app.filesDir, "app-events.json").exists())
        // The stand-in is held while the events queue, so the upload must split them.
        synchronized(portal.portal) {
            analytics.consent(true)
            repeat(60) { analytics.record("screen_view", mapOf("route" to "home")) }
        }
        // 61 is the first_open event sent on consent plus the 60 screen views.
        until { area.events.size == 61 }
        // No batch exceeds 25, so the 61 events took at least three uploads.
        assertEquals(25, area.batches.maxOf { it.size })
        assertEquals(listOf("first_open"), area.events.take(1).map { it["name"].toString().trim('"') })
    }

    @Test
    fun aCrashMarkedInTheLastRunIsReportedOnceConsentIsGiven() {
        app.analytics.consent(true)
        val quality = app.getSharedPreferences("app-quality", Context.MODE_PRIVATE)
        // Writes the uncaught-crash marker that a previous run would have left.
        quality.edit().putBoolean("uncaught", true).commit()
        AppQuality.install(app, app.analytics)
        until { area.events.any { it["name"].toString() == "\"crash\"" } }
        // Once the crash event is sent, the marker is gone.
        assertFalse(quality.contains("uncaught"))
    }

    @Test
    fun imageCachePrunesExpiredEntriesThenTheLeastRecentlyUsedOverCapacity() {
        var now = 1_000_000_000L
        val directory = File(app.cacheDir, "images")
        // The clock returns the mutable now, so the test moves time by hand; capacity is 250
        // bytes.
        val cache = PublicImageCache(directory, { now }, capacity = 250)
        val url = { n: Int -> "https://images-one.example/p/$n.png" }
        cache.write(url(1), ByteArray(100), "image/png")
        // Eight days later the first entry is expired, and prune deletes its file.
        now += 8L * 24 * 3600 * 1000
        cache.prune()
        assertEquals(0, directory.listFiles()!!.size)
        (2..4).forEach { cache.write(url(it), ByteArray(100), "image/png"); now += 1000 }
        // The least recently used entry, url 2, is the one evicted, which leaves 200 bytes.
        assertNull(cache.read(url(2)))
        assertEquals(listOf(true, true), (3..4).map { cache.read(url(it)) != null })
    }
}
