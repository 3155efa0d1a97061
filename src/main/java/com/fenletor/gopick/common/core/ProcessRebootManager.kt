/*
 * Reboots the device from the main activity, and relaunches the app when the reboot call fails. A
 * lazily created singleton holds the latest activity passed to newInstance, which must be called
 * before rebootDevice. rebootDevice shows a non-cancelable progress dialog on the UI thread and
 * runs the reboot on a worker thread. If the reboot fails, it dismisses the dialog, ends the MQTT
 * service and restarts the launch activity.
 */
package com.fenletor.gopick.common.core

import android.app.ProgressDialog

import com.fenletor.gopick.R
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.utils.Utils

class ProcessRebootManager private constructor() {

    companion object {
        @Volatile
        var instance: ProcessRebootManager? = null
            private set

        /**
         * Double-checked locking on the volatile field creates one instance; every call, even on
         * an existing instance, swaps in the given activity.
         */
        fun newInstance(activity: MainActivity) : ProcessRebootManager? {
            if (instance == null) {
                synchronized(ProcessRebootManager::class.java) {
                    if (instance == null) {
                        instance = ProcessRebootManager()
                    }
                }
            }
            instance!!.apply {
                mActivity = activity
            }
            return instance
        }
    }

    private var mActivity: MainActivity? = null
    private var mDialog: ProgressDialog? = null

    /**
     * The type argument is not read here.
     */
    fun rebootDevice(type: RebootType) {
        showProgressDialog()
        // reboot device; if that fails, restart the app instead
        Thread{
            val isDeviceSuccess = Utils.rebootDevice()
            // Only a false result leads to the app restart; a true result leaves the dialog
            // showing.
            if (!isDeviceSuccess) {
                mActivity!!.runOnUiThread {
                    try {
                        // The dialog was set up on the UI thread before this block, either run
                        // directly or queued ahead of it, so mDialog is already assigned.
                        mDialog!!.dismiss()
                        val packageManager = mActivity!!.packageManager
                        val intent = packageManager.getLaunchIntentForPackage(mActivity!!.packageName)
                        MQTTManager.shared.endService()
                        // finishAffinity closes this task's activities before the launch intent
                        // starts a fresh one; any exception in this block is swallowed.
                        mActivity!!.finishAffinity()
                        mActivity!!.startActivity(intent)
                    } catch (_: Exception) {}
                }
            }
        }.start()
    }

    private fun showProgressDialog() {
        mActivity!!.runOnUiThread {
            mDialog = ProgressDialog(mActivity)
            mDialog!!.apply {
                setCancelable(false)
                setTitle(R.string.dialog_title_system)
                setMessage("Rebooting...")
                show()
            }
        }
    }

}
