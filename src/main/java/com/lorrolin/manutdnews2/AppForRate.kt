/*
 * Installs MultiDex as soon as the base context is attached, and on creation passes the
 * application context to CheckRateApp.moUngDung.
 */
package com.lorrolin.manutdnews2

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

class AppForRate: MultiDexApplication(){
    override fun onCreate() {
        super.onCreate()
        CheckRateApp.moUngDung(this.applicationContext)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
