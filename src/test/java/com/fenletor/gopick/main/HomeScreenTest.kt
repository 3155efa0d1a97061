/*
 * Drives each home screen job through MainActivity with a portal process and a live MQTT
 * connection. The jobs are the display modes, typing and calling, tapping rows, scanning by
 * scanner line and by camera, return back, clear all, history, refresh and pushed updates. Before
 * launch, Screen.open registers a device for each test and calls and dismisses numbers over REST,
 * then waits until the lists match. Each test then acts on views and waits with waitRows, because
 * list updates arrive asynchronously. The lists are expected with the latest called number first.
 */
package com.fenletor.gopick.main

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.gopick.R
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.core.ScanError
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.main.Screen.call
import com.fenletor.gopick.main.Screen.dialog
import com.fenletor.gopick.main.Screen.home
import com.fenletor.gopick.main.Screen.menu
import com.fenletor.gopick.main.Screen.open
import com.fenletor.gopick.main.Screen.row
import com.fenletor.gopick.main.Screen.rows
import com.fenletor.gopick.main.Screen.tap
import com.fenletor.gopick.main.Screen.v
import com.fenletor.gopick.main.Screen.waitRows
import com.fenletor.gopick.portal.PortalProcess
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import device.Host
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** A portrait kiosk tablet: the small default phone screen leaves the lists no height. */
const val PORT = "xlarge-port"

