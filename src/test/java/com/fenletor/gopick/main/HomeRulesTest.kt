/*
 * Checks edge rules of the home screen through the running app. These are which failed answers
 * show a dialog, how a refused scan titles its dialog, when the camera preview restarts after a
 * result, and the battery bar's colour and flashing thresholds. One portal process serves the
 * whole class, and its URL goes to Screen. Each test opens its own device and, in close, waits for
 * requests and MQTT to end.
 */
package com.fenletor.gopick.main

import android.os.BatteryManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.fenletor.gopick.R
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.core.ScanError
import com.fenletor.gopick.main.Screen.dialog
import com.fenletor.gopick.main.Screen.home
import com.fenletor.gopick.main.Screen.open
import com.fenletor.gopick.main.Screen.tap
import com.fenletor.gopick.main.Screen.v
import com.fenletor.gopick.main.Screen.waitRows
import com.fenletor.gopick.main.StatusBarTest.Companion.bar
import com.fenletor.gopick.main.StatusBarTest.Companion.battery
import com.fenletor.gopick.main.StatusBarTest.Companion.idle
import com.fenletor.gopick.main.StatusBarTest.Companion.res
import com.fenletor.gopick.portal.Gateway
import com.fenletor.gopick.portal.PortalProcess
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import device.Host
import me.dm7.barcodescanner.core.CameraPreview
import me.dm7.barcodescanner.zxing.ZXingScannerView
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The rules the home jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class HomeRulesTest {
    companion object {
        private lateinit var portal: PortalProcess
        @BeforeClass @JvmStatic fun startPortal() { portal = PortalProcess(); Screen.url = portal.url() }
        @AfterClass @JvmStatic fun stopPortal() = portal.close()
    }

    @After fun close() = Screen.close()

    /**
     * The loading overlay hides once a call or scan has finished, whatever the result, so the
     * tests wait on it.
     */
    private val loading get() = v<View>(R.id.viewGroup_home_loadingScreen).visibility

    @Test fun onlyA422AnswerShowsItsText() {
        open("rule-422")
        // Points calls at an address that gives no 422 answer. The failure must then pass without
        // a dialog and without clearing the typed "A".
        ConfigManager.configPref.edit().putString(Host.app.getString(R.string.pref_server_ip), "http://127.0.0.1:9/").commit()
        tap(R.id.button_home_numpad_1, R.id.button_home_numpad_call_number)
        Host.waitFor("failed call") { loading == View.GONE }
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("A", v<EditText>(R.id.edittext_home_display_number_view).text.toString())
    }

    @Test fun callAndScanErrorPagesFail() {
        open("rule-gateway")
        // With the server preference set to the gateway's URL, both a failed call and a failed
        // scan must end without a dialog.
        Gateway().use { gateway ->
            ConfigManager.configPref.edit().putString(Host.app.getString(R.string.pref_server_ip), gateway.url).commit()
            tap(R.id.button_home_numpad_1, R.id.button_home_numpad_call_number)
            Host.waitFor("failed call") { loading == View.GONE }
            tap(R.id.imagebutton_home_qrcode)
            v<EditText>(R.id.edittext_home_display_qrcode_number_view).apply { setText("T1") }
                .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            Host.waitFor("failed scan") { loading == View.GONE }
        }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun aScanErrorNameBecomesTheTitle() {
        open("rule-title")
        tap(R.id.imagebutton_home_qrcode)
        v<EditText>(R.id.edittext_home_display_qrcode_number_view).apply { setText("hello") }
            .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The enum name becomes the dialog title and its value the message.
        assertEquals("INVALID_CODE" to ScanError.INVALID_CODE.value, dialog(ScanError.INVALID_CODE.value))
    }

    @Test fun cameraResumesOnlyAfterSoundAndResultBoth() {
        Host.cameras(1)
        open("rule-camera", prefs = mapOf("scanner_device" to "camera1"))
        // Gives every media file a 5000 ms duration, so the scan sound lasts until idle(5000).
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(5000, 0) }
        tap(R.id.imagebutton_home_qrcode)
        val scanner = v<ViewGroup>(R.id.layout_home_scanner).getChildAt(0) as ZXingScannerView
        // Walks the scanner's views level by level, each level made of the children of the last,
        // and stops at an empty level; it takes the first CameraPreview found.
        fun preview(): CameraPreview? = generateSequence(listOf<View>(scanner)) { l -> l.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: listOf() }.ifEmpty { null } }
            .flatten().filterIsInstance<CameraPreview>().firstOrNull()
        // Reads CameraPreview's private mPreviewing flag by reflection.
        fun previewing() = CameraPreview::class.java.getDeclaredField("mPreviewing").apply { isAccessible = true }.getBoolean(preview())
        Host.waitFor("camera preview") { preview() != null }
        scanner.stopCameraPreview() // as ZXingScannerView does before it hands a result over
        home.handleResult(Result("PICKUP:S001:D4", null, null, BarcodeFormat.QR_CODE))
        waitRows("D4")
        Host.pump(100)
        // The result is already shown but the sound still plays, so the preview stays stopped; it
        // resumes only once both have finished.
        assertFalse(previewing())
        idle(5000) // the scan sound ends
        assertTrue(previewing())
    }

    @Test fun batteryThresholds() {
        open("rule-battery")
        // While charging, 50 is green, 49 and 20 are yellow and 19 is red. The colour changes
        // between 49 and 50 and between 19 and 20.
        val colours = listOf(50, 49, 20, 19).map { battery(it, BatteryManager.BATTERY_STATUS_CHARGING); res(bar()) }
        assertEquals(listOf(R.drawable.progressbar_green, R.drawable.progressbar_yellow, R.drawable.progressbar_yellow, R.drawable.progressbar_red), colours)
        fun flashes(level: Int): Boolean {
            battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING)
            // Samples the bar twice, 450 ms apart; a transparent bar in either sample counts as
            // flashing.
            return (1..2).map { idle(450); res(bar()) }.contains(R.drawable.progressbar_transparent)
        }
        // While discharging, the bar does not flash at 51 but does at 50.
        assertEquals(listOf(false, true), listOf(51, 50).map(::flashes))
    }
}
