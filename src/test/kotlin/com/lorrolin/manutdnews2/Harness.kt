package com.lorrolin.manutdnews2

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.PopupMenu
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.FeedServer

/** Starts each test from a known state, with the feed stand-in as the app's server. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val feed = FeedServer(FeedServer.load())
    lateinit var homeController: ActivityController<MhHome>
    val home: MhHome get() = homeController.get()

    @Before
    fun startFromKnownState() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", feed.port.toString())
        resetCompanions()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.lorrolin.manutdnews2.com.squareup.picasso")
    }

    /** Companion state outlives a test, and an activity, in the same JVM. */
    fun resetCompanions() {
        for ((owner, field, value) in listOf(Triple(CheckRateApp::class.java, "hoi", false), Triple(CellTin::class.java, "curId", 0L), Triple(CellTin::class.java, "dbHelper", null))) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        MhHome.readType = 0
    }

    @After
    fun stopFeed() = feed.stop()

    /** Idles the main looper until the condition holds, as replies come in from other threads. */
    fun until(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun startHome(): MhHome {
        homeController = Robolectric.buildActivity(MhHome::class.java).setup()
        until { home.pDangTai.visibility == View.GONE && home.lvTin.childCount > 0 }
        return home
    }

    fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun confirmDialog() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    fun web(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    fun row(i: Int): View = home.lvTin.getChildAt(i)

    fun requests(part: String) = feed.requests.count { it.contains(part) }

    /** The shown popup's titles; picks the given one (or none) and closes the popup. */
    fun popup(choice: String?): List<String> {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        items.firstOrNull { it.title == choice }?.let { shadowOf(popup).onMenuItemClickListener.onMenuItemClick(it) }
        popup.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        return items.map { it.title.toString() }
    }

    /** Opens the side menu and picks the entry with this title. */
    fun menu(title: String) {
        home.findViewById<View>(R.id.bMenu).performClick()
        home.selectedMenu(home.menuData!!.indexOfFirst { it.title == title })
    }
}
