/*
 * Drives the settings jobs under Robolectric against one portal child process shared by the class.
 * These are the password gate reached from the main screen's option menu, each preference's stored
 * value and summary, the back preference, the boot receiver's three outcomes and the scheduled
 * reboot alarm. Tests reach a screen either through Host.launch and awaitMain, or by starting
 * SettingsActivity directly under a chosen ANDROID_ID. Dialogs are read as the latest dialog
 * shown, so each click is pumped before the next dialog is fetched. Host.close runs after each
 * test.
 */
package com.fenletor.gopick.settings

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.fenletor.gopick.R
import com.fenletor.gopick.common.core.StartupIntentReceiver
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.portal.PortalProcess
import com.fenletor.gopick.ui.activity.extension.PasswordDialogFragment
import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.ui.activity.setting.SettingsActivity
import com.fenletor.gopick.ui.activity.splash.SplashActivity
import com.fenletor.gopick.ui.fragment.setting.SettingsFragment
import com.kevincheng.papercupphone.PaperCupPhone
import device.Host
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Calendar

/** The settings jobs: password, preferences, back, start at boot and the scheduled reboot. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    companion object {
        private lateinit var portal: PortalProcess
        @BeforeClass @JvmStatic fun startPortal() { portal = PortalProcess() }
        @AfterClass @JvmStatic fun stopPortal() = portal.close()
    }

    private val app get() = Host.app
    /**
     * The default shared preferences are the store the settings screen writes, so tests both seed
     * and check values here.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The shadow lists every alarm the app has scheduled, with its type, trigger time and
     * PendingIntent.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private fun key(id: Int) = app.getString(id)
    /**
     * Returns the most recently shown dialog. The cast fails if that dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Pumps after the click, so whatever the positive button triggers has run before the caller
     * checks.
     */
    private fun confirm() { dialog().getButton(BUTTON_POSITIVE).performClick(); Host.pump() }
    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null if the tree has none.
     */
    private fun <T> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    @After fun close() = Host.close()

    private fun openMain(androidId: String) {
        Host.launch(androidId, portal.url())
        awaitMain()
    }

    private fun awaitMain() {
        Host.waitFor("main screen") { Host.top is MainActivity }
        // The home screen fetches its lists once MQTT connects; let those answers arrive first.
        Host.waitFor("MQTT connected") { MQTTManager.shared.isConnected }
        Host.pump(1000)
    }

    private fun openSettings(androidId: String): SettingsFragment {
        // ANDROID_ID is set before the activity starts, and the device-name summary later shows
        // this value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Host.start(Intent(app, SettingsActivity::class.java))
        Host.pump()
        // The SettingsFragment is the one hosted in framelayout_settings_container.
        return (Host.top as SettingsActivity).supportFragmentManager
            .findFragmentById(R.id.framelayout_settings_container) as SettingsFragment
    }

    @Test
    fun wrongPasswordWarnsAndRightOneOpensSettings() {
        openMain("settings-password")
        Host.top.findViewById<View>(R.id.textview_main_app_name)!!.performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.option_configuration, 0)
        Host.pump()
        // The password dialog is kept because dialog() will later return the error dialog stacked
        // on top of it.
        val password = dialog()
        fun submit(text: String) {
            password.findViewById<EditText>(R.id.editText_passwordDialogFragment_password)!!.setText(text)
            password.getButton(BUTTON_POSITIVE).performClick()
            Host.pump()
        }

        submit("wrong")
        assertEquals(key(R.string.passwordDialogFragment_incorrectPassword_message),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        assertTrue(password.isShowing)
        assertTrue(Host.top is MainActivity)

        // get(null) works because ADMIN_PASSWORD is a static field.
        submit(PasswordDialogFragment::class.java.getDeclaredField("ADMIN_PASSWORD")
            .apply { isAccessible = true }.get(null) as String)
        Host.waitFor("settings") { Host.top is SettingsActivity }
        assertFalse(password.isShowing)
    }

    @Test
    fun eachPreferenceIsSavedAndSummarised() {
        val f = openSettings("settings-prefs")
        fun <T : Preference> pref(id: Int) = f.findPreference<T>(key(id))!!
        // Clicks the list entry at index and returns "stored value|summary", so one string checks
        // both.
        fun choose(id: Int, index: Int): String {
            pref<ListPreference>(id).performClick(); Host.pump()
            dialog().listView.performItemClick(null, index, index.toLong()); Host.pump()
            return prefs.getString(key(id), null) + "|" + pref<ListPreference>(id).summary
        }
        fun type(id: Int, text: String): String {
            pref<EditTextPreference>(id).performClick(); Host.pump()
            dialog().findViewById<EditText>(android.R.id.edit)!!.setText(text); confirm()
            return prefs.getString(key(id), null) + "|" + pref<Preference>(id).summary
        }

        assertEquals("Barcode scanner", pref<ListPreference>(R.string.pref_scanner_device_key).summary)
        // Index 1 of the scanner list stores camera1, shown as "Camera 1". Index 2 of the reset
        // delay stores 1000, shown as "1000 ms".
        assertEquals("camera1|Camera 1", choose(R.string.pref_scanner_device_key, 1))
        assertEquals("1000|1000 ms", choose(R.string.pref_reset_scanner_delay_key, 2))

        pref<Preference>(R.string.pref_rebootTime_key).performClick(); Host.pump()
        // The TimePicker is found inside the dialog's view tree. Setting 4 and 5 must be stored
        // and summarised zero-padded as "04:05".
        find(dialog().window!!.decorView, TimePicker::class.java)!!.apply { hour = 4; minute = 5 }
        confirm()
        assertEquals("04:05", prefs.getString(key(R.string.pref_rebootTime_key), null))
        assertEquals("04:05", pref<Preference>(R.string.pref_rebootTime_key).summary)

        // Before any edit, the address summaries equal their default strings.
        assertEquals(key(R.string.def_mqtt_ip), pref<Preference>(R.string.pref_mqtt_ip).summary)
        assertEquals(key(R.string.def_server_ip), pref<Preference>(R.string.pref_server_ip).summary)
        assertEquals("http://10.1.2.3/|http://10.1.2.3/", type(R.string.pref_server_ip, "http://10.1.2.3/"))

        // Clicking the switch must store true.
        pref<SwitchPreferenceCompat>(R.string.pref_delayOnStartUp_key).performClick()
        assertTrue(prefs.getBoolean(key(R.string.pref_delayOnStartUp_key), false))
        assertEquals("30|30", type(R.string.pref_delayOnStartUpTime_key, "30"))
        // The device-name summary is the ANDROID_ID that openSettings set.
        assertEquals("settings-prefs", pref<Preference>(R.string.pref_device_name).summary)
    }

    @Test
    fun backReturnsToStartUpWhichTakesUpTheAddress() {
        // The portal address is stored before settings open, and awaitMain later waits for the
        // main screen and its MQTT connection.
        prefs.edit().putString(key(R.string.pref_server_ip), portal.url()).commit()
        val f = openSettings("settings-back")
        f.findPreference<Preference>(key(R.string.pref_back_key))!!.performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).peekNextStartedActivity().component!!.className)
        awaitMain()
    }

    @Test
    fun bootLaunchesOrArmsTheDelayOrDoesNothing() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receiver = app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo.name
        assertEquals(StartupIntentReceiver::class.java.name, receiver)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component
        fun sendBoot() {
            Host.boot()
            // The main looper is idled so the receiver's work has run before the checks.
            shadowOf(Looper.getMainLooper()).idle()
        }

        prefs.edit().putBoolean(key(R.string.pref_autoStartUp_key), false).commit()
        sendBoot()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // An empty delay time with the delay switch not yet written must still launch immediately.
        prefs.edit().putBoolean(key(R.string.pref_autoStartUp_key), true)
            .putString(key(R.string.pref_delayOnStartUpTime_key), "").commit()
        sendBoot()
        assertEquals(launch, shadowOf(app).nextStartedActivity.component)

        prefs.edit().putBoolean(key(R.string.pref_delayOnStartUp_key), true)
            .putString(key(R.string.pref_delayOnStartUpTime_key), "20").commit()
        sendBoot()
        assertNull(shadowOf(app).nextStartedActivity)
        val alarm = alarms.scheduledAlarms.single()
        // The 1000 ms tolerance covers the time between arming the alarm and reading
        // currentTimeMillis here.
        assertEquals(System.currentTimeMillis() + 20000.0, alarm.triggerAtMs.toDouble(), 1000.0)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(launch, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun rebootAlarmStopsMqttAndRelaunches() {
        // The reboot time is stored before the main screen opens.
        prefs.edit().putString(key(R.string.pref_rebootTime_key), "03:30").commit()
        openMain("settings-reboot")
        val main = Host.top
        // Only RTC_WAKEUP alarms are considered, and exactly one of them must exist.
        val alarm = alarms.scheduledAlarms.single { it.type == AlarmManager.RTC_WAKEUP }
        // The trigger time is read in local time and must fall at 03:30.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))

        alarm.operation!!.send()
        // Turn only the looper, so the relaunch is seen before the host starts it.
        for (i in 0..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(app).peekNextStartedActivity() != null) break
            Thread.sleep(20)
        }
        // Firing the alarm must queue SplashActivity, finish the old main screen and stop
        // PaperCupPhone.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).peekNextStartedActivity().component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(PaperCupPhone.isRunning())
    }
}
