package com.lorrolin.manutdnews2

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FeedTest : Harness() {
    @Test
    fun latestFeedShowsTitleSummarySourceAgeAndImage() {
        startHome()
        assertTrue(feed.requests[0].contains("Id=0&type=v7news") && feed.requests[0].contains("&Lang=en"))
        val row = row(0)
        assertEquals("Rumour: scouts watch a winger", row.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals(Color.BLACK, row.findViewById<TextView>(R.id.lblTitle).currentTextColor)
        assertEquals("Scouts were seen at a cup game on Tuesday night.", row.findViewById<TextView>(R.id.lblDes).text.toString())
        assertEquals("transfer-desk.example - 3 minutes ago", row.findViewById<TextView>(R.id.lblTime).text.toString())
        assertNotNull(row.findViewById<ImageView>(R.id.img).drawable)
        assertEquals(View.GONE, row.findViewById<View>(R.id.bXoa).visibility)
    }

    @Test
    fun pullToRefreshAndReloadButtonLoadTheListAgain() {
        startHome()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(home.findViewById(R.id.keoTaiLai)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { requests("Id=0&") == 2 && home.pDangTai.visibility == View.GONE }
        home.findViewById<View>(R.id.btnReload).performClick()
        until { requests("Id=0&") == 3 && home.pDangTai.visibility == View.GONE }
        assertEquals(10, home.dsTin!!.size)
    }

    @Test
    fun lastRowAppendsTheNextPageOncePerLastId() {
        startHome()
        val adapter = home.lvTin.adapter
        adapter.getView(9, null, home.lvTin)
        until { home.dsTin!!.size == 20 }
        adapter.getView(9, null, home.lvTin)
        adapter.getView(19, null, home.lvTin)
        until { home.dsTin!!.size == 30 }
        assertEquals(1, requests("Id=1021&"))
        assertEquals(1011L, home.dsTin!![19].id)
    }

    @Test
    fun hotAndSubCategoryListsCarryTheirParameters() {
        startHome()
        menu("Hot News")
        until { requests("IsTop=1") == 1 && home.pDangTai.visibility == View.GONE }
        assertEquals(listOf(1022L, 1019L), home.dsTin!!.take(2).map { it.id })
        assertEquals("Hot News", home.findViewById<TextView>(R.id.lblTitle).text.toString())
        menu("Rumours")
        until { requests("Id=0&type=v7newscc&CateCon=12") == 1 && home.pDangTai.visibility == View.GONE }
        assertEquals(listOf(1038L, 1037L, 1036L), home.dsTin!!.map { it.id })
    }

    @Test
    fun anEarlierFeedsReplyThatComesLastIsDropped() {
        startHome()
        val gate = CountDownLatch(1)
        val held = CopyOnWriteArrayList<String>()
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.executor = Executors.newCachedThreadPool()
        slow.createContext("/") { held.add(it.requestURI.toString()); gate.await(); it.sendResponseHeaders(200, 12); it.responseBody.use { b -> b.write("{\"Table\":[]}".toByteArray()) } }
        slow.start()
        System.setProperty("http.proxyPort", slow.address.port.toString())
        home.findViewById<View>(R.id.btnReload).performClick()
        repeat(1000) { if (held.none { it.contains("Id=0&") }) Thread.sleep(10) }
        System.setProperty("http.proxyPort", feed.port.toString())
        menu("Hot News")
        until { requests("IsTop=1") == 1 && home.pDangTai.visibility == View.GONE }
        gate.countDown()
        slow.stop(1)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1022L, 1019L), home.dsTin!!.take(2).map { it.id })
    }

    @Test
    fun noReplyShowsTheCantConnectDialogAndHidesTheList() {
        feed.stop()
        homeController = Robolectric.buildActivity(MhHome::class.java).setup()
        until { ShadowDialog.getLatestDialog() != null }
        assertEquals(home.getString(R.string.cant_connect_server), dialogMessage())
        assertEquals(View.GONE, home.findViewById<View>(R.id.bMore).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.keoTaiLai).visibility)
        home.findViewById<View>(R.id.btnReload).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.keoTaiLai).visibility)
    }
}
