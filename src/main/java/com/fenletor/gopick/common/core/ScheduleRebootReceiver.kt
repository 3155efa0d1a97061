/*
 * Schedules a daily device reboot at the time stored in preferences and carries it out when the
 * alarm fires. Constructing the receiver registers it on the activity for REBOOT_ACTION and sets a
 * wake-up alarm. When the alarm fires, onReceive either reboots through ProcessRebootManager or
 * sets the alarm again. A random token travels in the alarm intent, so only broadcasts this
 * instance created are acted on.
 */
package com.fenletor.gopick.common.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.orhanobut.logger.Logger
import com.fenletor.gopick.R
import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.widget.timepreference.TimePreference

import java.util.Calendar
import java.util.UUID

class ScheduleRebootReceiver(private val mActivity: MainActivity) : BroadcastReceiver() {
  private var am: AlarmManager
  private lateinit var pi: PendingIntent
  private lateinit var target: Calendar
  /**
   * A fresh UUID is made per instance, so a broadcast without this exact extra is ignored,
   * including one from another instance.
   */
  private val token: String = UUID.randomUUID().toString()

  init {
    am = mActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    mActivity.registerReceiver(this, IntentFilter(REBOOT_ACTION))
    // This must run here so that pi and target are assigned before any broadcast reaches
    // onReceive, which reads target.
    setSchedule()
  }

  override fun onReceive(c: Context, intent: Intent) {
    if (intent.getStringExtra(EXTRA_TOKEN) != token) {
      return
    }
    // A target in 1970 or earlier is not used for rebooting; the alarm is worked out again from
    // the current clock instead.
    if (target.get(Calendar.YEAR) <= DEF_YEAR) {
      setSchedule()
    } else {
      ProcessRebootManager.instance!!.rebootDevice(RebootType.SCHEDULE)
    }
  }

  private fun setSchedule() {
    /* schedule the next occurrence of the configured reboot time */
    val time =
      ConfigManager.configPref.getString(
        mActivity.getString(R.string.pref_rebootTime_key),
        "00:00"
      )
    val now = Calendar.getInstance()
    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
    // setting the alarm again replaces the earlier one.
    pi =
      PendingIntent.getBroadcast(
        mActivity,
        0,
        Intent(REBOOT_ACTION)
          .setPackage(mActivity.packageName)
          .putExtra(EXTRA_TOKEN, token),
        PendingIntent.FLAG_UPDATE_CURRENT
      )

    val temp = Calendar.getInstance()
    val year = temp.get(Calendar.YEAR)
    val month = temp.get(Calendar.MONTH)
    val day = temp.get(Calendar.DAY_OF_MONTH)

    temp.set(
      year,
      month,
      day,
      TimePreference.getHourFormat(time),
      TimePreference.getMinuteFormat(time),
      0
    )

    // A slot already past today moves to tomorrow: "03:00" set at 14:00 gives 03:00 the next day.
    // An exact match (compareTo returns 0) stays today.
    if (now.compareTo(temp) == 1) {
      temp.add(Calendar.DAY_OF_MONTH, 1)
    }
    target = temp
    am.set(
      AlarmManager.RTC_WAKEUP,
      target.timeInMillis,
      pi
    )
    Logger.d("Device will reboot at (" + target.time.toString() + ")")
  }

  companion object {
    private const val DEF_YEAR = 1970
    private const val EXTRA_TOKEN = "com.fenletor.gopick.REBOOT_TOKEN"
    const val REBOOT_ACTION = "com.fenletor.gopick.REBOOT"
  }
}
