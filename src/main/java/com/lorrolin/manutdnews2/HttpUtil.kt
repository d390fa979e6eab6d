/*
 * Runs asynchronous HTTP GET requests with OkHttp. The first get enqueues the request on a new
 * client and returns the Call at once, and its callback fires on an OkHttp worker thread. The
 * second get wraps this for an activity: it keeps the activity and TraVeHttp listener in instance
 * fields, reads the body as a string, and passes it to the listener on the UI thread through
 * runOnUiThread. A failure gives null instead.
 */
package com.lorrolin.manutdnews2

import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpUtil {

    fun get(url: String, callback: Callback) : Call {
        val req = Request.Builder()
            .url(url)
            .build()
        val client = OkHttpClient()
        val call = client.newCall(req)
        // Returning the enqueued Call lets the caller cancel it.
        call.enqueue(callback)
        return call
    }

    /**
     * These fields are read when a response arrives, not when the callback is built, so a later
     * get on the same instance changes where an earlier pending result goes.
     */
    private lateinit var saveTraVe: TraVeHttp
    private lateinit var saveContext: AppCompatActivity
    private var saveHtml: String? = null
    fun get(context: AppCompatActivity, url: String, traVeHttp: TraVeHttp) {
        this.saveTraVe = traVeHttp
        this.saveContext = context
        val callback = object: Callback {
            override fun onResponse(call: Call, response: Response) {
                this@HttpUtil.saveHtml = try {
                    // A non-200 status or a failed body read reports null, the same as a network
                    // failure; the unread body is closed to release the connection.
                    if (response.code == 200) response.body?.string()
                    else { response.close(); null }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    null
                }
                this@HttpUtil.saveContext.runOnUiThread {
                    saveTraVe.traVe(this@HttpUtil.saveHtml)
                }
            }

            // A network error, timeout or cancellation reaches the listener as null.
            override fun onFailure(call: Call, e: IOException) {
                this@HttpUtil.saveContext.runOnUiThread {
                    saveTraVe.traVe(null)
                }
            }
        }
        this.get(url, callback)
    }

    /**
     * The listener receives the response body text, or null.
     */
    interface TraVeHttp {
        fun traVe(html: String?)
    }
}
