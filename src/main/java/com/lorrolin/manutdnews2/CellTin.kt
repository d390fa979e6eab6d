/*
 * Adapts the activity's shared news list to list rows. Each row shows the title, the source host
 * with a relative age, a short memo and a picture, and is grayed once the stored read flag is set.
 * Binding the last row of an online feed fetches the next page and appends it to the same list,
 * while binding row 2 hands its ad slot to the activity. Tapping a picture stores the item in the
 * companion, may show an interstitial, then opens the reader. The delete button removes the item
 * from its table and from the list.
 */
package com.lorrolin.manutdnews2

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.net.URI
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import android.content.Intent

class CellTin : ArrayAdapter<ObjNews>(MhHome.currentActivity(), R.layout.view_tin, MhHome.currentActivity().dsTin!!) {
    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var cvView = convertView
        // One DBHelper is made on the first bind and kept in the companion for every later row and
        // adapter instance.
        if(dbHelper == null){
            dbHelper = DBHelper(MhHome.currentActivity(), null)
        }

        // Listeners are attached only to freshly inflated rows; they read the view's tag at click
        // time, so a recycled row acts on whatever position it was last bound to.
        if(cvView == null){
            cvView = MhHome.currentActivity().layoutInflater.inflate(R.layout.view_tin,parent,false)

            val lnImg = cvView.findViewById<RelativeLayout>(R.id.vImg)
            lnImg.setOnClickListener{
                val vTag = it.tag.toString().toInt()
                // The bound check ignores a tag left from a position that no longer exists after
                // the list shrank.
                if(vTag < (MhHome.currentActivity().dsTin!!).size){
                    selectedNews= (MhHome.currentActivity().dsTin!!)[vTag]
                    showAdsAndDocTin()
                }
            }

            val bXoa = cvView.findViewById<Button>(R.id.bXoa)
            bXoa.setOnClickListener {
                val vTag = it.tag.toString().toInt()
                if(vTag < (MhHome.currentActivity().dsTin!!).size){
                    xoaTin( (MhHome.currentActivity().dsTin!!)[vTag])
                }
            }
        }
        // Tags are reset on every bind, not only on inflation, because recycled rows move between
        // positions.
        val lnImg = cvView!!.findViewById<RelativeLayout>(R.id.vImg)
        lnImg.tag = position

        cvView.tag = position
        val bXoa = cvView.findViewById<Button>(R.id.bXoa)
        bXoa.visibility = if(MhHome.currentActivity().isOffNews()) View.VISIBLE else View.GONE
        bXoa.tag = position

        // A position past the list end keeps the fresh tags but leaves the row's previous content
        // in place.
        if(position >= (MhHome.currentActivity().dsTin!!).size) return cvView

        val tin = (MhHome.currentActivity().dsTin!!)[position]

        // Every time row 2 is bound, its ad container is handed to the activity and an ad load is
        // requested again.
        if(position == 2){
            MhHome.currentActivity().saveViewAds = cvView.findViewById(R.id.viewAd)
            MhHome.currentActivity().loadAdsTool()
        }