/** Each job of the home screen, used through MainActivity with the portal stand-in and mosquitto. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class HomeScreenTest {
    companion object {
        private lateinit var portal: PortalProcess
        @BeforeClass @JvmStatic fun startPortal() { portal = PortalProcess(); Screen.url = portal.url() }
        @AfterClass @JvmStatic fun stopPortal() = portal.close()
    }

    @After fun close() = Screen.close()

    private val list get() = v<RecyclerView>(R.id.recyclerview_home_pickup_number)
    /**
     * Reads the stored mode. The tests expect "LIST_MODE" or "SIMPLE_MODE".
     */
    private val mode get() = ConfigManager.configPref.getString(Host.app.getString(R.string.pref_pickup_number_mode_key), null)
    private fun title() = v<TextView>(R.id.textview_home_record_title).text.toString()
    private fun returnButton(pos: Int, list: Int = R.id.recyclerview_home_pickup_number) =
        row(pos, list).findViewById<android.view.View>(R.id.imagebutton_recycler_item_pickup_return_back)

    @Test fun listAndSimpleModeFromMoreMenu() {
        open("mode-land", listOf("B2", "A1"))
        // Each row shows its time as three two-digit fields.
        assertTrue(row(0).findViewById<TextView>(R.id.textview_recycler_item_pickup_time).text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        tap(R.id.imageview_home_more_button)
        // The same menu entry toggles, first to the grid and SIMPLE_MODE, then back to a non-grid
        // layout and LIST_MODE.
        menu(R.id.menu_more_simple_mode)
        waitRows("B2", "A1")
        assertTrue(list.layoutManager is GridLayoutManager)
        assertEquals("SIMPLE_MODE", mode)
        tap(R.id.imageview_home_more_button)
        menu(R.id.menu_more_simple_mode)
        assertTrue(list.layoutManager !is GridLayoutManager)
        assertEquals("LIST_MODE", mode)
    }

    @Test @Config(qualifiers = PORT) fun modeButtonInPortrait() {
        // Starts in simple mode by preference, so the portrait mode button has a grid to switch
        // away from.
        open("mode-port", listOf("A1"), prefs = mapOf("pickup_number_mode" to "SIMPLE_MODE"))
        assertTrue(list.layoutManager is GridLayoutManager)
        tap(R.id.imageview_home_mode_button)
        waitRows("A1")
        assertTrue(list.layoutManager !is GridLayoutManager)
        assertEquals("LIST_MODE", mode)
    }

    @Test fun recreatedMainActivityKeepsOneHomeFragment() {
        open("once", listOf("A1"))
        // Recreation must keep exactly one fragment, because MainActivity adds the home fragment
        // only when there is no saved state.
        Host.recreate()
        Screen.settle(listOf("A1"))
        assertEquals(1, (Host.top as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.size)
    }

    @Test fun callsTypedNumbersAndShowsRefusal() {
        open("call")
        tap(R.id.button_home_numpad_1, R.id.button_home_numpad_5, R.id.button_home_numpad_call_number) // A 1
        waitRows("A1")
        // A successful call empties the typed number.
        assertEquals("", v<EditText>(R.id.edittext_home_display_number_view).text.toString())
        tap(R.id.imagebutton_home_keyboard, R.id.button_home_keyboard_11, R.id.button_home_keyboard_10, R.id.button_home_keyboard_call_number) // Q 0
        // The new number goes on top of the list.
        waitRows("Q0", "A1")
        tap(R.id.imagebutton_home_numpad, R.id.button_home_numpad_1, R.id.button_home_numpad_12, R.id.button_home_numpad_call_number) // A ,
        // The refusal shows in a dialog with an empty title.
        assertEquals("", dialog("invalid pickup number 'A,'").first)
    }

    @Test fun tapOnRowCallsAgain() {
        open("row", listOf("B2", "A1"))
        // Tapping the second row, A1, calls it again and moves it to the top.
        row(1).performClick()
        waitRows("A1", "B2")
    }

    @Test fun scannerLineAndEnterScansWithSound() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Collects every media player that is created, so the last one is the scan sound.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        open("scanner")
        tap(R.id.imagebutton_home_qrcode)
        val field = v<EditText>(R.id.edittext_home_display_qrcode_number_view)
        fun scan(code: String) { field.setText(code); field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        scan("PICKUP:S001:C3")
        waitRows("C3")
        // Either state passes, because the sound may already have finished.
        assertTrue(players.last().state in setOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED))
        scan("PICKUP:S009:C4")
        // The second ticket is refused with SHOP_NOT_MATCH as the title and its value as the
        // message.
        assertEquals("SHOP_NOT_MATCH" to ScanError.SHOP_NOT_MATCH.value, dialog(ScanError.SHOP_NOT_MATCH.value))
    }

    @Test fun cameraResultScansAndTooFewCamerasShowError() {
        Host.cameras(1)
        open("camera", prefs = mapOf("scanner_device" to "camera1"))
        tap(R.id.imagebutton_home_qrcode)
        // Hands a result over as the camera would, without decoding a frame.
        home.handleResult(Result("PICKUP:S001:D4", null, null, BarcodeFormat.QR_CODE))
        waitRows("D4")
        // camera1 opens camera id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        ConfigManager.configPref.edit().putString("scanner_device", "camera2").commit()
        tap(R.id.imagebutton_home_qrcode)
        // With only one camera present, camera2 gives an error dialog instead of a scanner.
        dialog(Host.app.getString(R.string.dialog_camera_2_error))
    }

    @Test fun returnBackDismissesTheLastCalled() {
        open("return", listOf("B2"))
        tap(R.id.button_home_numpad_1, R.id.button_home_numpad_5, R.id.button_home_numpad_call_number)
        waitRows("A1", "B2")
        // Return back removes the last called number, A1, which leaves B2.
        tap(R.id.button_home_return_back_button)
        waitRows("B2")
    }

    @Test fun clearAllAfterConfirmation() {
        open("clear", listOf("B2", "A1"))
        tap(R.id.button_home_clear_all)
        // button1 is the dialog's positive button; only after it does the list empty and the
        // success toast appear.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(android.R.id.button1).performClick()
        waitRows()
        Host.waitFor("toast") { ShadowToast.getTextOfLatestToast() == Host.app.getString(R.string.toast_detete_success) }
    }

    @Test fun historyButtonSwapsListsAndReturnCallsBack() {
        open("history-land", listOf("B2"), listOf("A1"))
        tap(R.id.imageview_home_history_button)
        // The history button swaps the main list to the dismissed numbers and changes the title.
        waitRows("A1")
        assertEquals(Host.app.getString(R.string.home_record_title), title())
        // Calling A1 back from history removes it from the history list, and returning to the
        // display shows it on top.
        returnButton(0).performClick()
        waitRows()
        tap(R.id.button_home_back_display_number)
        waitRows("A1", "B2")
        assertEquals(Host.app.getString(R.string.home_display_number_title), title())
    }

    @Test @Config(qualifiers = PORT) fun portraitShowsHistoryAndReturnCallsBack() {
        open("history-port", listOf("B2"), listOf("A1"))
        // Portrait shows the history list next to the called list, so no swap is needed.
        waitRows("A1", list = R.id.recyclerview_home_history)
        returnButton(0, R.id.recyclerview_home_history).performClick()
        waitRows("A1", "B2")
        waitRows(list = R.id.recyclerview_home_history)
    }

    @Test fun refreshFromMoreMenu() {
        open("refresh-land")
        // With MQTT down, E5 is not pushed, so only the refresh can bring it in.
        MQTTManager.shared.endService()
        call("E5")
        tap(R.id.imageview_home_more_button)
        menu(R.id.menu_more_refresh)
        waitRows("E5")
    }

    @Test @Config(qualifiers = PORT) fun refreshButtonInPortrait() {
        open("refresh-port")
        MQTTManager.shared.endService()
        // F6 is called and dismissed while MQTT is down. The refresh must put E5 in the list and
        // F6 in the history.
        call("E5"); call("F6"); Screen.dismiss("F6")
        tap(R.id.imageview_home_refresh_button)
        waitRows("E5")
        waitRows("F6", list = R.id.recyclerview_home_history)
    }

    @Test fun mqttPushesAndReconnectUpdateTheLists() {
        open("live")
        call("G7")
        waitRows("G7")
        MQTTManager.shared.endService()
        call("H8")
        // Without MQTT the list stays unchanged for 300 ms.
        Host.pump(300)
        assertEquals(listOf("G7"), rows())
        MQTTManager.shared.startService()
        // Restarting the service brings H8 in without any other action.
        waitRows("H8", "G7")
    }
}
