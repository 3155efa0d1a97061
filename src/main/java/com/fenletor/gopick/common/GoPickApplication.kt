/*
 * Sets up process-wide services when the app starts. It stores the application context for static
 * use, registers the logger, and configures the download library with the APK install extension.
 * It then installs itself as the default crash handler, which logs each crash and passes it on to
 * the handler that was registered before.
 */
package com.fenletor.gopick.common

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

import zlc.season.rxdownload3.core.DownloadConfig
import zlc.season.rxdownload3.extension.ApkInstallExtension

class GoPickApplication: Application(), Thread.UncaughtExceptionHandler {
    companion object {
        @JvmStatic
        lateinit var appContext: Context

        @JvmStatic
        private fun configLogger() {
            Logger.addLogAdapter(AndroidLogAdapter())
        }

        @JvmStatic
        fun rebuildLogger() {
            // Clearing the adapters first stops them from piling up when this is called again, so
            // each message is still logged once.
            Logger.clearLogAdapters()
            configLogger()
        }
    }

    /**
     * This is read when the object is built, before onCreate replaces the default, so the earlier
     * handler stays reachable for delegation.
     */
    private val _uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Devices before API 21 need MultiDex installed here, before classes from secondary dex
        // files are loaded.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        configLogger()

        configRxDownload()

        Thread.setDefaultUncaughtExceptionHandler(this)

        Logger.v("App has launched")
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        // Passing the crash on after logging keeps the earlier handler's behavior.
        _uncaughtExceptionHandler.uncaughtException(t, e)
    }

    private fun configRxDownload() {
        val builder = DownloadConfig.Builder.create(this@GoPickApplication)
                .addExtension(ApkInstallExtension::class.java)
        DownloadConfig.init(builder)
    }
}
