package com.lorrolin.manutdnews2

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class ReaderTest : Harness() {
    private fun read(row: Int): Intent {
        row(row).findViewById<View>(R.id.vImg).performClick()
        return started()
    }

    @Test
    fun tappingAnItemShowsItsHtmlAndMarksItRead() {
        startHome()
        val intent = read(0)
        assertEquals("News", intent.getStringExtra("Type"))
        assertEquals(1038L, JSONObject(intent.getStringExtra("Data")!!).getLong("id"))
        val doc = open(MhWebDoc::class.java, intent)
        until { web(doc).lastLoadDataWithBaseURL != null }
        assertTrue(web(doc).lastLoadDataWithBaseURL.data.contains("<h1>Rumour: scouts watch a winger</h1>"))
        assertEquals(AppData.getReadLink(doc, 1038, false), web(doc).lastLoadDataWithBaseURL.baseUrl)
        assertEquals(1, requests("ReadApi.aspx"))
        assertEquals("News", doc.findViewById<TextView>(R.id.lblTitle).text.toString())
        homeController.pause().resume()
        until { row(0).findViewById<TextView>(R.id.lblTitle).currentTextColor == Color.parseColor("#555555") }
        assertEquals(Color.parseColor("#555555"), row(0).findViewById<TextView>(R.id.lblTime).currentTextColor)
        assertEquals(Color.BLACK, row(1).findViewById<TextView>(R.id.lblTitle).currentTextColor)
    }

    @Test
    fun readTypeOrMissingContentOpensTheSourceLink() {
        feed.data.getJSONObject("config").getJSONObject("ScriptCont").put("readType", 1)
        startHome()
        var intent = read(0)
        assertEquals("https://www.transfer-desk.example/1038", intent.getStringExtra("Data"))
        assertEquals("View Source News", intent.getStringExtra("Type"))
        assertFalse(intent.getBooleanExtra("CanShowAds", true))
        MhHome.readType = 0
        intent = read(2)
        assertEquals("https://www.transfer-desk.example/1036", intent.getStringExtra("Data"))
        val page = open(MhWebDoc::class.java, intent)
        assertEquals("https://www.transfer-desk.example/1036", web(page).lastLoadedUrl)
        assertEquals("View Source News", page.findViewById<TextView>(R.id.lblTitle).text.toString())
        for (id in listOf(R.id.btnFavorite, R.id.bSource, R.id.btnShare, R.id.adsBannerView)) {
            assertEquals(View.GONE, page.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun readerButtonsToggleFavouriteShareOpenTheSourceAndGoBack() {
        startHome()
        val doc = open(MhWebDoc::class.java, read(0))
        val favorite = doc.findViewById<View>(R.id.btnFavorite)
        favorite.performClick()
        assertTrue(favorite.isSelected && DBHelper(doc, null).isFavorite(1038))
        favorite.performClick()
        assertFalse(favorite.isSelected || DBHelper(doc, null).isFavorite(1038))
        doc.findViewById<View>(R.id.btnShare).performClick()
        val share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "https://portal.example/n/1038", share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        doc.findViewById<View>(R.id.bSource).performClick()
        val source = started()
        assertEquals(MhWebDoc::class.java.name, source.component!!.className)
        assertEquals("https://www.transfer-desk.example/1038" to "View Source News", source.getStringExtra("Data") to source.getStringExtra("Type"))
        assertFalse(source.getBooleanExtra("CanShowAds", true))
        doc.findViewById<View>(R.id.bTroVe).performClick()
        assertEquals("", web(doc).lastLoadData.data)
        assertTrue(doc.isFinishing)

        val portal = JSONObject().put("id", 1023).put("title", "t").put("link", "https://portal.example/n/1023")
        val portalDoc = open(MhWebDoc::class.java, Intent(doc, MhWebDoc::class.java).putExtra("Type", "News").putExtra("Data", portal.toString()))
        assertEquals(View.GONE, portalDoc.findViewById<View>(R.id.bSource).visibility)
        assertEquals(View.GONE, portalDoc.findViewById<View>(R.id.btnShare).visibility)
    }

    @Test
    fun guidePopupsShowOnceEachOneAfterTheOther() {
        startHome()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Archive news to read when you are offline"), popup(null))
        assertEquals(listOf("Latest News, Hot News, Archived Articles, Favorites, and more..."), popup(null))
        val doc = open(MhWebDoc::class.java, read(0))
        web(doc).webViewClient.onPageFinished(doc.findViewById(R.id.webView), "")
        assertEquals(listOf("Read news on the original source page"), popup(null))
        assertEquals(listOf("Share news with your friends"), popup("Share news with your friends"))
        val last = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Add news to the Favorites list"), popup(null))
        val again = open(MhWebDoc::class.java, read(1))
        web(again).webViewClient.onPageFinished(again.findViewById(R.id.webView), "")
        assertSame(last, ShadowPopupMenu.getLatestPopupMenu())
    }

    @Test
    fun favouritesListDeletesOneOrAllAndIsReadAgainOnResume() {
        startHome()
        home.findViewById<View>(R.id.bMenu).performClick()
        assertFalse(home.menuData!!.any { it.title == "Favorite" })
        val db = DBHelper(home, null)
        home.dsTin!!.take(3).forEach { it.favorite = true; it.archive = it.id == 1036L; db.upsertNews(it) }
        menu("Favorite")
        assertEquals(listOf(1038L, 1037L, 1036L), home.dsTin!!.map { it.id })
        until { home.lvTin.childCount == 3 }
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.bXoa).visibility)
        row(0).findViewById<View>(R.id.bXoa).performClick()
        assertEquals(listOf(1037L, 1036L), db.getFavorite().map { it.id })
        assertEquals(2, home.dsTin!!.size)
        home.findViewById<View>(R.id.bMore).performClick()
        assertEquals(home.getString(R.string.ask_remove_favorite), dialogMessage())
        confirmDialog()
        assertTrue(home.dsTin!!.isEmpty() && db.getFavorite().isEmpty())
        assertEquals(listOf(1036L), db.getArchived().map { it.id })
        db.upsertNews(ObjNews(JSONObject().put("id", 7).put("title", "t").put("favorite", true)))
        homeController.pause().resume()
        assertEquals(listOf(7L), home.dsTin!!.map { it.id })
    }

    @Test
    fun unknownIdShowsNoPageAndDoesNotCrash() {
        val data = JSONObject().put("id", 999).put("title", "t").toString()
        val doc = open(MhWebDoc::class.java, Intent(RuntimeEnvironment.getApplication(), MhWebDoc::class.java).putExtra("Type", "News").putExtra("Data", data))
        until { requests("Id=999&") == 1 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(web(doc).lastLoadDataWithBaseURL)
        assertFalse(doc.isFinishing)
    }
}
