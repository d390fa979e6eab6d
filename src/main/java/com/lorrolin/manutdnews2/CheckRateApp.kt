/*
 * Tracks how often the app is opened and whether rating was already asked for the current version,
 * all in the "MySharedPreference" store. moUngDung bumps the launch count, checkToShowRate decides
 * whether to ask, and setRatedApp records the flag under a key that includes the version name, so
 * a new version asks again. The hoi flag lets checkToShowRate return true at most once per
 * process.
 */
package com.lorrolin.manutdnews2

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AppCompatActivity

class CheckRateApp {
    companion object {
        private const val SoLanMoApp = 10
        private const val KeyAsked = "KeyAsked"
        private const val KeyNumberOfAccess = "KeyNumberOfAccess"
        private var LuuContext: AppCompatActivity? = null
        private var hoi = false

        @SuppressLint("CommitPrefEdits")
        fun laySoLan(context: Context): Int {
            return context.getSharedPreferences( "MySharedPreference", Context.MODE_PRIVATE )
                .getInt(KeyNumberOfAccess, 0)
        }
        @SuppressLint("ApplySharedPref")
        fun moUngDung(context: Context) {
            var so = laySoLan(context)
            so++
            if (so > 20000) so = 20000
            val editor = context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE
            ).edit()
            editor.putInt(KeyNumberOfAccess, so)
            editor.apply()
        }

        @SuppressLint("ApplySharedPref", "CommitPrefEdits")
        fun setRatedApp(i: AppCompatActivity){
            LuuContext = i
            val editor = LuuContext!!.baseContext.getSharedPreferences( "MySharedPreference", Context.MODE_PRIVATE).edit()
            editor.putBoolean(KeyAsked+Utilities.getVersionName(LuuContext!!), true)
            editor.apply()
        }

        @SuppressLint("CommitPrefEdits")
        fun checkToShowRate(i: AppCompatActivity):Boolean {
            if(hoi) return false
            // hoi is set before any other check, so even a false answer uses up this process's
            // single check.
            hoi = true
            if (i.isDestroyed || i.isFinishing) return false

            val context = i.baseContext
            if (hoiRoi(context)) return false
            return try{
                LuuContext = i
                val soLan = laySoLan(i.baseContext)
                // Launch counts 0 through 9 return false; a count of 10 or more returns true.
                if (soLan < SoLanMoApp) return false
                true

            }catch (e: Exception){
                e.printStackTrace()
                false
            }
        }

        @SuppressLint("CommitPrefEdits")
        private fun hoiRoi(context: Context): Boolean {
            return context.getSharedPreferences(
                "MySharedPreference",
                Context.MODE_PRIVATE).getBoolean(KeyAsked+Utilities.getVersionName(context), false)
        }

    }
}
