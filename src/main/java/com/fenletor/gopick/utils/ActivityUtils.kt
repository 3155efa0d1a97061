/*
 * Static helpers for fragment transactions and for switching activities. The three fragment
 * helpers return early when the fragment's state is already saved and commit with
 * commitAllowingStateLoss. The switch helpers start the next screen after finishing the current
 * activity, or after finishAffinity for settings.
 */
package com.fenletor.gopick.utils

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat

import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.ui.activity.setting.SettingsActivity
import com.fenletor.gopick.ui.activity.splash.SplashActivity

import kotlin.jvm.JvmStatic

class ActivityUtils {
  companion object {
    @JvmStatic
    fun addFragmentToActivity(fragmentManager: FragmentManager, fragment: Fragment, frameId: Int) {
      // The check is on the fragment passed in, not on the manager.
      if (fragment.isStateSaved) { return }

      fragmentManager.beginTransaction()
        .add(frameId, fragment)
        .commitAllowingStateLoss()
    }

    @JvmStatic
    fun changeFragmentTo(fragmentManager: FragmentManager, fragment: Fragment, frameId: Int) {
      if (fragment.isStateSaved) { return }

      // replace removes whatever fragments the container holds before adding this one.
      fragmentManager.beginTransaction()
        .replace(frameId, fragment)
        .commitAllowingStateLoss()
    }

    @JvmStatic
    fun addPreferenceFragmentToActivity(fragmentManager: FragmentManager, fragment: PreferenceFragmentCompat, frameId: Int) {
      if (fragment.isStateSaved) { return }

      fragmentManager.beginTransaction()
        .add(frameId, fragment)
        .commitAllowingStateLoss()
    }

    @JvmStatic
    fun switchMainActivity(activity: AppCompatActivity) {
      val intent = Intent(activity, MainActivity::class.java)
      // finish only schedules destruction, so the finishing activity can still start the next one.
      activity.finish()
      activity.startActivity(intent)
    }

    @JvmStatic
    fun switchSplashActivity(activity: AppCompatActivity) {
      val intent = Intent(activity, SplashActivity::class.java)
      activity.finish()
      activity.startActivity(intent)
    }

    @JvmStatic
    fun switchPreferenceActivity(context: Context) {
      val intent = Intent(context, SettingsActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      (context as FragmentActivity).finishAffinity()
      context.startActivity(intent)
    }
  }
}
