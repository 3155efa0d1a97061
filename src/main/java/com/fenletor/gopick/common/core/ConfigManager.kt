/*
 * Reads app settings from the default SharedPreferences of the application context. It also holds
 * one shared download mission that points at an apk folder under external storage. The start, stop
 * and clear wrappers pass that mission, or all downloads, to RxDownload.
 */
package com.fenletor.gopick.common.core

import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager

import com.fenletor.gopick.R
import com.fenletor.gopick.common.GoPickApplication

import zlc.season.rxdownload3.RxDownload
import zlc.season.rxdownload3.core.Mission

class ConfigManager {

    companion object {
        private lateinit var pref: SharedPreferences

        @JvmStatic
        val configPref: SharedPreferences get() {
            // Looked up again on every access, so the lateinit field is always assigned before it
            // is returned.
            pref = PreferenceManager.getDefaultSharedPreferences(GoPickApplication.appContext)
            return pref
        }

        val scannerMode: String? get() {
            return configPref.getString(GoPickApplication.appContext.getString(R.string.pref_scanner_device_key), ScannerDevice.SCANNER.value)
        }

        val scannerDelayTime: Long get() {
            val delayTime = configPref.getString(GoPickApplication.appContext.getString(R.string.pref_reset_scanner_delay_key), "0")
            // The delay is stored as a string, so a stored value that is not a number makes toLong
            // throw.
            return delayTime!!.toLong()
        }

        val pickupNumberMode: String get() {
            // The default is the enum name "LIST_MODE", not its numeric value 0.
            val displayMode = configPref.getString(GoPickApplication.appContext.getString(R.string.pref_pickup_number_mode_key), DisplayMode.LIST_MODE.toString())
            return displayMode!!
        }

        val apkFilePath = "${Environment.getExternalStorageDirectory().absolutePath}/goPick/apk/"
        var apkMission: Mission = Mission("","", apkFilePath, true)

        fun start() {
            // subscribe() with no handlers only triggers the call; results are not observed here.
            RxDownload.start(apkMission).subscribe()
        }

        fun stop() {
            RxDownload.stop(apkMission).subscribe()
        }

        fun clearAll() {
            RxDownload.clearAll().subscribe()
        }

    }
}
