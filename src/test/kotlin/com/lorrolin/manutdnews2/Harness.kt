package com.lorrolin.manutdnews2

import android.os.Looper
import android.view.View
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

/** Starts each test from a known state, with the feed stand-in as the app's server. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val feed = FeedServer(FeedServer.load())

    @Before
    fun startFromKnownState() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", feed.port.toString())
        for ((owner, field, value) in listOf(Triple(CheckRateApp::class.java, "hoi", false), Triple(CellTin::class.java, "curId", 0L), Triple(CellTin::class.java, "dbHelper", null))) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.lorrolin.manutdnews2.com.squareup.picasso")
    }

    @After
    fun stopFeed() = feed.stop()

    /** Idles the main looper until the condition holds, as replies come in from other threads. */
    fun until(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun startHome(): MhHome {
        val home = Robolectric.buildActivity(MhHome::class.java).setup().get()
        until { home.pDangTai.visibility == View.GONE }
        return home
    }
}
