/*
 * Relaunches the app on a received broadcast, as configured in preferences. When auto start-up is
 * on and no running task has this package's activity on top, the launch intent starts either at
 * once or through a one-shot alarm after the configured delay.
 */
package com.fenletor.gopick.common.core

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger
import com.fenletor.gopick.R

/**
 * Start up App when device startup
 */
class StartupIntentReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    Logger.d("onReceive on boot!")
    val configPref = ConfigManager.configPref
    // Missing keys fall back to auto start-up on, no delay, and a stored delay of "15" seconds.
    val autoStartUp = configPref.getBoolean(context.getString(R.string.pref_autoStartUp_key), true)
    val delayOnStartUp =
      configPref.getBoolean(context.getString(R.string.pref_delayOnStartUp_key), false)
    val delayTime =
      configPref.getString(context.getString(R.string.pref_delayOnStartUpTime_key), "15")
    // A stored delay that is not an integer (an emptied field) counts as the default 15.
    val delaySeconds = delayTime?.toIntOrNull() ?: 15

    if (autoStartUp) {
      // The launch is skipped when the app already shows on top of a task, so no second launch is
      // made.
      if (!isPackageRunning(context)) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (delayOnStartUp) {
          val activity =
            PendingIntent.getActivity(
              context,
              0,
              launchIntent,
              PendingIntent.FLAG_ONE_SHOT
            )
          val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
          // RTC does not wake the device, so the launch waits until the device is next awake. A
          // delay of "30" gives the current time plus 30000 ms.
          am.set(AlarmManager.RTC, System.currentTimeMillis() + delaySeconds * 1000, activity)
        } else {
          context.startActivity(
            launchIntent
          )
        }
      }
    }
  }

  private fun isPackageRunning(context: Context): Boolean {
    val packageName = context.applicationContext.packageName
    var isRunning = false
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // Every task the system returns is checked, and a match in any one of them counts as running.
    val taskInfo = activityManager.getRunningTasks(Int.MAX_VALUE)
    for (i in taskInfo.indices) {
      val topActivity = taskInfo[i].topActivity
      if (packageName == topActivity.packageName) {
        isRunning = true
      }
    }
    return isRunning
  }
}
