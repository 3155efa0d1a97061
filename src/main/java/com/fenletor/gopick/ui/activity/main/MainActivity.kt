/*
 * Builds the main screen and ties several pieces to the activity's lifetime. The battery and
 * reboot receivers and the EventBus registration are made in onCreate and undone in onDestroy.
 * MQTTManager's service is started and ended at those same two points. Network monitoring runs
 * only between onResume and onPause. The server icon takes MQTTManager's current state at creation
 * and then follows each ConnectionStatus event.
 */
package com.fenletor.gopick.ui.activity.main

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fenletor.gopick.R
import com.fenletor.gopick.common.core.BatteryIconChangeReceiver
import com.fenletor.gopick.common.core.ProcessRebootManager
import com.fenletor.gopick.common.core.ScheduleRebootReceiver
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.ui.fragment.home.LandscapeHomeFragment
import com.fenletor.gopick.ui.fragment.home.SystemTrayDialogFragment
import com.fenletor.gopick.utils.ActivityUtils
import com.fenletor.gopick.widget.NetworkConnectionIcon
import com.fenletor.gopick.widget.OptionMenu
import com.fenletor.gopick.widget.ServerConnectionIcon

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main screen: a status bar (option menu, system tray, network, server and battery) over the
 * home fragment; it keeps the MQTT service running while it lives.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mainPresenter: MainPresenter
    private lateinit var batteryIconChangeReceiver: BatteryIconChangeReceiver
    private lateinit var scheduleRebootReceiver: ScheduleRebootReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainPresenter = MainPresenter(this)

        // After a recreation the fragment manager restores the home fragment itself, so adding it
        // again would leave two home fragments.
        if (savedInstanceState == null) {
            ActivityUtils.addFragmentToActivity(supportFragmentManager, LandscapeHomeFragment.newInstance(), R.id.framelayout_main_container)
        }
        findViewById<TextView>(R.id.textview_main_app_name).setOnClickListener { OptionMenu(this, it) }
        findViewById<View>(R.id.layout_main_system_tray).setOnClickListener {
            SystemTrayDialogFragment().show(supportFragmentManager, "SystemTrayDialog")
        }

        batteryIconChangeReceiver = BatteryIconChangeReceiver(this)
        ProcessRebootManager.newInstance(this)
        scheduleRebootReceiver = ScheduleRebootReceiver(this)

        // Sets the icon from the present state, because the subscriber below only changes it when
        // an event arrives.
        findViewById<ServerConnectionIcon>(R.id.view_main_server_connection_icon).connection(MQTTManager.shared.isConnected)
        EventBus.getDefault().register(this)
        MQTTManager.shared.startService()
    }

    override fun onResume() {
        super.onResume()
        findViewById<NetworkConnectionIcon>(R.id.view_main_network_connection_icon).startMonitoring()
    }

    override fun onPause() {
        super.onPause()
        findViewById<NetworkConnectionIcon>(R.id.view_main_network_connection_icon).stopMonitoring()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers must be registered with this activity by now, since unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not.
        unregisterReceiver(batteryIconChangeReceiver)
        batteryIconChangeReceiver.stopFlashingBattery()
        unregisterReceiver(scheduleRebootReceiver)
        EventBus.getDefault().unregister(this)
        MQTTManager.shared.endService()
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where the view may be touched,
     * whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        findViewById<ServerConnectionIcon>(R.id.view_main_server_connection_icon).connection(event.isConnected)
    }
}
