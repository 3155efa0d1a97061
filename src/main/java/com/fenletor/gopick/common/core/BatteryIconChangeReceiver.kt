/*
 * Shows the device battery in the activity's battery_box views. Creating the receiver registers it
 * for battery-change broadcasts, and each broadcast updates the bar, the percentage text and the
 * charging text. When the level is at or below 50 and the device is not charging, a self-reposting
 * runnable on a Handler makes the bar blink by swapping between its level color and a transparent
 * drawable. The flashing flag keeps only one blink loop posted, and stopFlashingBattery removes
 * it.
 */
package com.fenletor.gopick.common.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.orhanobut.logger.Logger
import com.fenletor.gopick.R

class BatteryIconChangeReceiver(private val mActivity: AppCompatActivity): BroadcastReceiver() {

    /**
     * True while flashRunnable is posted, so repeated low-level broadcasts start the blink loop
     * only once.
     */
    private var flashing = false
    internal var level = 0

    private val flashHandler = Handler()
    /**
     * When true, the next tick restores the level color; when false, it blanks the bar.
     */
    private var lighten = true
    private val interval = 450

    /**
     * Each run draws one blink phase and reposts itself, so the loop keeps going until
     * removeCallbacks drops it.
     */
    private val flashRunnable = object : Runnable {
        override fun run() {
            flashBattery()
            flashHandler.postDelayed(this, interval.toLong())
        }
    }

    init {
        // Registering in init makes the receiver live as soon as it is constructed;
        // ACTION_BATTERY_CHANGED is sticky, so the last battery state is delivered soon after
        // registering.
        mActivity.registerReceiver(this, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onReceive(c: Context, i: Intent) {
        try {
            val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)

            val linearLayout = mActivity.findViewById<LinearLayout>(R.id.battery_box)
            // An unknown status hides the whole box and skips everything else, including the blink
            // start or stop.
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                linearLayout.visibility = View.GONE
            }
            else {
                linearLayout.visibility = View.VISIBLE
                // set progress bar
                val pb = mActivity.findViewById<ProgressBar>(R.id.battery_progressbar)
                pb.progress = level
                // battery level
                val tv = mActivity.findViewById<TextView>(R.id.battery_level)
                tv.text = level.toString() + "%"
                setProgressBarColor(pb)

                // For example, level 50 while discharging gets the green bar but still blinks,
                // because both checks include 50.
                if (level <= 50 && status != BatteryManager.BATTERY_STATUS_CHARGING) {
                    startFlashingBattery()
                } else {
                    // setProgressBarColor has already run above, so stopping here leaves the bar
                    // colored even if the last blink phase had blanked it.
                    stopFlashingBattery()
                }
                // charging status text
                val textView = mActivity.findViewById<TextView>(R.id.battery_charge)
                when (status) {
                    BatteryManager.BATTERY_STATUS_CHARGING -> {
                        textView.text = mActivity.resources.getText(R.string.battery_charging)
                        textView.visibility = View.VISIBLE
                    }

                    BatteryManager.BATTERY_STATUS_FULL -> {
                        textView.text = mActivity.resources.getText(R.string.battery_charged)
                        textView.visibility = View.VISIBLE
                    }

                    else -> textView.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing view, is logged and the rest of that broadcast is
            // skipped.
            e.printStackTrace()
            Logger.e(e.toString())
        }

    }

    private fun setProgressBarColor(pb: ProgressBar) {
        // Level 50 and up is green, 20 to 49 is yellow and below 20 is red; for example, 35 gives
        // yellow.
        if (level >= 50) {
            pb.progressDrawable = ContextCompat.getDrawable(mActivity, R.drawable.progressbar_green)
        } else if (level >= 20) {
            pb.progressDrawable = ContextCompat.getDrawable(mActivity, R.drawable.progressbar_yellow)
        } else {
            pb.progressDrawable = ContextCompat.getDrawable(mActivity, R.drawable.progressbar_red)
        }
    }

    private fun flashBattery() {
        val pb = mActivity.findViewById<ProgressBar>(R.id.battery_progressbar)
        if (lighten) {
            setProgressBarColor(pb)
        } else {
            pb.progressDrawable = ContextCompat.getDrawable(mActivity, R.drawable.progressbar_transparent)
        }
        lighten = !lighten
    }

    // Start the flashing effect for the battery
    private fun startFlashingBattery() {
        if (!flashing) {
            // Runs the first phase at once instead of waiting one interval; that run posts the
            // next one 450 ms later.
            flashRunnable.run()
            flashing = true
        }
    }

    // Stop the flashing effect for the battery; the activity calls this when it is destroyed
    fun stopFlashingBattery() {
        if (flashing) {
            flashHandler.removeCallbacks(flashRunnable)
            flashing = false
        }
    }

}
