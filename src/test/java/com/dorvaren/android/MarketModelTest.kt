/*
 * Exercises MarketModel directly on a plain Application, with no activity. Loads run
 * asynchronously, so each call that loads is followed by settle, which waits for loading to clear.
 * The tests cover the pig-market rules, recovery from a refused paging cursor, and subscription
 * lists kept per account in the market-v1 preferences.
 */
package com.dorvaren.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the market tab against the stand-in: the pig special case, paging errors, subscriptions per account. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarketModelTest {
    @get:Rule val portal = PortalRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new model is built for each test, so no state carries over from one test to the next.
     */
    private val model = MarketModel(application)

    private fun settle() = waitFor { !model.loading }

    @Test
    fun pigsInChinaReadThePigStreamAndTheOfficialBasisTheNationalSeries() {
        // The account argument 0 is what later shows up under the guest key.
        model.sync("zh", 0, true); settle()
        assertTrue(model.isPig)
        // Newest first, then region descending, lean breed by default.
        assertEquals(listOf("2025-11-28|SD", "2025-11-28|HE"), model.page!!.rows.take(2).map { it.key })
        model.chooseFilter("basis", "official"); settle()
        // The official basis keeps only the national CN series, reported as observed-weekly.
        assertEquals(setOf("CN"), model.page!!.rows.map { it.region }.toSet())
        assertEquals("observed-weekly", model.page!!.frequency)
        model.chooseFilter("basis", "reference"); settle()
        assertEquals("lean", model.page!!.rows.first().variety)
        // Without a country the same category is an ordinary market list.
        model.chooseCountry(""); settle()
        assertFalse(model.isPig)
        assertEquals(setOf("US"), model.page!!.rows.map { it.country }.toSet())
    }

    @Test
    fun aRefusedCursorAsksForARefreshAndRetryReloadsTheFirstPage() {
        model.sync("zh", 0, true); settle()
        model.chooseCategory("all"); settle()
        val first = model.page!!
        // Replacing the cursor with one the portal refuses makes the next appended load fail.
        model.page = first.copy(cursor = "o10." + "0".repeat(64))
        model.load(append = true); settle()
        // The failure sets error to load and requires a refresh instead of appending.
        assertEquals(listOf("load", "true"), listOf(model.error, model.refreshRequired.toString()))
        model.retry(); settle()
        // Retry reloads the first page, returning the rows seen before, and clears the error.
        assertEquals(first.rows, model.page!!.rows)
        assertEquals("", model.error)
    }

    @Test
    fun subscriptionsAreKeptPerAccount() {
        val prefs = application.getSharedPreferences("market-v1", 0)
        model.sync("zh", 0, true)
        // A guest with no saved list is offered the subscription choice.
        assertTrue(model.showSubscriptions)
        model.saveSubscriptions(listOf("corn", "pigs", "corn")); settle()
        // The input corn, pigs, corn is kept as pigs, corn: the duplicate goes.
        assertEquals(listOf("pigs", "corn"), model.subscriptions)
        // Saved as a JSON array under the guest key for account 0.
        assertEquals("""["pigs","corn"]""", prefs.getString("subscriptions:guest", null))
        // Another account starts from the defaults and keeps its own list.
        model.sync("zh", 7, true)
        // The guest's page goes and the new account's is loading.
        assertTrue(model.page == null && model.loading)
        assertTrue(model.showSubscriptions)
        model.saveSubscriptions(listOf("eggs")); settle()
        // Account 7's list goes under its own member key and leaves the guest's list untouched.
        assertEquals(listOf("eggs"), JSONArray(prefs.getString("subscriptions:member:7", null)).let { a -> List(a.length()) { a.getString(it) } })
        model.sync("zh", 0, true)
        assertEquals(listOf("pigs", "corn"), model.subscriptions)
        // Back on the guest, the earlier list returns, and once a list has been saved the choice
        // is no longer offered.
        assertFalse(model.showSubscriptions)
    }
}
