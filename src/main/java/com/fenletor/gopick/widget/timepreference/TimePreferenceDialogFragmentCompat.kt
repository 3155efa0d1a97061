/*
 * The picker made in onCreateDialogView is filled from the preference in onBindDialogView and read
 * back in onDialogClosed. Only a confirmed close writes the time, and only when the preference's
 * change listener accepts it.
 */
package com.fenletor.gopick.widget.timepreference

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TimePicker

import androidx.preference.PreferenceDialogFragmentCompat

import java.util.Locale

/**
 * A 24-hour TimePicker that saves "HH:mm" into its TimePreference when the dialog is confirmed.
 */
@Suppress("DEPRECATION")
class TimePreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    private lateinit var timePicker: TimePicker

    override fun onCreateDialogView(context: Context): View {
        timePicker = TimePicker(context)
        timePicker.setIs24HourView(true)
        return timePicker
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val time = (preference as TimePreference).timeString
        timePicker.currentHour = TimePreference.getHourFormat(time)
        timePicker.currentMinute = TimePreference.getMinuteFormat(time)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Zero-padded with a fixed locale, so hour 7 and minute 5 give "07:05", the form the
            // parsing helpers read back.
            val time = String.format(Locale.US, "%02d:%02d", timePicker.currentHour, timePicker.currentMinute)
            val timePreference = preference as TimePreference
            if (timePreference.callChangeListener(time)) {
                timePreference.timeString = time
            }
        }
    }

    companion object {
        fun newInstance(key: String) = TimePreferenceDialogFragmentCompat().apply {
            // PreferenceDialogFragmentCompat finds its preference through the "key" argument.
            arguments = Bundle(1).apply { putString("key", key) }
        }
    }
}
