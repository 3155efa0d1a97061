package com.fenletor.gopick.ui.activity.setting

import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import com.fenletor.gopick.R
import com.fenletor.gopick.ui.fragment.setting.SettingsFragment
import com.fenletor.gopick.utils.ActivityUtils

/**
 * Hosts SettingsFragment. Back, from the key or from the fragment's back entry (a key-down alone),
 * returns to the start-up, which takes up the new settings.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        if (savedInstanceState == null) {
            ActivityUtils.addPreferenceFragmentToActivity(supportFragmentManager, SettingsFragment.newInstance(), R.id.framelayout_settings_container)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes back so the default finish never runs. The start-up is reopened instead and
        // reads the changed settings. A key-down alone is enough.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityUtils.switchSplashActivity(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
