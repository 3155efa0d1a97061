package device

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.fenletor.gopick.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap

/**
 * Stand-in for the Android device, with Robolectric as its system: launches the app from its
 * manifest, starts the activities it asks for, ends the ones it finishes, and turns the main
 * looper (with its clock) so that network and MQTT callbacks arrive.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<out Activity>>()

    init {
        // As on a device: Retrofit then posts its callbacks to the main looper.
        System.setProperty("java.vm.name", "Dalvik")
    }

    /** Intents for other apps (the package installer...), which this device only keeps. */
    val handedOn = ArrayList<Intent>()

    private val topController get() = controllers.lastOrNull { !it.get().isFinishing }

    /** The activity on top: the last one started that is not finishing. */
    val top: Activity get() = topController!!.get()

    /** The activity on top, or null when none runs (the app has stopped or crashed). */
    val topOrNull: Activity? get() = topController?.get()

    fun launch(androidId: String, serverUrl: String) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Every data source reports a duration of 200 ms and is prepared with no delay, whatever
        // it holds. A device's MediaPlayer reads both from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200, 0) }
        // This device runs on a battery at 80 % and is wired to the shop's network.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING)
        network(NetworkCapabilities.TRANSPORT_ETHERNET)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_server_ip), serverUrl).commit()
        start(launcher)
    }

    /** The battery's state as its driver reports it: a sticky ACTION_BATTERY_CHANGED. */
    @Suppress("DEPRECATION")
    fun battery(level: Int, status: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("status", status))

    /** Connects the device to a network of [transport] (NetworkCapabilities.TRANSPORT_ETHERNET or
     *  _WIFI; null: none), the Wi-Fi one being the shop's access point at signal level [wifiLevel]
     *  of 0..4, and sends the sticky CONNECTIVITY_ACTION. */
    @Suppress("DEPRECATION")
    fun network(transport: Int?, wifiLevel: Int = 4) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val type = if (transport == NetworkCapabilities.TRANSPORT_WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_ETHERNET
        shadowOf(manager).setActiveNetworkInfo(transport?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) })
        if (transport != null) shadowOf(manager).setNetworkCapabilities(manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
        if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(app.getSystemService(WifiManager::class.java)).apply {
            setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Shop"); shadowOf(it).setBSSID(ACCESS_POINT) })
            ShadowWifiManager.setSignalLevelInPercent(wifiLevel / 4f) // Robolectric's WifiManager gives the level from this, not from an RSSI
            setScanResults(listOf(ScanResult().apply { BSSID = ACCESS_POINT; frequency = 2437 }))
        }
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** A device with [n] cameras, for both camera APIs (the app counts them with CameraManager, ZXing opens them with Camera). */
    fun cameras(n: Int) = repeat(n) {
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("$it", ShadowCameraCharacteristics.newCameraCharacteristics())
        ShadowCamera.addCameraInfo(it, Camera.CameraInfo())
    }

    /** Restarts the device: the app closes as at shutdown, the alarms are gone, and
     *  ACTION_BOOT_COMPLETED goes to each receiver that the app's manifest declares for it. */
    fun boot() {
        close()
        val alarms = app.getSystemService(AlarmManager::class.java)
        shadowOf(alarms).scheduledAlarms.forEach { alarm -> alarm.operation?.let { alarms.cancel(it) } }
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.packageManager.queryBroadcastReceivers(boot, 0).forEach { app.sendBroadcast(Intent(boot).setClassName(app, it.activityInfo.name)) }
    }

    /** The device's clock reaches the earliest alarm that the app set: it fires. Returns it, or null without one. */
    fun alarm(): ShadowAlarmManager.ScheduledAlarm? {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        return alarms.peekNextScheduledAlarm()?.also { alarms.fireAlarm(it) }
    }

    /** The intent the launcher starts the app with. */
    val launcher: Intent get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        controllers += Robolectric.buildActivity(type, intent).setup()
    }

    /** Recreates the top activity, as a configuration change does. */
    fun recreate() { topController!!.recreate() }

    /** Turns the main looper for about [millis] ms of real and looper time. */
    fun pump(millis: Long = 0) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                // An intent without a component is never resolved to another app here and is only
                // kept. Android would look for an activity that handles it and start that.
                if (it.component == null) handedOn += it else start(it)
                // As on a device, an activity that finished goes once the next one is up.
                endFinished()
            }
            endFinished()
            topOrNull?.let { giveSurfaces(it.window.decorView) }
            Thread.sleep(STEP)
        } while (System.currentTimeMillis() < end)
    }

    /** SurfaceViews that have their surface. */
    private val surfaced = Collections.newSetFromMap(WeakHashMap<SurfaceView, Boolean>())

    /** Gives each shown and laid out SurfaceView its surface, as the compositor does: its holder's
     *  callbacks hear that the surface was created and has the view's size (Robolectric's holder has none). */
    private fun giveSurfaces(view: View) {
        if (view is SurfaceView && view.isShown && view.width > 0 && surfaced.add(view)) {
            val holder = shadowOf(view).fakeSurfaceHolder
            val surface = Surface()
            val withSurface = object : SurfaceHolder by holder { override fun getSurface() = surface }
            holder.callbacks.toList().forEach {
                it.surfaceCreated(withSurface); it.surfaceChanged(withSurface, PixelFormat.OPAQUE, view.width, view.height)
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) giveSurfaces(view.getChildAt(i))
    }

    private fun endFinished() =
        controllers.filter { it.get().isFinishing }.forEach { controllers.remove(it.pause().stop().destroy()) }

    fun waitFor(what: String, timeoutMillis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        do {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            pump()
        } while (!done())
    }

    /** Ends every activity still running, as the system would when the app is closed. */
    fun close() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        handedOn.clear()
        // Let what the app posted to the main looper on its way out run: the looper is cleared
        // after each test, and a lost EventBus delivery would leave its main-thread poster stuck.
        // The app is gone by now, so what fails there (answers for its closed screens) is dropped.
        repeat(5) { runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP)) }; Thread.sleep(STEP) }
    }

    private const val STEP = 20L
    private const val ACCESS_POINT = "02:00:00:00:00:01"
}