        val lblTitle = cvView.findViewById<TextView>(R.id.lblTitle)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lblTitle.text = Html.fromHtml(tin.title, Html.FROM_HTML_MODE_LEGACY)
            } else {
                lblTitle.text = Html.fromHtml(tin.title)
            }

            // Read items use gray (#555555) for the title and time; unread ones use black.
            val isRead = dbHelper!!.isRead(tin.id)
            if (isRead) lblTitle.setTextColor(Color.parseColor("#555555"))
            else lblTitle.setTextColor(Color.BLACK)

            val memo = tin.memo.trim()
            val source = getDomainName(tin.link)
            val lblTime= cvView.findViewById<TextView>(R.id.lblTime)
            if (isRead) lblTime.setTextColor(Color.parseColor("#555555"))
            else lblTime.setTextColor(Color.BLACK)
            // With a host this reads as host, a dash, then the age; with no host only the age is
            // shown.
            lblTime.text = if(source.isNotEmpty()) "$source - ${layGio(tin.date)}" else layGio(tin.date)

            val lblDes= cvView.findViewById<TextView>(R.id.lblDes)
            // Memos shorter than five characters after trimming are blanked, so "..." shows as
            // empty.
            lblDes.text = if(memo.length < 5) "" else memo

            //load image
            val imgUrl = "http://images.example/nimgs/${tin.id}.jpeg"
            val iView = cvView.findViewById<ImageView>(R.id.img)
            // Both the placeholder and a failed load show the launcher image.
            Picasso.get().load(imgUrl).error(R.mipmap.lunch).placeholder(R.mipmap.lunch).into(iView)

            // Reaching the last item loads the next page once per last id
            if (position == (MhHome.currentActivity().dsTin!!.size - 1) && !MhHome.currentActivity().isOffNews()) {
                val id = (MhHome.currentActivity().dsTin!![position].id)
                val urlUp = MhHome.currentActivity().createLink(id)
                if (id != curId) {
                    curId = id
                    // The progress view is shown before the request and hidden first thing in the
                    // reply, even when the reply is empty or dropped.
                    MhHome.currentActivity().pDangTai.visibility = View.VISIBLE
                    HttpUtil().get(MhHome.currentActivity(), urlUp, object: HttpUtil.TraVeHttp{
                        override fun traVe(value: String?) {
                            MhHome.currentActivity().pDangTai.visibility = View.GONE
                            if (value == null || value.isEmpty()) return
                            // The page follows item id, so it is dropped when another feed or a
                            // reload has replaced the list meanwhile.
                            if (MhHome.currentActivity().dsTin!!.lastOrNull()?.id != id) return
                            try {
                                // The reply's "Table" array is turned into a list by
                                // AppData.jaToAl, each element is wrapped in an ObjNews and
                                // appended to the shared list, and the list view's adapter is then
                                // refreshed.
                                val jObjNews = JSONObject(value)
                                val dtNews = jObjNews.getJSONArray("Table")
                                val dsTinNews = AppData.jaToAl(dtNews)
                                if (dsTinNews.size > 0) {
                                    dsTinNews.forEach { o -> (MhHome.currentActivity().dsTin!!).add(ObjNews(o)) }
                                    (MhHome.currentActivity().lvTin.adapter as CellTin).notifyDataSetChanged()
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }


        } catch (exx: JSONException) {
            exx.printStackTrace()
        }

        return cvView
    }

    private fun getDomainName(url: String): String {
        val domain: String
        try{
            val uri = URI(url.toLowerCase(Locale.getDefault()))
            domain =  uri.host
            return if(domain.startsWith("www.")) domain.substring(4) else domain
        }catch (ex: Exception){
            return ""
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showAdsAndDocTin(){
        // Read type 0 means the in-app reader with the stored item, and any other value opens the
        // item's link. Items without content fall back to 2 and the archived feed forces 0. Only
        // type 0 with an ads tool present shows an interstitial first, after which docTin runs
        // whether or not an ad appeared.
        var selectedReadType = MhHome.readType

        if(!selectedNews.hasCont) selectedReadType = 2
        if (MhHome.currentActivity().typeOfNews == MhHome.currentActivity().getString(R.string.archived)) selectedReadType = 0

        if(MhHome.currentActivity().adsTool != null && selectedReadType == 0){
            MhHome.currentActivity().adsTool!!.showAdsInterstitial(object : AdsTool.BlockAdsInterstitial{
                override fun goiLai(showAds: Boolean) {
                    docTin()
                }
            })
        }else{
            docTin()
        }
    }

    private fun docTin(){
        var selectedReadType = MhHome.readType

        // The read type is worked out again here; unlike the check above, missing content only
        // turns type 0 into 2.
        if(!selectedNews.hasCont && selectedReadType == 0) selectedReadType = 2
        if (MhHome.currentActivity().typeOfNews == MhHome.currentActivity().getString(R.string.archived)) selectedReadType = 0
        MhHome.currentActivity().logEvent("Doc tin", "${selectedNews.id}")
        if (selectedReadType == 0) {
            val intent = Intent(MhHome.currentActivity(), MhWebDoc::class.java)
            // Type 0 passes the whole item as JSON text with Type "News"; other types pass only
            // the link and turn ads off in the reader.
            intent.putExtra("Data", selectedNews.getJsonObject().toString())
            intent.putExtra("Type", "News")
            MhHome.currentActivity().startActivity(intent)
        }
        else{
            val intent = Intent(MhHome.currentActivity(), MhWebDoc::class.java)
            intent.putExtra("Data", selectedNews.link)
            intent.putExtra("Type", MhHome.currentActivity().getString(R.string.view_source_news))
            intent.putExtra("CanShowAds", false)
            MhHome.currentActivity().startActivity(intent)
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun layGio(dtStart: String): String {
        var date: Date? = null
        var dateFormat = SimpleDateFormat(MhHome.currentActivity().getString(R.string.date_format), Locale.US)
        try {
            date = dateFormat.parse(dtStart)
        } catch (e: ParseException) {
            dateFormat = SimpleDateFormat(MhHome.currentActivity().getString(R.string.date_format), Locale.US)
            try {
                date = dateFormat.parse(dtStart)
            } catch (ee: ParseException) {
                // A date that fails to parse shows no age at all.
                return ""
            }
        }

        val cal = Calendar.getInstance()
        cal.time = date!!
        // With a known serverDatetime, now is taken as device millis minus demGio plus
        // serverDatetime. Otherwise the parsed time is moved forward by the zone's raw offset in
        // whole hours before being subtracted from device time; for example, 25200000 ms adds 7
        // hours.
        val now = if (MhHome.currentActivity().serverDatetime > 0) (System.currentTimeMillis() - MhHome.currentActivity().demGio + MhHome.currentActivity().serverDatetime - cal.timeInMillis) else {
            cal.add(Calendar.HOUR_OF_DAY, TimeZone.getDefault().rawOffset / 3600000)
            (System.currentTimeMillis() - cal.timeInMillis)
        }
        // Integer division picks the first matching bucket: 45 s gives "Just now", 90 s "1 minute
        // ago", 7200 s "2 hours ago", and 200000 s "2 days ago". A future time gives a negative
        // age and also reads "Just now".
        val toSecond = now / 1000
        if (toSecond < 60) return "Just now"
        if (toSecond < 3600) {
            val toMinute = toSecond / 60
            return "$toMinute" + if (toMinute == 1L) " minute ago" else " minutes ago"
        }
        if (toSecond < 86400) {
            val toHour = toSecond / 3600
            return "$toHour" + if (toHour == 1L) " hour ago" else " hours ago"
        }

        val toDay = toSecond / 86400
        return "$toDay" + if (toDay == 1L) " day ago" else " days ago"
    }

    /**
     * Deletes from the archive table in the archived feed and from the favorites table otherwise,
     * then drops the item from the shared list and refreshes the adapter; its button is visible
     * only while isOffNews() is true.
     */
    private fun xoaTin(tin: ObjNews){
        try {
            if (MhHome.currentActivity().typeOfNews == MhHome.currentActivity().getString(R.string.archived))
                DBHelper(MhHome.currentActivity(),null).deleteArchive(tin.id)
            else
                DBHelper(MhHome.currentActivity(),null).deleteFavorite(tin.id)
            (MhHome.currentActivity().dsTin!!).remove(tin)
            val cm = MhHome.currentActivity().lvTin.adapter as CellTin
            cm.remove(tin)
            cm.notifyDataSetChanged()

        }catch (ex: JSONException){
            ex.printStackTrace()
        }
    }

    companion object {
        /**
         * A picture tap must set this before showAdsAndDocTin or docTin reads it.
         */
        private lateinit var selectedNews: ObjNews
        private var curId:Long = 0
        private var dbHelper: DBHelper? = null
    }
}
