/*
 * Holds app-wide server addresses and preference-backed settings as static helpers, with a native
 * library supplying getAccessKey for both read links and the user-id fallback. Every setting lives
 * in the private SharedPreferences file "MySharedPreference" and is written with apply(). The JSON
 * helpers turn a JSONArray into a list and drop elements that raise JSONException. getReadLink
 * calls getUserId, so building a link can also store a user id.
 */
package com.lorrolin.manutdnews2

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppData {
    companion object {
        init {
            // Runs once, when the companion is first used, so the external getAccessKey is bound
            // before any helper calls it.
            System.loadLibrary("GetAccessKey")
        }

        const val rootServer = "http://feed-host.example"

        const val DiaChiMayChu = "$rootServer/?apptintuc=1&"

        /**
         * Ends with "id=", so callers append the category id directly.
         */
        const val DcDataCate = "$rootServer/datacate.aspx?apptintuc=1&id="

        external fun getAccessKey(): String

        /**
         * For id 42 and isDownload true the query carries Id=42 and download=1, while false gives
         * download=0. The key comes from the native getAccessKey, and UserId comes from getUserId,
         * which writes to preferences.
         */
        fun getReadLink(context: Context, id : Long, isDownload: Boolean) : String{
            return  "$rootServer/ReadApi.aspx?key=${getAccessKey()}&Id=$id&download=${if(isDownload) "1" else "0"}&UserId=${getUserId(context)}"
        }

        fun jaNewsToList(arr: JSONArray): ArrayList<ObjNews> {
            val data = ArrayList<ObjNews>()
            for (i in 0 until arr.length()) {
                try {
                    // An element that is not an object, or one whose ObjNews construction throws
                    // JSONException, is logged and skipped, so the result can be shorter than arr
                    // while keeping its order.
                    val obj = arr.getJSONObject(i)
                    data.add(ObjNews(obj))
                } catch (e:JSONException) {
                    e.printStackTrace()
                }
            }
            return data
        }

        fun jaToAl(arr: JSONArray): ArrayList<JSONObject> {
            val data = ArrayList<JSONObject>()
            for (i in 0 until arr.length()) {
                try {
                    data.add(arr.getJSONObject(i))
                } catch (e:JSONException) {
                    e.printStackTrace()
                }
            }
            return data
        }

        private const val KeyUserId = "UserId"
        fun getUserId(context: Context): String {
            var userId = layString(context, KeyUserId)
            // Any stored value shorter than 10 characters is replaced by the native key, including
            // the length-0 default returned for a key never written.
            if (userId.length < 10) {
                userId = getAccessKey()
            }
            // This write happens on every call, so a replaced value persists and later calls
            // return it unchanged.
            luuString(context, KeyUserId, userId)
            return  userId
        }

        private const val KeyLangCode = "LangCode"
        fun getLangCode(context: Context): String {
            val sharedPreferences = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            )
            // Falls back to "en" until setLangCode has stored a value.
            return  sharedPreferences.getString(KeyLangCode, "en")!!
        }

        private const val KeyGuideHome = "GuideHome"
        private const val KeyGuideWeb = "GuideWeb"

        // Returns whether the guide was already shown, and marks it as shown.
        private fun getGuide(context: Context, key: String): Boolean {
            val sharedPreferences = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            )
            val value = sharedPreferences.getBoolean(key, false)

            // Only the first call for a given key writes true, so that call returns false and
            // every later call returns true.
            if (!value) {
                val editor = context.getSharedPreferences(
                    "MySharedPreference",
                    Context.MODE_PRIVATE
                ).edit()
                editor.putBoolean(key, true)
                editor.apply()
            }

            return value
        }

        fun getGuideHome(context: Context) : Boolean{
            return getGuide(context, KeyGuideHome)
        }

        fun getGuideWeb(context: Context) : Boolean{
            return getGuide(context, KeyGuideWeb)
        }

        fun setLangCode(context: Context, lang: String) {
            luuString(context, KeyLangCode, lang)
        }

        private const val KeyDefaultNews = "DefaultNews"
        fun defaultNewsIsLatest(context: Context) : Boolean{
            val sharedPreferences = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            )
            // Defaults to true, the value that setLatestAsDefault writes, until
            // setHotNewsAsDefault stores false.
            return sharedPreferences.getBoolean(KeyDefaultNews, true)
        }

        fun setLatestAsDefault(context: Context) {
            val editor = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            ).edit()

            editor.putBoolean(KeyDefaultNews, true)
            editor.apply()
        }

        fun setHotNewsAsDefault(context: Context) {
            val editor = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            ).edit()

            editor.putBoolean(KeyDefaultNews, false)
            editor.apply()
        }

        fun removeArchivedAndFavoriteData(context: Context) {
            // Clears both entries by storing an empty string rather than removing the keys.
            luuString(context, KeyArchived, "")
            luuString(context, KeyFavorite, "")
        }

        private const val KeyArchived = "Archived"
        private const val KeyFavorite = "Favorite"

        private fun layString(context: Context, key : String): String {
            val sharedPreferences = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getString(key, "")!!
        }

        private fun luuString(context: Context, key : String, value : String) {
            val editor = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            ).edit()

            editor.putString(key, value)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate read sees the new value.
            editor.apply()
        }


    }
}
