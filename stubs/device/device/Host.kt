package device

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.fenletor.gopick.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.time.Duration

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
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200, 0) }
        // This device runs on a battery at 80 % and is wired to the shop's network.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
            .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING))
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) })
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_server_ip), serverUrl).commit()
        start(launcher)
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
                if (it.component == null) handedOn += it else start(it)
                // As on a device, an activity that finished goes once the next one is up.
                endFinished()
            }
            endFinished()
            Thread.sleep(STEP)
        } while (System.currentTimeMillis() < end)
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
}
