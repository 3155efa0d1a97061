package com.fenletor.gopick.main

import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.fenletor.gopick.R
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.main.Screen.call
import com.fenletor.gopick.main.Screen.menu
import com.fenletor.gopick.main.Screen.open
import com.fenletor.gopick.main.Screen.settle
import com.fenletor.gopick.main.Screen.tap
import com.fenletor.gopick.main.Screen.v
import com.fenletor.gopick.main.Screen.waitRows
import com.fenletor.gopick.portal.PortalProcess
import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.ui.activity.splash.SplashActivity
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.fenletor.gopick.webservice.WebServiceTaskChain
import device.Host
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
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
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration
import java.util.Collections

/** The status bar over the home screen: battery, network, server, system tray and option menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class StatusBarTest {
    /**
     * One portal is shared by every test in the class: it is started once before the first test
     * and closed after the last.
     */
    companion object {
        private lateinit var portal: PortalProcess
        /**
         * Screen.url is set here, before any test calls open, so every screen in the class talks
         * to this one portal.
         */
        @BeforeClass @JvmStatic fun startPortal() { portal = PortalProcess(); Screen.url = portal.url() }
        @AfterClass @JvmStatic fun stopPortal() = portal.close()

        /** The drawable resource an image or progress bar shows. */
        fun res(d: android.graphics.drawable.Drawable?) = shadowOf(d).createdFromResId
        /**
         * Pumps right after setting level and status, so the change has been handled before the
         * caller reads any view.
         */
        fun battery(level: Int, status: Int) = Host.battery(level, status).also { Host.pump() }
        /**
         * The progress drawable's resource id shows both the colour and, while flashing, the
         * current phase.
         */
        fun bar() = v<ProgressBar>(R.id.battery_progressbar).progressDrawable
        /**
         * Advances the main looper's clock by ms milliseconds and runs every delayed task that
         * falls due, which is what drives the bar's flashing.
         */
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @After fun close() = Screen.close()

    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun icon(parent: Int, id: Int) = res(v<android.view.View>(parent).findViewById<ImageView>(id).drawable)
    private fun network(transport: Int) = Host.network(transport).also { Host.pump() }

    /**
     * Charging at 40% keeps the bar yellow across 500 ms, so it does not flash. Discharging at 40%
     * makes it transparent 450 ms later and yellow again after another 450 ms. Once the activity
     * is finished, the flashing stops.
     */
    @Test fun batteryLevelColourFlashingChargingAndDestroy() {
        open("battery")
        battery(40, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals("40%", text(R.id.battery_level))
        assertEquals(Host.app.getString(R.string.battery_charging), text(R.id.battery_charge))
        assertEquals(R.drawable.progressbar_yellow, res(bar()))
        idle(500)
        assertEquals(R.drawable.progressbar_yellow, res(bar()))
        battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING)
        idle(450)
        assertEquals(R.drawable.progressbar_transparent, res(bar()))
        idle(450)
        assertEquals(R.drawable.progressbar_yellow, res(bar()))
        // The charging label is hidden, not just emptied, once the status is discharging.
        assertEquals(android.view.View.GONE, v<TextView>(R.id.battery_charge).visibility)
        // Keeps the bar view itself so it can still be read after the activity has been finished.
        val bar = v<ProgressBar>(R.id.battery_progressbar)
        Host.top.finish()
        Host.pump()
        // Whichever phase the bar was in when the activity went away, it must still be in that
        // phase 450 ms later, which shows the flashing timer died with the activity.
        val flashedLast = res(bar.progressDrawable)
        idle(450)
        assertEquals(flashedLast, res(bar.progressDrawable))
    }

    @Test fun networkIconAndSystemTray() {
        open("network")
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(R.drawable.ico_wifi_4, icon(R.id.view_main_network_connection_icon, R.id.imageView_network_connection_status))
        tap(R.id.layout_main_system_tray)
        // The tray is a DialogFragment found by the tag "SystemTrayDialog" on the top activity's
        // fragment manager.
        val tray = (Host.top as FragmentActivity).supportFragmentManager.findFragmentByTag("SystemTrayDialog") as DialogFragment
        fun tray(id: Int) = tray.requireView().findViewById<TextView>(id).text.toString()
        // The expected values are matched to the view ids by position, so both lists must keep the
        // same order. The app version shows as "v<name> (<code>)".
        assertEquals(listOf("v1.2.2 (1621574293)", "S001", "Connected", "Wi-Fi", "Shop", "6", "Excellent", "Connected", "Running"), listOf(
            R.id.textview_system_tray_detail_about_section_app_version_value, R.id.textview_system_tray_detail_about_section_shop_code_value,
            R.id.textview_system_tray_detail_network_section_network_status_value, R.id.textview_system_tray_detail_network_section_network_type_value,
            R.id.textview_system_tray_detail_network_section_ssid_value,
            R.id.textview_system_tray_detail_network_section_wifi_channel_value, R.id.textview_system_tray_detail_network_section_wifi_signal_value,
            R.id.textview_system_tray_detail_network_section_server_connection_value,
            R.id.textview_system_tray_detail_system_section_matt_service_status_value).map { tray(it) })
        tray.dismiss()
        // Switching the transport to Ethernet must swap the status-bar icon from the Wi-Fi one to
        // ico_ethernet.
        network(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals(R.drawable.ico_ethernet, icon(R.id.view_main_network_connection_icon, R.id.imageView_network_connection_status))
    }

    /**
     * Ending the MQTT service must turn the server icon offline, and starting it again must bring
     * it back online.
     */
    @Test fun serverIconFollowsMqtt() {
        open("server")
        fun server() = icon(R.id.view_main_server_connection_icon, R.id.imageView_server_connection_status)
        Host.waitFor("online icon") { server() == R.drawable.ico_server }
        MQTTManager.shared.endService()
        Host.waitFor("offline icon") { server() == R.drawable.ico_server_offline }
        MQTTManager.shared.startService()
        Host.waitFor("online icon") { server() == R.drawable.ico_server }
        Host.pump(200) // the fetch the reconnection starts must answer before the app closes
        // A null task means no pickup-number fetch is still pending, so the test ends with the app
        // idle.
        Host.waitFor("lists") { WebServiceTaskChain.fetchPickupNumbersTask == null }
    }

    @Test fun optionMenuVersionConfigurationAndHardRefresh() {
        open("option")
        // The old activity is kept so the relaunch check below can tell it apart from the new one.
        val main = Host.top
        tap(R.id.textview_main_app_name)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(popup.menu.findItem(R.id.version).title!!.startsWith("Version 1.2.2 ("))
        menu(R.id.option_configuration)
        assertTrue((main as FragmentActivity).supportFragmentManager.findFragmentByTag("PasswordDialog")!!.isAdded)
        tap(R.id.textview_main_app_name)
        // The click listener is called directly with the hard_refresh item of the newest popup,
        // which the tap just above opened.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(R.id.hard_refresh)) }
        assertTrue(main.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(Host.app).peekNextStartedActivity().component!!.className)
        // The identity check requires a new MainActivity, not the one that is still finishing.
        Host.waitFor("main screen again") { Host.top is MainActivity && Host.top !== main }
        // After the relaunch the screen is driven through the same Screen helpers, and calling 7
        // must still show a row for 7.
        settle(listOf())
        call("7")
        waitRows("7")
    }

    @Test fun presenceQueryIsAnsweredAndWillSaysZero() {
        // Synchronized because Paho's callback thread appends while the test thread compares.
        val heard = Collections.synchronizedList(ArrayList<String>())
        val probe = MqttClient("tcp://127.0.0.1:1883", "main-presence-probe", MemoryPersistence())
        probe.connect()
        probe.subscribe("pick/connected/main-presence", 1) { _, m -> heard += String(m.payload) }
        try {
            open("presence")
            // On opening, the app publishes "2" on its presence topic.
            Host.waitFor("connected message") { heard == listOf("2") }
            // A "?" on $CONNECTED/main-presence is a query that the app must answer with another
            // "2". The backslash keeps Kotlin from reading $CONNECTED as a template.
            probe.publish("\$CONNECTED/main-presence", "?".toByteArray(), 1, false)
            Host.waitFor("answer") { heard == listOf("2", "2") }
            // The app's client dies without a DISCONNECT, as when the device loses power.
            val session = PaperCupPhoneAdapter::class.java.getDeclaredField("session").apply { isAccessible = true }.get(PaperCupPhoneAdapter)
            val client = session.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(session) as MqttAsyncClient
            // Passing false as the last argument drops the connection without a DISCONNECT packet,
            // so the broker delivers the will, "0", as the third message.
            client.disconnectForcibly(0, 100, false)
            Host.waitFor("will") { heard.getOrNull(2) == "0" }
        } finally {
            // Runs even if a wait fails, so the probe is never left connected under its fixed
            // client id.
            probe.disconnectForcibly(0, 500); probe.close()
        }
    }
}
