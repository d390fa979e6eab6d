/*
 * Checks a fresh start: the application object is the manifest's AppForRate, CheckRateApp.laySoLan
 * reports 1, and the home screen shows "Latest News" with ten entries in dsTin.
 */
package com.lorrolin.manutdnews2

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : Harness() {
    @Test
    fun startsFromTheManifestOnTheDefaultFeed() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(AppForRate::class.java, app.javaClass)
        assertEquals(1, CheckRateApp.laySoLan(app))
        val home = startHome()
        assertEquals("Latest News", home.findViewById<TextView>(R.id.lblTitle).text.toString())
        // The !! makes the test fail with an exception if dsTin is still null after startHome
        // returns.
        assertEquals(10, home.dsTin!!.size)
        println("children=" + home.lvTin.childCount)
    }
}
