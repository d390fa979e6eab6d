/*
 * Shows a list of news that comes either from a server feed or, for the archived and favorite
 * views, from the local database. It also keeps a side menu and a queue that downloads each item's
 * HTML for offline reading. The selected menu item (selectedMenuObj, read through typeOfNews)
 * decides every branch: which list taiLaiTin loads, which link createLink builds, and which icon
 * and action bMore has. A feed reply fills the list and stores server data (menu-more rows,
 * languages, sub-categories) that the next menu build and link build read. onCreate must build the
 * menu before picking the default item, because that item is taken as index 0 or 1 of menuData.
 */
package com.lorrolin.manutdnews2

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MhHome : AppCompatActivity()
{
    //Control declarations
    private lateinit var lblTitle: TextView
    /**
     * One button with three roles, picked by taiBtnMore: icon i_huy cancels a running download,
     * i_xoa deletes the stored archived or favorite items, and i_tai offers to archive the top
     * items.
     */
    private lateinit var bMore: Button
    private lateinit var keoTaiLai: SwipeRefreshLayout
    /**
     * Shown only while a feed request is in flight; every reply hides it, and so do the offline
     * branches.
     */
    lateinit var lvTin: ListView
    lateinit var pDangTai: RelativeLayout
    private lateinit var bMenu: Button
    private lateinit var vMenu: RelativeLayout
    private lateinit var listMenu: ListView

    /**
     * Set true once a reply carries Table2 and never cleared afterwards. From then on createLink
     * leaves out UserId and sends uid=0.
     */
    private var daDungUid: Boolean = false
    /**
     * Rows from Table2. Each row needs "Ten", "Id" and "ngang". A "More" menu item's ix is its row
     * index here.
     */
    private var duLieuMenuMore: JSONArray? = null
    /**
     * Parsed from the string in Table4.NgonNgu. Each row needs "Ten" and "id", and a "Lang" menu
     * item's ix is its row index.
     */
    private var duLieuNgonNgu: JSONArray? = null
    /**
     * Parsed from the string in Table4.CateCon. Each row needs "lv", "ten" and "id"; createLink
     * reads row ix of the selected "CateCon" item.
     */
    private var duLieuCateCon: JSONArray? = null

    //List of news  ****************************************
    var dsTin: ArrayList<ObjNews>? = null

    //Menu options
    var menuData: ArrayList<ObjMenu>? = null
    /**
     * Its type drives typeOfNews. Action-only items are set here only briefly: selectedMenu
     * restores the previous value after running them.
     */
    var selectedMenuObj: ObjMenu? = null

    //Server & device time
    var serverDatetime: Long = 0
    /**
     * Device clock in milliseconds, taken with serverDatetime on the first reply that reaches the
     * date step. serverDatetime stays 0 while no date has parsed.
     */
    var demGio: Long = 0

    /**
     * loadAdsTool does nothing while this is null.
     */
    var saveViewAds: RelativeLayout? = null

    /**
     * Created once by loadAdsTool; onDestroy only flags it, before the superclass teardown.
     */
    var adsTool: AdsTool? = null

    /**
     * The favorite view is read again from the database each time the screen returns. Other views
     * only redraw their current rows, with no new request.
     */
    override fun onResume()
    {
        super.onResume()
        if (typeOfNews == getString(R.string.favorite))
        {
            taiLaiTin()
        }
        else if (lvTin.adapter != null)
        {
            (lvTin.adapter as CellTin).notifyDataSetChanged()
        }
    }

    override fun onDestroy()
    {
        adsTool?.isDestroyed = true
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The window feature has to be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try { supportActionBar?.hide() } catch (e: NullPointerException){ e.printStackTrace() }
        try { actionBar?.hide() } catch (e: NullPointerException){ e.printStackTrace() }
        setContentView(R.layout.mh_home)

        //Remove all old news in database
        val dbHelper = DBHelper(this, null)
        // Old read records are pruned once per creation, before any list is loaded.
        dbHelper.deleteOldRead()

        //Get Views
        lblTitle = findViewById(R.id.lblTitle)
        bMore = findViewById(R.id.bMore)
        lvTin = findViewById(R.id.lvTin)
        pDangTai = findViewById(R.id.pDangTai)
        bMenu = findViewById(R.id.bMenu)
        vMenu = findViewById(R.id.vMenu)
        listMenu = findViewById(R.id.listMenu)
        keoTaiLai = findViewById(R.id.keoTaiLai)

        // Set before the first request, so currentActivity() returns this instance once it has
        // been created.
        shared = this

        AppData.removeArchivedAndFavoriteData(this) //remove old data has been archived or favorite

        // This must run before the next line: it guarantees latest news at index 0 and hot news at
        // index 1.
        khoiTaoListMenu()
        selectedMenuObj = if (AppData.defaultNewsIsLatest(this)) menuData!![0] else menuData!![1]

        // Listeners are wired before the first load, so the swipe and reload buttons work while
        // the feed is pending.
        loadControls()
        taiLaiTin()
        loadTitle()
    }

    /**
     * Index into dsDown of the item being archived; -1 means no run is active.
     */
    var viTriDangTai: Int = -1
    /**
     * Queue of items still to archive; null when idle.
     */
    var dsDown: ArrayList<ObjNews>? = null
    /**
     * How many fewer items than requested were queued. The progress toast adds it back so its
     * total matches the chosen count.
     */
    var tinDaBiLoai: Int = 0
    /**
     * One toast is reused and cancelled before each new one, so progress messages replace each
     * other instead of piling up.
     */
    private var tbDown: Toast? = null

    /**
     * Handles dsDown[viTriDangTai] and advances by calling itself, so the items go one at a time.
     * An item already stored with HTML is only flagged as archived and skipped at once. Any other
     * item waits for its HTTP reply, which saves it and moves on. When the index passes the end,
     * or the queue is gone, the else branch clears the state and shows the completion toast.
     * Callers must set dsDown and viTriDangTai=0 first.
     */
    internal fun taiTin()
    {
        // Download the HTML of each news in dsDown one by one and store it as archived
        if (dsDown != null && viTriDangTai < dsDown!!.size)
        {
            // Keeps the button on the cancel icon while isDownloading holds.
            taiBtnMore()
            val tt = dsDown!![viTriDangTai]
            try
            {
                val dbHelper = DBHelper(this, null)
                val item = dbHelper.getNewsById(tt.id)
                if (item != null && item.hasHtml())
                {
                    item.archive = true
                    dbHelper.upsertNews(item)
                    viTriDangTai++
                    taiTin()
                    return
                }

                val link = AppData.getReadLink(this, tt.id, true)
                // Remembers which run this request belongs to. The reply compares by identity, not
                // by content.
                val dsDangTai = dsDown
                HttpUtil().get(this, link, object : HttpUtil.TraVeHttp
                {
                    override fun traVe(value: String?)
                    {
                        // A late reply of a cancelled run is dropped once a new run has its own
                        // queue. After a cancel alone, dsDown is null and viTriDangTai is -1, so
                        // the bounds check skips the save. The increment below then lands in the
                        // else branch, which resets the index to -1.
                        if (dsDown != null && dsDown !== dsDangTai) return
                        if (!value.isNullOrEmpty() && dsDown != null && viTriDangTai >= 0 && viTriDangTai < dsDown!!.size)
                        {
                            // Reads the item at the current index again instead of using tt. With
                            // no new run started in between, it is the same item.
                            val td = dsDown!![viTriDangTai]
                            try
                            {
                                td.html = value
                                td.archive = true
                                DBHelper(this@MhHome, null).upsertNews(td)
                                tbDown?.cancel()
                                // Example: second of 25 queued items with 5 dropped gives "2/30)".
                                tbDown = Toast.makeText(this@MhHome, getString(R.string.archiving_) + (viTriDangTai+1) + "/" + (dsDown!!.size + tinDaBiLoai) + ")", Toast.LENGTH_SHORT)
                                tbDown!!.show()
                            }
                            catch (e: JSONException)
                            {
                                e.printStackTrace()
                            }
                        }
                        // Advances even when the reply was empty, so a failed item is skipped, not
                        // retried.
                        viTriDangTai++
                        taiTin()
                    }
                })
            }
            catch (e: JSONException)
            {
                e.printStackTrace()
                // A JSON error while checking or linking the item also just skips it.
                viTriDangTai++
                taiTin()
            }
        }
        else
        {
            if (dsDown != null)
            {
                dsDown!!.clear()
                dsDown = null
            }
            viTriDangTai = -1
            tbDown?.cancel()
            tbDown = Toast.makeText(this, getString(R.string.archive_complete), Toast.LENGTH_SHORT)
            tbDown!!.show()
            taiBtnMore()
        }
    }

    /**
     * Falls back to "" when no item is selected. That matches no offline type, so such a state is
     * treated as an online feed.
     */
    val typeOfNews: String
        get()
        {
            return try
            {
                selectedMenuObj!!.type
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                ""
            }
        }

    /**
     * Archived and favorite lists come only from the database.
     */
    fun isOffNews(): Boolean
    {
        val typeNews = typeOfNews
        return typeNews == getString(R.string.archived) || typeNews == getString(R.string.favorite)
    }

    private fun loadTitle()
    {
        taiBtnMore()
        try { lblTitle.text = selectedMenuObj!!.title } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * True only while the index lies inside a non-empty queue; -1 or a cleared queue gives false.
     */
    private val isDownloading: Boolean
        get()
        {
            if (dsDown != null && dsDown!!.size > 0 && viTriDangTai >= 0 && viTriDangTai < dsDown!!.size)
            {
                return true
            }
            return false
        }

    /**
     * The download state is checked before the view type. That way a running download always shows
     * the cancel icon, even in the offline views.
     */
    internal fun taiBtnMore()
    {
        val typeNews = typeOfNews
        if (isDownloading)
        {
            bMore.setBackgroundResource(R.drawable.i_huy)
            bMore.visibility = View.VISIBLE
        }
        else if (typeNews == getString(R.string.archived))
        {
            bMore.setBackgroundResource(R.drawable.i_xoa)
            // Hidden when nothing is stored, so delete-all is never offered on an empty list.
            bMore.visibility = if (DBHelper(this, null).hasArchived()) View.VISIBLE else View.GONE
        }
        else if (typeNews == getString(R.string.favorite))
        {
            bMore.setBackgroundResource(R.drawable.i_xoa)
            bMore.visibility = if (DBHelper(this, null).hasFavorite()) View.VISIBLE else View.GONE
        }
        else
        {
            bMore.setBackgroundResource(R.drawable.i_tai)
            bMore.visibility = View.VISIBLE
        }
    }

    /**
     * taiLaiTin calls this with id 0. The CateCon branch needs duLieuCateCon loaded and the
     * selected ix inside it. Example for a first hot-news load:
     * key=K&UserId=U&Id=0&type=v7news&uid=<id_update>&CateId=<id_app>&IsTop=1&Lang=L. After Table2
     * has been seen, UserId is dropped and uid becomes 0.
     */
    fun createLink(id: Long): String
    {
        val typeNews = typeOfNews
        return if (typeNews == "CateCon")
        {
            // Link ....Sub-categories, type == "CateCon"
            AppData.DiaChiMayChu +
                    "key=" + AppData.getAccessKey() +
                    "&CateId=" + getString(R.string.id_app) +
                    "&Id=" + id +
                    "&type=v7newscc" +
                    "&CateCon=" + duLieuCateCon!!.getJSONObject(selectedMenuObj!!.ix).getInt("id")
        }
        else
        {
            // Normal link... Latest--NewsHot ...
            AppData.DiaChiMayChu +
                    "key=" + AppData.getAccessKey() +
                    (if (daDungUid) "" else "&UserId=" + AppData.getUserId(this)) +
                    "&Id=" + id +
                    "&type=v7news" +
                    "&uid=" + (if (daDungUid) 0 else getString(R.string.id_update)) +
                    "&CateId=" + getString(R.string.id_app) +
                    (if (typeNews == getString(R.string.hot_news)) "&IsTop=1" else "") +
                    "&Lang=" + AppData.getLangCode(this)
        }
    }

    /**
     * The adapter is created once, together with dsTin. Later loads refill that same list instead
     * of replacing it, then redraw and scroll to the top.
     */
    private fun reloadListViewTin(list: ArrayList<ObjNews>)
    {
        if (dsTin == null)
        {
            dsTin = ArrayList()
            lvTin.adapter = CellTin()
        }
        dsTin!!.clear()
        for (t in list) dsTin!!.add(t)
        (lvTin.adapter as CellTin).notifyDataSetChanged()
        lvTin.setSelectionAfterHeaderView()
    }

    /**
     * Counts feed requests, so a reply can tell whether it is still the newest.
     */
    private var soLanTai: Int = 0

    /**
     * Shows the chosen view. Offline types are read from the database synchronously. Feed types
     * show the loading overlay and request createLink(0); the reply parses the tables. It also
     * re-enables the swipe area, which a failed reply hides.
     */
    private fun taiLaiTin()
    {
        val typeNews = typeOfNews
        keoTaiLai.visibility = View.VISIBLE
        keoTaiLai.isEnabled = true

        logEvent("Xem tin tuc", typeNews)

        bMore.visibility = View.VISIBLE

        // The offline branches leave soLanTai unchanged, so a feed reply still pending is dropped
        // by the isOffNews check, not by the counter.
        if (typeNews == getString(R.string.archived))
        {
            val dbHelper = DBHelper(this, null)
            val archived = dbHelper.getArchived()
            reloadListViewTin(archived)
            pDangTai.visibility = View.GONE;
            keoTaiLai.isRefreshing = false
        }
        else if (typeNews == getString(R.string.favorite))
        {
            val dbHelper = DBHelper(this, null)
            val favorite = dbHelper.getFavorite()
            reloadListViewTin(favorite)
            pDangTai.visibility = View.GONE;
            keoTaiLai.isRefreshing = false
        }
        else
        {
            pDangTai.visibility = View.VISIBLE;

            val link = createLink(0)
            val lanTai = ++soLanTai
            HttpUtil().get(this, link, object : HttpUtil.TraVeHttp
            {
                override fun traVe(value: String?)
                {
                    // Only the reply to the latest request counts: an earlier feed's reply that
                    // comes last is dropped.
                    if (lanTai != soLanTai) return
                    pDangTai.visibility = View.GONE;
                    keoTaiLai.isRefreshing = false
                    // The user has switched to an offline list while the request was in flight.
                    // That list is already shown, so the feed result is discarded.
                    if (isOffNews()) return

                    if(!value.isNullOrEmpty())
                    {
                        try
                        {
                            val data = JSONObject(value)
                            // Only the first reply whose date is reached sets these. If parsing
                            // fails, serverDatetime stays 0 and a later reply tries again.
                            if (serverDatetime == 0L)
                            {
                                val sDate = data.getJSONArray("Table1").getJSONObject(0).getString("Column1")

                                val sdf = SimpleDateFormat(getString(R.string.date_format), Locale.US)
                                var date: Date?
                                try {
                                    date = sdf.parse(sDate)
                                } catch (e: ParseException){
                                    val sdf2 = SimpleDateFormat(getString(R.string.date_format), Locale.US)
                                    try {
                                        date = sdf2.parse(sDate)
                                    } catch (e: ParseException){
                                        serverDatetime = 0
                                        date = null
                                    }
                                }

                                // Gan time viewer bang time server
                                if (date != null)
                                {
                                    val calendar = Calendar.getInstance()
                                    calendar.time = date
                                    serverDatetime = calendar.timeInMillis
                                }
                                // Set even when the date failed to parse.
                                demGio = System.currentTimeMillis()
                            }
                            if(data.has("Table3"))
                            {
                                // Update and config data are handled before the list. An error
                                // thrown here skips the list refresh and the menu data below.
                                checkUpdateApp(data.getJSONArray("Table3"))
                            }
                            // A reply without "Table" throws JSONException. The catch leaves the
                            // old rows shown and skips Table2 and Table4.
                            val table0 = data.getJSONArray("Table")
                            reloadListViewTin(AppData.jaNewsToList(table0))

                            // Thuc hien Danh gia
                            if (CheckRateApp.checkToShowRate(this@MhHome)) rateApp()

                            //region Lay Menu More
                            if (data.has("Table2"))
                            {
                                daDungUid = true
                                duLieuMenuMore = data.getJSONArray("Table2")
                            }
                            //endregion

                            //region Lay.... Sub-categories, Ngon ngu
                            if (data.has("Table4"))
                            {
                                // Only the first row is read. Its CateCon and NgonNgu fields hold
                                // JSON arrays encoded as strings, so each is parsed a second time.
                                val table4 = data.getJSONArray("Table4").getJSONObject(0)

                                //.... Sub-categories
                                if (table4.has("CateCon") && !table4.isNull("CateCon"))
                                {
                                    var jaCateCon: JSONArray? = null
                                    try
                                    {
                                        jaCateCon = JSONArray(table4.getString("CateCon"))
                                    }
                                    catch (e: JSONException)
                                    {
                                        e.printStackTrace()
                                    }
                                    // A malformed string stores null here, which clears the
                                    // sub-categories from an earlier reply. The new data shows the
                                    // next time the menu opens.
                                    duLieuCateCon = jaCateCon
                                }

                                //Ngon ngu....
                                if (table4.has("NgonNgu") && !table4.isNull("NgonNgu"))
                                {
                                    var ngonNguObj: JSONArray? = null
                                    try
                                    {
                                        ngonNguObj = JSONArray(table4.getString("NgonNgu"))
                                    }
                                    catch (e: JSONException)
                                    {
                                        e.printStackTrace()
                                    }
                                    duLieuNgonNgu = ngonNguObj
                                }
                            }
                            //endregion
                        }
                        catch (tk: NullPointerException)
                        {
                            tk.printStackTrace()
                        }
                        catch (err: JSONException)
                        {
                            err.printStackTrace()
                        }
                    }
                    else
                    {
                        // An empty reply leaves the earlier rows in place but hides the swipe
                        // area, so btnReload is the way to retry. taiLaiTin shows the swipe area
                        // again.
                        bMore.visibility = View.GONE
                        keoTaiLai.visibility = View.GONE
                        Utilities.thongBao(this@MhHome, getString(R.string.app_name), getString(R.string.cant_connect_server), null)
                    }
                }
            })
        }
    }

    /**
     * The first call, with a container set and a non-empty dsTin, creates the tool, loads native,
     * interstitial and banner ads, and schedules the guide after 500 ms. Later calls only move the
     * native ad into the current container. dsTin must not be null when the tool is first created.
     */
    fun loadAdsTool()
    {
        if (saveViewAds != null && adsTool == null && dsTin!!.size > 0)
        {
            adsTool = AdsTool()
            adsTool!!.taiQcGoc(this, saveViewAds!!, getString(R.string.qc_na), object : AdsTool.BlockAdsInterstitial
            {
                override fun goiLai(show: Boolean)
                {
                    // The container is shown whatever the callback's flag says.
                    saveViewAds!!.visibility = View.VISIBLE
                }
            })
            adsTool!!.loadAdsInterstitial(this, getString(R.string.qc_tg))
            adsTool!!.loadAdsBanner(this, findViewById(R.id.adsBannerView), getString(R.string.qc_bn))
            try
            {
                Handler(Looper.getMainLooper()).postDelayed({ showGuideHome() }, 500)
            } catch (ignored: Exception) { }
        }
        else if (saveViewAds != null && adsTool != null)
        {
            adsTool!!.changeViewAdsNative(saveViewAds!!)
        }
    }

    /**
     * Two hint popups in a chain: the menu-button hint appears only after the first popup reports
     * back.
     */
    private fun showGuideHome()
    {
        if (!AppData.getGuideHome(this))
        {
            Utilities.showPopupMenu(this, bMore, arrayOf("Archive news to read when you are offline"), object : PopupMenu.TraVe
            {
                override fun ketQua(title: String)
                {
                    Utilities.showPopupMenu(this@MhHome, bMenu, arrayOf("Latest News, Hot News, Archived Articles, Favorites, and more..."), object :PopupMenu.TraVe
                    {
                        override fun ketQua(title: String)
                        {

                        }
                    })
                }
            })
        }
    }

    /**
     * Config shared across the app, filled from the feed's Table3 through checkUpdateApp and
     * loadCustomApp. scriptCont is lateinit, so reading it before the first such reply throws
     * UninitializedPropertyAccessException.
     */
    companion object
    {
        var readType: Int = 0
        var linkRead: String = ""
        lateinit var scriptCont: ArrayList<JSONObject>
        // Holds the instance created last.
        private lateinit var shared: MhHome
        fun currentActivity(): MhHome = shared
    }

    /**
     * Copies ad and reading settings from a JSON string into static fields. showAds, countFull and
     * countGoc keep their old values when absent. Every other key is required: a missing one
     * throws JSONException out through checkUpdateApp into the feed reply's catch, after the
     * fields before it have already been set.
     */
    private fun loadCustomApp(str: String)
    {
        val data = JSONObject(str)

        // Gán dữ liệu vào bộ điều khiển Ads hiển thị Ads
        if (data.has("showAds")) AdsTool.showAds = data.getBoolean("showAds")
        AdsTool.firstFull = data.getBoolean("isFirstFull")
        AdsTool.showBanner = data.getBoolean("showBanner")

        // Gán dữ liệu hiển thị dạng Lướt - dạng Click
        AdsTool.randomFull = data.getInt("randomFull")
        AdsTool.showFull = data.getBoolean("showFull")
        AdsTool.showGoc = data.getBoolean("showGoc")
        AdsTool.soLanMoApp = CheckRateApp.laySoLan(applicationContext)
        if (data.has("countFull")) AdsTool.countFull = data.getInt("countFull")
        if (data.has("countGoc")) AdsTool.countGoc = data.getInt("countGoc")

        scriptCont = AppData.jaToAl(data.getJSONArray("scriptCont"))
        // Overwrites the ReadType value that checkUpdateApp stored just before.
        readType = data.getInt("readType");
        linkRead = data.getString("linkRead")
    }

    /**
     * Reads only the first row. PackageNew wins over PackageAds, and both come before the version
     * check. A value such as "com.example.app!d!Install now" splits into a package name and a
     * message. PackageNew falls back to a default message when there is no separator; PackageAds
     * is ignored unless it splits into exactly two parts.
     */
    private fun checkUpdateApp(arr: JSONArray)
    {
        if(arr.length() > 0)
        {
            val appData = arr.getJSONObject(0)
            val codeVersion = appData.getLong("CodeVersion")
            val packageNew = appData.getString("PackageNew")
            val packageAds = appData.getString("PackageAds")
            readType = appData.getInt("ReadType");
            loadCustomApp(appData.getString("ScriptCont"))
            if(packageNew.trim().isNotEmpty()) // Co Lenh cap nhat App - on
            {
                val arr2 = packageNew.split("!d!")
                val pkName2 = arr2[0]
                val thongBaoTxt = if(arr2.size > 1) arr2[1] else "We developed a new " + getString(R.string.app_name) + " app. Please install it!"
                // If the named app is already installed it is opened; otherwise a dialog offers
                // its store page.
                if(Utilities.daCaiDat(this, pkName2))
                {
                    Utilities.moUngDung(this, pkName2)
                }
                else
                {
                    Utilities.thongBao(this@MhHome, getString(R.string.app_name), thongBaoTxt)
                    { _, _ ->
                        Utilities.denChPlay(this, pkName2 )
                    }
                }
                // With a new-package order, the version check is skipped.
                return
            }
            else if(packageAds.trim().isNotEmpty())
            {
                val arr3 = packageAds.split("!d!").toTypedArray()
                if(arr3.size == 2)
                {
                    val thongBaoTxt = arr3[1]
                    val pkName = arr3[0]
                    // Compare and open packages if any
                    if(Utilities.daCaiDat(this, pkName))
                    {
                        // There are already applications
                    }
                    else
                    {
                        // If not, open the message box to install
                        Utilities.alertConfirm(this@MhHome, getString(R.string.app_name), thongBaoTxt)
                        { _, _ ->
                            Utilities.denChPlay(this, pkName)
                        }
                        // Only the prompt to install skips the version check. An already installed
                        // ads package falls through to it.
                        return
                    }
                }
            }
            // Kiểm tra VersionApp nâng cấp
            try
            {
                val pInfo: PackageInfo
                // Android 13 (API 33) takes PackageInfoFlags. From Android 9 (API 28) the long
                // version code is read; below that, the int versionCode.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    pInfo = packageManager.getPackageInfo(this.packageName, PackageManager.PackageInfoFlags.of(0))
                }
                else
                {
                    pInfo = packageManager.getPackageInfo(this.packageName, 0)
                }
                val versionApp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
                // Example: installed 41 and CodeVersion 42 prompts an update; 42 and 42 does not.
                if (versionApp < codeVersion)
                {
                    Utilities.alertConfirm(this@MhHome, getString(R.string.app_name), getString(R.string.ask_update))
                    { _, _ ->
                        Utilities.denChPlay(this, packageName)
                    }
                }
            }
            catch (e: PackageManager.NameNotFoundException)
            {
                e.printStackTrace()
            }
        }
    }

    private fun loadControls()
    {
        keoTaiLai.setOnRefreshListener { taiLaiTin() }

        bMenu.setOnClickListener { showMenu() }
        vMenu.setOnClickListener { anMenu() }

        this.findViewById<Button>(R.id.btnReload).setOnClickListener { taiLaiTin() }

        // Checks the same conditions in the same order as taiBtnMore, so the action matches the
        // icon shown.
        bMore.setOnClickListener {
            val typeNews = typeOfNews
            if(isDownloading)
            {
                //region HUY DOWNLOAD
                viTriDangTai = -1
                dsDown!!.clear()
                dsDown = null
                taiBtnMore()
                logEvent("BtnMore", "Cancel download news")
                //endregion
            }
            else if(typeNews == getString(R.string.archived))
            {
                //region XÓA BÀI VIẾT ĐÃ LƯU
                Utilities.alertConfirm(this@MhHome, getString(R.string.app_name), getString(R.string.ask_remove_down)){ dialog, which ->
                    run {
                        DBHelper(this, null).deleteAllArchive()
                        // The type is checked again because the selection may have changed while
                        // the dialog was open.
                        if (typeOfNews == getString(R.string.archived)) taiLaiTin()
                        taiBtnMore()
                        logEvent("BtnMore", "remove archived")
                    }
                }
                //endregion
            }
            else if(typeNews == getString(R.string.favorite))
            {
                //region XÓA BÀI VIẾT ĐÃ LƯU
                Utilities.alertConfirm(this@MhHome, getString(R.string.app_name), getString(R.string.ask_remove_favorite)){ dialog, which ->
                    run {
                        DBHelper(this, null).deleteAllFavorite()
                        if (typeOfNews == getString(R.string.favorite)) taiLaiTin()
                        taiBtnMore()
                        logEvent("BtnMore", "remove favorite")
                    }
                }
                //endregion
            }
            else
            {
                //region TẢI TIN VIẾT
                // Until the first list arrives there is nothing to archive.
                if (dsTin == null) return@setOnClickListener
                // The choices follow the list size. 20 items gives "top 20". 45 gives 30 and 45.
                // 80 gives 30, 60 and 80. 150 gives 30, 60 and 100.
                val options = ArrayList<String>()
                if (dsTin!!.size > 30)
                {
                    options.add("Archive top 30 news")
                    if (dsTin!!.size > 60)
                    {
                        options.add("Archive top 60 news")
                        if (dsTin!!.size > 100)
                        {
                            options.add("Archive top 100 news")
                        }
                        else
                        {
                            options.add("Archive top " + dsTin!!.size + " news")
                        }
                    }
                    else
                    {
                        options.add("Archive top " + dsTin!!.size + " news")
                    }
                }
                else
                {
                    options.add("Archive top " + dsTin!!.size + " news")
                }
                Utilities.showPopupMenu(this, bMore, options.toTypedArray(), object : PopupMenu.TraVe
                {
                    override fun ketQua(title: String)
                    {
                        // A callback with an empty title is ignored.
                        if (title == "") return
                        if (dsTin != null && dsTin!!.size > 0)
                        {
                            logEvent("BtnMore", "download news")
                            dsDown = ArrayList()
                            dsDown!!.addAll(dsTin!!)
                            // The count is parsed back out of the option text, so these strings
                            // and the texts built above must stay in step. "Archive top 45 news"
                            // gives 45.
                            val soluong = title.replace("Archive top ", "").replace(" news", "").toInt()
                            // Gets the stored archive list and a copy of dsTin. The callback
                            // receives the list to download, which becomes the new queue.
                            XoaTinDeTai(DBHelper(this@MhHome, null).getArchived(), dsDown!!, object : XoaTinDeTai.TraVeTin
                            {
                                override fun traVe(aDown: ArrayList<ObjNews>)
                                {
                                    dsDown = aDown
                                    // Trimming from the end keeps the top items in feed order.
                                    while(dsDown!!.size > soluong)
                                    {
                                        dsDown!!.removeAt(dsDown!!.size -1)
                                    }
                                    viTriDangTai = 0
                                    tinDaBiLoai = soluong - dsDown!!.size
                                    taiTin()
                                }
                            })
                        }
                        // Runs right after the request. The icon turns to i_huy only if the
                        // callback has already started the queue.
                        taiBtnMore()
                    }
                })
                //endregion
            }
        }

        this.findViewById<Button>(R.id.btnCloseRate).setOnClickListener {
            this.findViewById<RelativeLayout>(R.id.rateView).visibility = View.GONE
        }
        this.findViewById<Button>(R.id.btnConfirmRate).setOnClickListener {
            this.findViewById<RelativeLayout>(R.id.rateView).visibility = View.GONE
            confirmRate()
        }
        // Confirm becomes enabled once any rating is set; rateApp disables it again and resets the
        // stars to 0.
        this.findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { v, rating, fromUser ->
            if (v.rating > 0.1) this.findViewById<Button>(R.id.btnConfirmRate).isEnabled = true
        }
    }

    private fun confirmRate()
    {
        // 3.95 lets 4 and 5 stars through despite float rounding. Those go to the store, and lower
        // ratings go to feedback email.
        if( this.findViewById<RatingBar>(R.id.ratingBar).rating > 3.95)
        {
            Utilities.alertConfirm2(this, getString(R.string.thank_for_support), getString(R.string.rating_dialog_store_message), getString(R.string.rate_now), getString(R.string.later))
            { _, _ ->
                Utilities.denChPlay(this, packageName)
            }
        }
        else
        {
            Utilities.alertConfirm2(this, getString(R.string.thank_for_support), getString(R.string.rating_dialog_feedback_mail_message), getString(R.string.send), getString(R.string.later))
            { _, _ ->
                Utilities.feedbackEmail(this)
            }
        }
    }

    /**
     * Empties menuData and gives the list a fresh adapter before hiding it. Any read of
     * menuData[index] has to come before this.
     */
    private fun anMenu()
    {
        menuData = ArrayList()
        listMenu.adapter = CellMenu()
        vMenu.visibility = View.INVISIBLE
    }

    /**
     * Builds the menu in this order: latest, hot, default toggle, languages, archived, favorite,
     * rate/share/contact, server "More" pages, sub-categories. `menu` always holds the last item
     * added. The archived and favorite items take spaceBottom from that item, so the gap follows
     * the last one present. Example: no languages, archived present, no favorites, so the toggle's
     * spaceBottom is cleared and archived gets it.
     */
    private fun khoiTaoListMenu()
    {
        if(menuData == null) menuData = ArrayList()
        menuData!!.clear()
        var menu: ObjMenu
        addMenuItem(getString(R.string.latest_news), getString(R.string.latest_news), R.drawable.menu_latest, 0).spaceTop = true
        addMenuItem(getString(R.string.hot_news), getString(R.string.hot_news), R.drawable.menu_hot, 0)
        if(AppData.defaultNewsIsLatest(this))
        {
            menu = addMenuItem(getString(R.string.set_hot_default), getString(R.string.set_hot_default), R.drawable.menu_setting, 0)
        }
        else
        {
            menu = addMenuItem(getString(R.string.set_latest_default), getString(R.string.set_latest_default), R.drawable.menu_setting, 0)
        }

        //region LANGUAGES
        if (duLieuNgonNgu != null && duLieuNgonNgu!!.length() > 0) {
            try
            {
                val n = duLieuNgonNgu!!.length()
                for (i in 0 until n)
                {
                    val ngonNguDt = duLieuNgonNgu!!.getJSONObject(i)
                    // The language matching the saved code gets " *" appended. The loop index is
                    // kept as ix for selectedIsNotNewsCate.
                    menu = addMenuItem(ngonNguDt.getString("Ten") + if(AppData.getLangCode(this) == ngonNguDt.getString("id")) " *" else "", "Lang", R.drawable.menu_lang, i)
                }
            }
            catch (tk: NullPointerException)
            {
                tk.printStackTrace()
            }
            catch (err: JSONException)
            {
                err.printStackTrace()
            }
        }
        // If the language loop threw partway, this flags the last language added before the error.
        menu.spaceBottom = true
        //endregion

        val dbHelper = DBHelper(this, null)
        if (dbHelper.hasArchived())
        {
            menu.spaceBottom = false
            menu = addMenuItem(getString(R.string.archived), getString(R.string.archived), R.drawable.menu_archived, 0)
            menu.spaceBottom = true
        }

        if (dbHelper.hasFavorite())
        {
            menu.spaceBottom = false
            menu = addMenuItem(getString(R.string.favorite), getString(R.string.favorite), R.drawable.menu_favo, 0)
            menu.spaceBottom = true
        }

        menu = addMenuItem(getString(R.string.rate_app), getString(R.string.rate_app), R.drawable.menu_rate, 0)
        menu.spaceTop = true
        menu.borderTop = true

        menu = addMenuItem(getString(R.string.share_app), getString(R.string.share_app), R.drawable.menu_share, 0)

        menu = addMenuItem(getString(R.string.contact_us), getString(R.string.contact_us), R.drawable.menu_contact, 0)
        menu.spaceBottom = true

        //region MENU MORE
        if (duLieuMenuMore != null)
        {
            try
            {
                var dt: JSONObject
                for (i in 0 until duLieuMenuMore!!.length())
                {
                    dt = duLieuMenuMore!!.getJSONObject(i)
                    menu = addMenuItem(dt.getString("Ten"), "More", R.drawable.menu_folder, i)
                    if (i == 0)
                    {
                        menu.borderTop = true
                        menu.spaceTop = true
                    }
                    if (i == duLieuMenuMore!!.length() - 1) menu.spaceBottom = true
                }
            }
            catch (tk: NullPointerException)
            {
                tk.printStackTrace()
            }
            catch (err: JSONException)
            {
                err.printStackTrace()
            }
        }
        // Flags the last More item or, if there are none, the contact item.
        menu.borderBottom = true
        //endregion

        //region SUB-MENU SUB-CATEGORIES
        if (duLieuCateCon != null && duLieuCateCon!!.length() > 0)
        {
            try
            {
                // Find the lowest level so indentation starts from zero
                var 	minLevel = duLieuCateCon!!.getJSONObject(0).getInt("lv")
                for (i in 0  until duLieuCateCon!!.length())
                {
                    val currentLv = duLieuCateCon!!.getJSONObject(i).getInt("lv")
                    if (minLevel > currentLv) minLevel = currentLv
                }

                for (i in 0  until duLieuCateCon!!.length())
                {
                    val item = duLieuCateCon!!.getJSONObject(i)
                    val level = item.getInt("lv")
                    val title = item.getString("ten")
                    // Indents by 20 per level above the minimum. Levels 2, 3 and 4 give margins 0,
                    // 20 and 40.
                    menu = addMenuItem(title.trim(), "CateCon", R.drawable.menu_news, i, (level - minLevel) * 20)
                    menu.borderTop = true
                }
            }
            catch (tk: NullPointerException)
            {
                tk.printStackTrace()
            }
            catch (err: JSONException)
            {
                err.printStackTrace()
            }
        }
        //endregion
    }

    /**
     * Returns the new item so callers can set its spacing and border flags.
     */
    private fun addMenuItem(title: String, type: String, icon: Int, ix: Int, marginLeft: Int = 0): ObjMenu
    {
        if(menuData == null) menuData = ArrayList()
        val menu = ObjMenu(title, type, icon, ix, marginLeft)
        menuData!!.add(menu)
        return menu
    }

    /**
     * Rebuilt on every open, so the latest server data and database state, such as newly archived
     * items, appear.
     */
    private fun showMenu()
    {
        menuData = ArrayList()
        listMenu.adapter = CellMenu()
        khoiTaoListMenu()
        listMenu.adapter = CellMenu()
        vMenu.visibility = View.VISIBLE
    }

    /**
     * The app counts as rated as soon as the dialog appears, whether or not the user confirms.
     */
    private fun rateApp()
    {
        this.findViewById<RelativeLayout>(R.id.rateView).visibility = View.VISIBLE
        this.findViewById<RatingBar>(R.id.ratingBar).rating = 0F
        CheckRateApp.setRatedApp(this)
        this.findViewById<Button>(R.id.btnConfirmRate).isEnabled = false
    }

    private fun goToContact(){ startActivity(Intent(this, MhContact::class.java))}

    private fun shareApp()
    {
        val textApp = "https://play.google.com/store/apps/details?id=" + packageName
        Utilities.shareText(this, textApp)
    }

    /**
     * Runs the action for menu items that are not feeds and returns true; returns false for feed
     * types. "Lang" and "More" read selectedMenuObj.ix, so selectedMenu must already have set the
     * picked item.
     */
    private fun selectedIsNotNewsCate(typeNews: String): Boolean
    {
        if (typeNews == getString(R.string.contact_us))
        {
            goToContact()
            return true
        }
        else if(typeNews == getString(R.string.rate_app))
        {
            rateApp()
            return true
        }
        else if(typeNews == getString(R.string.share_app))
        {
            shareApp()
            return true
        }
        else if(typeNews == getString(R.string.set_hot_default))
        {
            AppData.setHotNewsAsDefault(this)
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            return true
        }
        else if(typeNews == getString(R.string.set_latest_default))
        {
            AppData.setLatestAsDefault(this)
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            return true
        }
        else if(typeNews == "Lang")
        {
            val dt = duLieuNgonNgu!!.getJSONObject(selectedMenuObj!!.ix)
            AppData.setLangCode(this@MhHome, dt.getString("id"))
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
            return true
        }
        else if (typeNews == "More")
        {
            val dt = duLieuMenuMore!!.getJSONObject(selectedMenuObj!!.ix)
            logEvent("Chon More Menu", dt.getString("Ten"))
            if(adsTool != null)
            {
                // The More page opens from the interstitial callback, whatever the callback
                // reports.
                adsTool!!.showAdsInterstitial(object : AdsTool.BlockAdsInterstitial
                {
                    override fun goiLai(show: Boolean)
                    {
                        moMoreMenu(dt)
                    }
                })
            }
            else
            {
                moMoreMenu(dt)
            }
            return true
        }
        return false
    }

    /**
     * tag is the item's index in menuData, read before anMenu empties it. Action items restore the
     * previous selection. A language change reloads only when the restored item is latest or hot,
     * so the new Lang parameter applies. Example: on hot news, picking a language saves it and
     * reloads hot news; on archived, it only saves.
     */
    fun selectedMenu(tag: Any)
    {
        val menuSave = selectedMenuObj
        selectedMenuObj = menuData!![tag.toString().toInt()]
        val typeNews = typeOfNews
        anMenu()
        if (selectedIsNotNewsCate(typeNews))
        {
            selectedMenuObj = menuSave
            if (typeNews != "Lang") return
            if(selectedMenuObj!!.type != getString(R.string.latest_news) && selectedMenuObj!!.type != getString(R.string.hot_news)){ return }
        }
        taiLaiTin()
        loadTitle()
    }

    /**
     * The "ngang" flag chooses MhWebNgang or MhWebDoc. Both get the same extras: Data is a link
     * built from DcDataCate, Id and the access key, and Type is the row's "Ten".
     */
    private fun moMoreMenu(dt: JSONObject)
    {
        if(dt.getBoolean("ngang"))
        {
            val intent = Intent(this@MhHome, MhWebNgang::class.java)
            intent.putExtra("Data", AppData.DcDataCate + dt.getLong("Id") + "&key=" + AppData.getAccessKey())
            intent.putExtra("Type", dt.getString("Ten") )
            startActivity(intent)
        }
        else
        {
            val intent = Intent(this@MhHome, MhWebDoc::class.java)
            intent.putExtra("Data", AppData.DcDataCate + dt.getLong("Id") + "&key=" + AppData.getAccessKey())
            intent.putExtra("Type", dt.getString("Ten") )
            startActivity(intent)
        }
    }

    fun logEvent(ten: String, prop: String)
    {
    }
}
