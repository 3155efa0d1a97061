/*
 * Keeps the chosen time as a string that is persisted on every assignment, and splits it into hour
 * and minute for the dialog.
 */
package com.fenletor.gopick.widget.timepreference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.preference.DialogPreference

/**
 * Holds a time of day as "HH:mm", edited in TimePreferenceDialogFragmentCompat.
 */
class TimePreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    var timeString: String = DEFAULT_TIME
        set(value) {
            field = value
            persistString(value)
        }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getString(index)

    override fun onSetInitialValue(defaultValue: Any?) {
        // Uses the persisted value when there is one, else the XML default, else "00:00".
        timeString = getPersistedString(defaultValue as String? ?: DEFAULT_TIME)
    }

    companion object {
        private const val DEFAULT_TIME = "00:00"

        /**
         * For "07:30" the hour is 7 and the minute 30. A null time, or text without a number on
         * each side of a colon, throws.
         */
        fun getHourFormat(time: String?): Int = time!!.split(":")[0].toInt()

        fun getMinuteFormat(time: String?): Int = time!!.split(":")[1].toInt()
    }
}
