package com.lorrolin.manutdnews2

import android.view.View
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class ArchiveTest : Harness() {
    private fun bMoreIcon() = shadowOf(home.findViewById<View>(R.id.bMore).background).createdFromResId

    private fun archive(n: Int) {
        home.findViewById<View>(R.id.bMore).performClick()
        assertEquals(listOf("Archive top $n news"), popup("Archive top $n news"))
    }

    @Test
    fun archivesTheTopNewsOneByOneSkippingArchivedOnes() {
        startHome()
        val db = DBHelper(home, null)
        home.dsTin!![0].apply { archive = true; html = "<p>stored</p>" }.let { db.upsertNews(it) }
        archive(10)
        until { ShadowToast.getTextOfLatestToast() == home.getString(R.string.archive_complete) }
        assertEquals(9, requests("&download=1&"))
        assertEquals(0, requests("Id=1038&download"))
        assertTrue(ShadowToast.showedToast("Archiving news (9/10)"))
        val archived = db.getArchived()
        assertEquals(10, archived.size)
        assertTrue(archived.first { it.id == 1037L }.html.contains("<h1>Rumour: midfielder could leave</h1>"))
        assertEquals(R.drawable.i_tai, bMoreIcon())
    }

    @Test
    fun cancelStopsTheQueueAndRestoresTheDownloadButton() {
        startHome()
        archive(10)
        until { home.viTriDangTai >= 0 }
        assertEquals(R.drawable.i_huy, bMoreIcon())
        home.findViewById<View>(R.id.bMore).performClick()
        assertEquals(R.drawable.i_tai, bMoreIcon())
        Thread.sleep(300)
        until { home.viTriDangTai == -1 }
        assertTrue(requests("&download=1&") < 10)
        assertTrue(DBHelper(home, null).getArchived().size < 10)
    }

    @Test
    fun aReplyOfACancelledRunIsDroppedWhenANewRunStarts() {
        startHome()
        archive(10)
        until { home.viTriDangTai >= 0 }
        home.findViewById<View>(R.id.bMore).performClick()
        Thread.sleep(300)
        archive(10)
        until { ShadowToast.getTextOfLatestToast() == home.getString(R.string.archive_complete) }
        val archived = DBHelper(home, null).getArchived()
        assertEquals(10, archived.size)
        assertTrue(archived.all { it.html.contains("<h1>${it.title}</h1>") })
    }

    @Test
    fun downloadButtonDoesNothingBeforeTheFirstList() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            System.setProperty("http.proxyPort", it.localPort.toString())
            homeController = Robolectric.buildActivity(MhHome::class.java).setup()
            home.findViewById<View>(R.id.bMore).performClick()
        }
        until { ShadowDialog.getLatestDialog() != null }
        assertNull(ShadowPopupMenu.getLatestPopupMenu())
    }

    @Test
    fun archivedListReadsOfflineAndDeletesOneOrAll() {
        startHome()
        val db = DBHelper(home, null)
        home.dsTin!!.take(3).forEach { it.archive = true; it.favorite = it.id == 1036L; it.html = "<p>stored ${it.id}</p>"; db.upsertNews(it) }
        menu("Archived")
        assertEquals(listOf(1038L, 1037L, 1036L), home.dsTin!!.map { it.id })
        assertEquals(R.drawable.i_xoa, bMoreIcon())
        until { home.lvTin.childCount == 3 }
        row(0).findViewById<View>(R.id.vImg).performClick()
        val doc = open(MhWebDoc::class.java, started())
        assertEquals("<p>stored 1038</p>", web(doc).lastLoadDataWithBaseURL.data)
        assertEquals(0, requests("ReadApi.aspx"))
        row(0).findViewById<View>(R.id.bXoa).performClick()
        assertEquals(listOf(1037L, 1036L), db.getArchived().map { it.id })
        home.findViewById<View>(R.id.bMore).performClick()
        assertEquals(home.getString(R.string.ask_remove_down), dialogMessage())
        confirmDialog()
        assertTrue(home.dsTin!!.isEmpty() && db.getArchived().isEmpty())
        assertEquals(listOf(1036L), db.getFavorite().map { it.id })
        assertEquals(View.GONE, home.findViewById<View>(R.id.bMore).visibility)
    }

    @Test
    fun startRemovesReadMarksOlderThanFourMonths() {
        val db = DBHelper(RuntimeEnvironment.getApplication(), null)
        db.upsertRead(1)
        db.upsertRead(2)
        db.writableDatabase.execSQL("UPDATE tbl_read SET created_at = date('now', '-5 months') WHERE id = 1")
        startHome()
        assertFalse(db.isRead(1))
        assertTrue(db.isRead(2))
    }
}
