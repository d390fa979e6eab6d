/*
 * Shows either a news article or any web page in a WebView, with a loading overlay, an ad banner
 * and buttons for favorite, share and source. Subclasses call hideActionBar, set their layout,
 * then call loadControls, which binds the views and reads the "Type", "Data" and "CanShowAds"
 * extras. For "News", Data is parsed as JSON into duLieu, read and favorite state go through
 * DBHelper, and the HTML is rendered either from duLieu or after fetching it from the read link.
 * Any other Type loads Data as a URL with the news buttons hidden. When a page finishes loading,
 * the overlay is hidden and the banner is created at most once.
 */
package com.lorrolin.manutdnews2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONException
import org.json.JSONObject

open class MhWeb : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var pDangTai: RelativeLayout
    lateinit var bFavorite: Button
    private lateinit var bSource: Button
    private lateinit var bShare: Button
    private lateinit var bTroVe: Button
    /**
     * Parsed news item, set only when Type is "News"; every duLieu!! here runs on that path or
     * after a short-circuit test.
     */
    var duLieu: ObjNews? = null
    private var adsTool: AdsTool? = null
    /**
     * Taken from the "CanShowAds" extra; when false, the banner view is hidden and no AdsTool is
     * ever created.
     */
    private var canShowAds = true

    /**
     * Uses the item's read link as the base URL so relative links and resources in the stored HTML
     * resolve against it.
     */
    private fun loadWebView() {
        try {
            val baseURL = AppData.getReadLink(this, duLieu!!.id, false)
            webView.loadDataWithBaseURL(baseURL, duLieu!!.html, "text/html", "utf-8", null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Must run after setContentView, because every view is looked up by id here; the click
     * listeners read duLieu only when clicked, after it has been parsed below.
     */
    protected fun loadControls() {
        webView = findViewById(R.id.webView)
        pDangTai = findViewById(R.id.pDangTai)
        bFavorite = findViewById(R.id.btnFavorite)
        bSource = findViewById(R.id.bSource)
        bShare = findViewById(R.id.btnShare)
        bTroVe = findViewById(R.id.bTroVe)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                pDangTai.visibility = View.GONE
                // adsTool is null only until the first finished load, so the banner and the guide
                // are tried once per activity even as more pages finish.
                if (canShowAds && adsTool == null) {
                    adsTool = AdsTool()
                    adsTool!!.loadAdsBanner(this@MhWeb, findViewById(R.id.adsBannerView), getString(R.string.qc_bn))
                    val title = findViewById<TextView>(R.id.lblTitle).text
                    // The guide appears only on the News screen and only for links without the
                    // portal domain, the same case in which the source and share buttons stay
                    // visible.
                    if (title == getString(R.string.read_news) && !duLieu!!.link.lowercase().contains("portal.example")) {
                        showGuideWeb()
                    }
                }
                if (!canShowAds) {
                    findViewById<RelativeLayout>(R.id.adsBannerView).visibility = View.GONE
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pDangTai.visibility = View.VISIBLE
            }
        }
        val lblTitle = findViewById<TextView>(R.id.lblTitle)
        // Both extras are required; if either is missing, the !! throws here.
        val type = intent.getStringExtra("Type")!!
        val data = intent.getStringExtra("Data")!!
        canShowAds = intent.getBooleanExtra("CanShowAds", true)
        if (!canShowAds) {
            findViewById<RelativeLayout>(R.id.adsBannerView).visibility = View.GONE
        }
        bTroVe.setOnClickListener {
            webView.loadData("", null, null)
            finish()
        }
        if (type == "News") {
            lblTitle.text = getString(R.string.read_news)
            // Toggles the favorite: an unknown item is inserted as a favorite, a stored
            // non-favorite is upserted with the flag set, and a stored favorite is deleted; the
            // button state is then reread from the database.
            bFavorite.setOnClickListener {
                val helper = DBHelper(this, null)
                val news = helper.getNewsById(duLieu!!.id)
                if (news == null) {
                    duLieu!!.favorite = true
                    helper.upsertNews(duLieu!!)
                } else {
                    if (!news.favorite) {
                        news.favorite = true
                        helper.upsertNews(news)
                    } else {
                        helper.deleteFavorite(duLieu!!.id)
                    }
                }
                bFavorite.isSelected = helper.isFavorite(duLieu!!.id)
            }
            webView.settings.domStorageEnabled = true
            try {
                duLieu = ObjNews(JSONObject(data))
                val helper = DBHelper(this, null)
                bFavorite.isSelected = helper.isFavorite(duLieu!!.id)
                // Records the item as read each time it is opened.
                helper.upsertRead(duLieu!!.id)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (duLieu!!.link.lowercase().contains("portal.example")) {
                bSource.visibility = View.GONE
                bShare.visibility = View.GONE
            } else {
                bShare.setOnClickListener { Utilities.shareText(this, "https://portal.example/n/${duLieu!!.id}") }
                bSource.setOnClickListener {
                    try {
                        // Shows the interstitial through the home screen's AdsTool when it exists;
                        // the callback opens the source page whether or not the ad showed, and any
                        // exception falls back to opening it directly.
                        if (MhHome.currentActivity().adsTool != null) {
                            MhHome.currentActivity().adsTool!!.showAdsInterstitial(object : AdsTool.BlockAdsInterstitial {
                                override fun goiLai(show: Boolean) {
                                    openSourcePage()
                                }
                            })
                        } else {
                            openSourcePage()
                        }
                    } catch (e: Exception) {
                        openSourcePage()
                    }
                }
            }
            try {
                // Without stored HTML the article is fetched from the read link; a null or empty
                // response renders nothing.
                if (duLieu!!.hasHtml()) {
                    loadWebView()
                } else {
                    val url = AppData.getReadLink(this, duLieu!!.id, false)
                    HttpUtil().get(this, url, object : HttpUtil.TraVeHttp {
                        override fun traVe(value: String?) {
                            if (!value.isNullOrEmpty()) {
                                try {
                                    duLieu!!.html = value
                                    loadWebView()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    })
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            // For other types, Data is a URL and Type becomes the header title.
            webView.loadUrl(data)
            lblTitle.text = type
            bSource.visibility = View.GONE
            bFavorite.visibility = View.GONE
            bShare.visibility = View.GONE
        }
    }

    /**
     * Chains three popups, source then share then favorite, each opened from the previous one's
     * callback; the chain runs only while AppData.getGuideWeb returns false.
     */
    private fun showGuideWeb() {
        if (!AppData.getGuideWeb(this)) {
            Utilities.showPopupMenu(this, bSource, arrayOf("Read news on the original source page"), object : PopupMenu.TraVe {
                override fun ketQua(title: String) {
                    Utilities.showPopupMenu(this@MhWeb, bShare, arrayOf("Share news with your friends"), object : PopupMenu.TraVe {
                        override fun ketQua(title: String) {
                            Utilities.showPopupMenu(this@MhWeb, bFavorite, arrayOf("Add news to the Favorites list"), object : PopupMenu.TraVe {
                                override fun ketQua(title: String) {}
                            })
                        }
                    })
                }
            })
        }
    }

    /**
     * Opens the original link in MhWebDoc with the source-view title and ads turned off; if no
     * activity is found, an error dialog is shown instead.
     */
    fun openSourcePage() {
        try {
            val i = Intent(this, MhWebDoc::class.java)
            i.putExtra("Data", duLieu!!.link)
            i.putExtra("Type", getString(R.string.view_source_news))
            i.putExtra("CanShowAds", false)
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Utilities.thongBao(this, "Something went wrong", "We're sorry about that!", null)
        }
    }

    override fun getAssets(): AssetManager {
        return resources.assets
    }

    /**
     * Must run before setContentView, since window features must be requested before content is
     * set; it also keeps the screen on and hides both the support and the platform action bars.
     */
    protected fun hideActionBar() {
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            if (supportActionBar != null) {
                supportActionBar!!.hide()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        try {
            if (actionBar != null) {
                actionBar!!.hide()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }
}
