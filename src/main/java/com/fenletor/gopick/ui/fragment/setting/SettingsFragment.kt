/*
 * Builds the settings screen from an XML resource, fills the scanner-device list from the
 * ScannerDevice enum, keeps list and time summaries matching their stored values, and opens custom
 * dialogs for time and QR-code fields. The change listener is registered in onResume and removed
 * in onPause, so summaries update live only while the screen is visible. onResume first calls
 * reloadValues, which feeds keys straight into onSharedPreferenceChanged to catch up on anything
 * that changed while paused. Clicks on the back and exit entries are routed to the hosting
 * activity.
 */
package com.fenletor.gopick.ui.fragment.setting

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.elmolee.qrcodeedittext.QRCodeEditTextPreference
import com.elmolee.qrcodeedittext.QRCodePreferenceDialogFragmentCompat
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.fenletor.gopick.R
import com.fenletor.gopick.common.Device
import com.fenletor.gopick.common.core.ScannerDevice
import com.fenletor.gopick.widget.timepreference.TimePreference
import com.fenletor.gopick.widget.timepreference.TimePreferenceDialogFragmentCompat

import kotlin.jvm.JvmStatic

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

  override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
    setPreferencesFromResource(R.xml.fragment_settings_pref, rootKey)

    // This must run after setPreferencesFromResource, or findPreference returns null and the list
    // stays unfilled.
    setListPreference(R.string.pref_scanner_device_key)
  }

  override fun onResume() {
    super.onResume()
    // Refresh runs before registering, because changes made while paused were not heard.
    reloadValues()
    preferenceScreen.sharedPreferences
      .registerOnSharedPreferenceChangeListener(this)
  }

  override fun onPause() {
    super.onPause()
    preferenceScreen.sharedPreferences
      .unregisterOnSharedPreferenceChangeListener(this)
  }

  /**
   * Only the key drives the lookup and the SharedPreferences argument is ignored, so reloadValues
   * can pass null. Unknown keys and other preference types are skipped.
   */
  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    val preference = key?.let { findPreference<Preference>(it) }

    preference?.let {
      if (it is ListPreference)
        // entry is the label paired with the stored value, so a stored ScannerDevice value shows
        // its device label.
        it.summary = it.entry
      else if (it is TimePreference)
        it.summary = it.timeString
    }
  }

  override fun onPreferenceTreeClick(preference: Preference?): Boolean {
    val key = preference?.key

    // Keys are compared with string resources; every click, matched or not, still reaches super
    // below.
    when (key) {
      getString(R.string.pref_back_key) -> {
        // Hands a back key press to the activity, so it reacts as if the hardware back key was
        // pressed.
        activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
      }
      getString(R.string.pref_exit_key) -> {
        activity?.finish()
        // System.exit ends the process, so the return below is not reached on this path.
        System.exit(0)
      }
    }

    return super.onPreferenceTreeClick(preference)
  }

  /**
   * A QR-code preference whose key matches neither IP key leaves f null and gets the default
   * dialog.
   */
  override fun onDisplayPreferenceDialog(preference: Preference) {
    var f: DialogFragment? = null

    // Override for custom dialogs
    if (preference is TimePreference) {
      f = TimePreferenceDialogFragmentCompat.newInstance(preference.key)
    } else if (preference is QRCodeEditTextPreference) {
      if (preference.key == getString(R.string.pref_mqtt_ip))
        f = QRCodePreferenceDialogFragmentCompat.newInstance(preference.key)
      else if (preference.key == getString(R.string.pref_server_ip))
        // The server IP dialog differs from the MQTT one only by the extra true argument.
        f = QRCodePreferenceDialogFragmentCompat.newInstance(preference.key, true)
    }

    if (f != null) {
      // Sets this fragment as the dialog's target, linking the dialog back to this fragment.
      f.setTargetFragment(this, 0)
      // The !! throws if the fragment is not attached to a manager.
      with(fragmentManager!!)
      {
        f.show(this, null)
      }
    } else {
      // all others fields
      super.onDisplayPreferenceDialog(preference)
    }
  }

  /**
   * Only the scanner-device key gets entries; any other key would get empty arrays and an empty
   * default.
   */
  private fun setListPreference(key: Int) {
    val listPreference = findPreference<ListPreference>(getString(key))

    if (listPreference != null) {
      var entries = emptyArray<CharSequence?>()
      var entryValues = emptyArray<CharSequence?>()
      var defaultValue = ""

      if (listPreference.key == getString(R.string.pref_scanner_device_key)) {
        // Both arrays are sized to the enum, and index i pairs a label with its value in
        // declaration order.
        entries = arrayOfNulls(ScannerDevice.values().size)
        entryValues = arrayOfNulls(ScannerDevice.values().size)

        ScannerDevice.values().forEachIndexed { i, d ->
          entries[i] = d.device
          entryValues[i] = d.value
        }

        // The first enum constant is the fallback, e.g. with three devices the first one is
        // chosen.
        defaultValue = ScannerDevice.values()[0].value
      }

      listPreference.entries = entries
      listPreference.entryValues = entryValues

      // A default is written only when nothing is stored, so a saved choice survives recreation.
      if (listPreference.value == null) listPreference.value = defaultValue
    }
  }

  private fun reloadValues() {
    val devicePref = findPreference<Preference>(getString(R.string.pref_device_name))

    // Shows Device.androidId as the device entry's summary.
    devicePref?.let { devicePref.summary = Device.androidId }

    // Calls the change handler directly for each key with a summary, filling it without any real
    // change.
    onSharedPreferenceChanged(null, getString(R.string.pref_scanner_device_key))
    onSharedPreferenceChanged(null, getString(R.string.pref_reset_scanner_delay_key))
    onSharedPreferenceChanged(null, getString(R.string.pref_rebootTime_key))
  }

  companion object {
    @JvmStatic
    fun newInstance(): SettingsFragment {
      return SettingsFragment()
    }
  }
}
