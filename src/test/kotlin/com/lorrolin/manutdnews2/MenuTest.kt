package com.lorrolin.manutdnews2

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MenuTest : Harness() {
    private fun title() = home.findViewById<TextView>(R.id.lblTitle).text.toString()

    private fun config() = feed.data.getJSONObject("config")

    @Test
    fun menuListsServerEntriesMarksTheCurrentOneAndClosesOnTheOverlay() {
        startHome()
        home.findViewById<View>(R.id.bMenu).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.vMenu).visibility)
        assertEquals(listOf("Latest News", "Hot News", "Set Hot as default", "English *", "Tiếng Việt", "Rate App", "Share App", "Contact Us", "Fixtures", "League table", "Transfers", "Rumours"), home.menuData!!.map { it.title })
        val list = home.findViewById<ListView>(R.id.listMenu)
        until { list.childCount > 2 }
        val latest = list.getChildAt(0).findViewById<TextView>(R.id.lblTitle)
        assertEquals(Typeface.DEFAULT_BOLD, latest.typeface)
        assertEquals(Typeface.DEFAULT, list.getChildAt(1).findViewById<TextView>(R.id.lblTitle).typeface)
        assertNotNull(latest.compoundDrawables[0])
        val density = home.resources.displayMetrics.density
        assertEquals(0, list.adapter.getView(10, null, list).paddingLeft)
        assertEquals((20 * density).toInt(), list.adapter.getView(11, null, list).paddingLeft)
        assertEquals(View.VISIBLE, list.adapter.getView(5, null, list).findViewById<View>(R.id.lineTop).visibility)
        assertEquals(View.GONE, list.adapter.getView(4, null, list).findViewById<View>(R.id.lineTop).visibility)
        home.findViewById<View>(R.id.vMenu).performClick()
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.vMenu).visibility)
    }

    @Test
    fun hotAsDefaultOpensTheNextStartOnHot() {
        startHome()
        menu("Set Hot as default")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals("Latest News", title())
        homeController.pause().stop().destroy()
        startHome()
        assertEquals("Hot News", title())
        assertEquals(1, requests("IsTop=1&"))
        menu("Set Latest as default")
        assertTrue(AppData.defaultNewsIsLatest(home))
    }

    @Test
    fun languageChoiceReloadsLatestOrHotOnly() {
        startHome()
        menu("Tiếng Việt")
        until { requests("Lang=vi") == 1 && home.pDangTai.visibility == View.GONE }
        assertEquals(1032L, home.dsTin!![0].id)
        menu("Rumours")
        until { home.pDangTai.visibility == View.GONE }
        val before = feed.requests.size
        menu("English")
        assertEquals("en", AppData.getLangCode(home))
        assertEquals("Rumours", title())
        Thread.sleep(200)
        assertEquals(before, feed.requests.size)
    }

    @Test
    fun moreEntriesOpenTheirPageInPortraitOrLandscape() {
        startHome()
        menu("Fixtures")
        var intent = started()
        assertEquals(MhWebDoc::class.java.name, intent.component!!.className)
        assertEquals("Fixtures", intent.getStringExtra("Type"))
        assertTrue(intent.getStringExtra("Data")!!.startsWith("http://feed-host.example/datacate.aspx?apptintuc=1&id=1&key="))
        menu("League table")
        intent = started()
        assertEquals(MhWebNgang::class.java.name, intent.component!!.className)
        val page = open(MhWebNgang::class.java, intent)
        assertEquals("League table", page.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals(intent.getStringExtra("Data"), web(page).lastLoadedUrl)
    }

    @Test
    fun ratingLeadsToTheStoreOrTheFeedbackMail() {
        startHome()
        val rateView = home.findViewById<View>(R.id.rateView)
        val confirm = home.findViewById<Button>(R.id.btnConfirmRate)
        for ((stars, action) in listOf(5f to "https://play.google.com/store/apps/details?id=com.lorrolin.manutdnews2", 3f to "mailto:feedback@portal.example")) {
            menu("Rate App")
            assertEquals(View.VISIBLE, rateView.visibility)
            assertFalse(confirm.isEnabled)
            home.findViewById<RatingBar>(R.id.ratingBar).rating = stars
            assertTrue(confirm.isEnabled)
            confirm.performClick()
            assertEquals(View.GONE, rateView.visibility)
            confirmDialog()
            assertEquals(action, started().data.toString())
        }
        menu("Rate App")
        home.findViewById<View>(R.id.btnCloseRate).performClick()
        assertEquals(View.GONE, rateView.visibility)
    }

    @Test
    fun ratingOpensAfterTenLaunchesOncePerVersion() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MySharedPreference", Context.MODE_PRIVATE)
        for ((launches, shown) in listOf(9 to false, 10 to true, 11 to false)) {
            resetCompanions()
            prefs.edit().putInt("KeyNumberOfAccess", launches).commit()
            startHome()
            assertEquals(shown, home.findViewById<View>(R.id.rateView).visibility == View.VISIBLE)
        }
    }

    @Test
    fun shareAppSendsTheStoreLink() {
        startHome()
        menu("Share App")
        val share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolin.manutdnews2", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Latest News", title())
    }

    @Test
    fun contactScreenCopiesTheMailSendsFeedbackAndGoesBack() {
        startHome()
        menu("Contact Us")
        val contact = open(MhContact::class.java, started())
        contact.findViewById<View>(R.id.email).performClick()
        val clip = (contact.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("feedback@portal.example", clip.getItemAt(0).text.toString())
        assertEquals("Mail address copied", ShadowToast.getTextOfLatestToast())
        contact.findViewById<View>(R.id.btnFeedback).performClick()
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO to "mailto:feedback@portal.example", mail.action to mail.data.toString())
        contact.findViewById<View>(R.id.bTroVe).performClick()
        assertTrue(contact.isFinishing)
    }

    @Test
    fun serverConfigSetsAdsAndReadTypeAndAsksToUpdate() {
        config().getJSONObject("ScriptCont").put("readType", 2).put("showBanner", false).put("countGoc", 4)
        config().put("CodeVersion", 2)
        startHome()
        assertEquals(2, MhHome.readType)
        assertFalse(AdsTool.showBanner)
        assertEquals(4, AdsTool.countGoc)
        assertEquals(home.getString(R.string.ask_update), dialogMessage())
        confirmDialog()
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolin.manutdnews2", started().data.toString())
    }

    @Test
    fun promotedPackagesOpenWhenInstalledOrPointToTheStore() {
        config().put("PackageNew", "com.other.news!d!Try our new app")
        startHome()
        assertEquals("Try our new app", dialogMessage())
        confirmDialog()
        assertEquals("https://play.google.com/store/apps/details?id=com.other.news", started().data.toString())

        val pm = shadowOf(home.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.other.news" })
        val main = ComponentName("com.other.news", "com.other.news.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        resetCompanions()
        startHome()
        assertEquals(main, started().component)

        config().put("PackageNew", "").put("PackageAds", "com.other.game!d!Install our game")
        startHome()
        assertEquals("Install our game", dialogMessage())
        confirmDialog()
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", started().data.toString())
    }
}
