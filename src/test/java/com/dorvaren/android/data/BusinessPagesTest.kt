/*
 * Checks BusinessRepository and BusinessUrls, either against the portal from PortalRule or against
 * an inline HttpEngine that forges redirects. The product tests follow the /products/cp/ redirect
 * to a company product page and fetch its media with a second request. Only redirects onto a
 * company product page in the same language pass. The catalogue test builds filtered URLs, pages
 * through the results and refuses a next link whose filters differ. The class runs under
 * Robolectric with a plain Application configured in place of the app's own.
 */
package com.dorvaren.android.data

import android.app.Application
import com.dorvaren.android.support.PortalRule
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the business pages: canonical product URLs and their redirects, catalogue filters and paging. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BusinessPagesTest {
    @get:Rule val portal = PortalRule()

    @Test
    fun aPublicProductFollowsItsCanonicalRedirectAndKeepsTheRequestedUrl() = runBlocking {
        // requestedUrl keeps the cp address that was asked for. productUrl and companyUrl come
        // from the redirect target.
        val product = BusinessRepository().product("$ORIGIN/zh/products/cp/701/")
        assertEquals("$ORIGIN/zh/products/cp/701/", product.requestedUrl)
        assertEquals("$ORIGIN/zh/company/56/products/701/", product.productUrl)
        assertEquals("$ORIGIN/zh/company/56/", product.companyUrl)
        assertEquals(listOf("二十五公斤袋装", "散装罐车"), product.specifications.map { it.title })
        // Company 56 loads its media with a second request; the gallery and documents come back with it.
        val media = BusinessRepository().productMedia(product)
        assertTrue(media.mediaComplete)
        assertEquals(listOf("image", "document"), media.gallery.map { it.kind })
    }

    @Test
    fun redirectsOtherThanCpToCompanyProductAreRefused() = runBlocking {
        // The engine answers every cp path with a 302 to the given Location and anything else with
        // an empty 200, so only the redirect target varies.
        fun engine(location: String) = object : HttpEngine {
            override suspend fun exchange(request: Request) =
                if (request.url.encodedPath.contains("/products/cp/")) HttpReply(302, "", headersOf("Location", location)) else HttpReply(200, "")
        }
        // The three targets are another host, another language prefix, and a company home with no
        // product. Each is refused with the same message.
        for (location in listOf("https://elsewhere.example/zh/company/56/products/701/", "/en/company/56/products/701/", "/zh/company/56/")) {
            val error = assertThrows(IllegalArgumentException::class.java) {
                runBlocking { BusinessRepository(engine(location)).product("$ORIGIN/zh/products/cp/701/") }
            }
            assertEquals("Unsupported public canonical redirect", error.message)
        }
    }

    @Test
    fun catalogueFiltersByCategoryAndQueryAndPagesWithTheSameFilters() = runBlocking {
        val home = "$ORIGIN/zh/company/56/"
        // The query is trimmed and percent-encoded as UTF-8, and subcategory_id defaults to 0. The
        // output shows the parameters in the order category_id, q, subcategory_id.
        assertEquals("${home}products/?category_id=12&q=%E4%BB%94%E7%8C%AA&subcategory_id=0", BusinessUrls.catalogue(home, " 仔猪 ", "12").toString())
        // A category key with leading zeros is refused.
        assertThrows(IllegalArgumentException::class.java) { BusinessUrls.catalogue(home, "", "007") }
        val repo = BusinessRepository()
        val all = repo.catalogue(BusinessUrls.catalogue(home).toString(), home)
        assertEquals(4, all.total)
        assertEquals(listOf("11", "12"), all.categories.map { it.key })
        // The unfiltered listing of four items is page 1 of 2.
        assertEquals(1 to 2, all.page to all.pages)
        val second = repo.catalogue(all.next, home)
        // The two pages together give four distinct keys, matching total, so no item repeats
        // across pages.
        assertEquals((all.items + second.items).map { it.key }.toSet().size, 4)
        val premix = repo.catalogue(BusinessUrls.catalogue(home, "", "12").toString(), home)
        assertEquals(listOf("蛋鸡百分之四预混料", "仔猪百分之五预混料"), premix.items.map { it.title })
        // Adding the query to category 12 narrows its two items to one.
        assertEquals(listOf("仔猪百分之五预混料"), repo.catalogue(BusinessUrls.catalogue(home, "仔猪", "12").toString(), home).items.map { it.title })
        // A next link that changes the filters is not this listing's next page.
        assertThrows(IllegalArgumentException::class.java) {
            BusinessUrls.checkNext(BusinessUrls.catalogue(home, "", "12"), BusinessUrls.catalogue(home, "", "11", page = 2))
        }
        // The last expression would otherwise be assertThrows's result, making runBlocking return
        // a non-Unit value, while a JUnit test method must return void.
        Unit
    }
}
