/*
 * Filters a news list against an archived list and passes the kept items to a TraVeTin callback;
 * creating the object starts the task, and onPostExecute forwards the result to traVe.
 */
package com.lorrolin.manutdnews2

import com.lorrolin.manutdnews2.async.AsyncTask
import org.json.JSONException

internal class XoaTinDeTai(private val archived: ArrayList<ObjNews>, private val list: ArrayList<ObjNews>, private val traVeTin: TraVeTin)
    : AsyncTask<Void, Void, ArrayList<ObjNews>>() {

    interface TraVeTin {
        fun traVe(arr: ArrayList<ObjNews>)
    }


    init {
        // Runs during construction, after the constructor properties are set, so callers need no
        // separate start call.
        execute()
    }

    // Keeps only the news whose id does not appear in the archived list
    override fun doInBackground(input: Void?): ArrayList<ObjNews> {

        val arr = ArrayList<ObjNews>()
        for (i in list.indices) {
            val tin = list[i]
            var accept = true
            try {
                val id = tin.id
                for (j in archived.indices) {
                    // For example, list ids 1, 2, 3 with archived id 2 yields items 1 and 3.
                    if (id == archived[j].id) {
                        accept = false
                        break
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (accept)
                arr.add(tin)
        }
        return arr
    }

    override fun onPostExecute(res: ArrayList<ObjNews>) {
        super.onPostExecute(res)
        traVeTin.traVe(res)

    }
    override fun onBackgroundError(e: Exception) {

    }
}
