package com.fenletor.gopick.main

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.gopick.R
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.ui.fragment.home.LandscapeHomeFragment
import com.fenletor.gopick.webservice.WebServiceTaskChain
import device.Host
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Shared steps of the main-screen tests: the portal's REST API, the screen's views, waiting. */
object Screen {
    private val http = HttpClient.newHttpClient()
    lateinit var url: String
    lateinit var id: String

    /** Calls the portal stand-in; returns the status code. */
    fun rest(method: String, path: String, body: String? = null): Int =
        http.send(HttpRequest.newBuilder(URI("${url}api/devices$path")).header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build(), HttpResponse.BodyHandlers.discarding()).statusCode()

    fun call(no: String) = rest("POST", "/$id/pickups", """{"no":"$no"}""")
    fun dismiss(no: String) = rest("PATCH", "/$id/pickups/$no", """{"state":"dismissed"}""")

    /** Registers [name] with the portal, calls [called] (shown top first), dismisses [dismissed],
     *  sets [prefs], launches the app and waits for the main screen, its MQTT connection and lists. */
    fun open(name: String, called: List<String> = listOf(), dismissed: List<String> = listOf(),
             prefs: Map<String, String> = mapOf()) {
        // The device id is derived from the test's name, so each test has its own device and
        // lists. For example, open("presence") gives "main-presence", the id that the MQTT topics
        // in StatusBarTest use.
        id = "main-$name"
        rest("POST", "", """{"deviceId":"$id","product":"GoPick"}""")
        (called + dismissed).reversed().forEach { call(it) }
        dismissed.reversed().forEach { dismiss(it) }
        // commit() writes synchronously, so the app reads these values at launch.
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().apply { prefs.forEach { (k, v) -> putString(k, v) } }.commit()
        Host.launch(id, url)
        settle(called)
    }

    /** Waits for the main screen, its MQTT connection and the fetches that the connection starts,
     *  so that none answers after a test's change. */
    fun settle(called: List<String>) {
        Host.waitFor("main screen") { Host.top is MainActivity && MQTTManager.shared.isConnected }
        // The fetch tasks are null both before they start and after they end. Pumping first lets
        // the connection start them, so the wait below doesn't pass early.
        Host.pump(200)
        Host.waitFor("lists $called") { WebServiceTaskChain.fetchPickupNumbersTask == null &&
            WebServiceTaskChain.fetchPickupNumberHistoryTask == null && rows() == called }
    }

    /** Closes the app and waits until its MQTT client is gone, so the next test starts clean. */
    fun close() {
        // A fetch still running at close could answer into the next test.
        Host.waitFor("requests") { WebServiceTaskChain.fetchPickupNumbersTask == null && WebServiceTaskChain.fetchPickupNumberHistoryTask == null }
        Host.close()
        // A new test's open() waits for a connection, which an old client still connected could
        // satisfy.
        Host.waitFor("MQTT down") { !MQTTManager.shared.isConnected }
    }

    val home get() = (Host.top as FragmentActivity).supportFragmentManager.fragments.first { it is LandscapeHomeFragment } as LandscapeHomeFragment
    fun <T : View> v(id: Int): T = Host.top.findViewById(id)
    fun tap(vararg ids: Int) = ids.forEach { v<View>(it).performClick(); Host.pump() }

    /** The numbers a list shows, read from its bound rows (list or grid). */
    fun rows(list: Int = R.id.recyclerview_home_pickup_number): List<String> {
        // A missing list reads as "?", so comparisons inside waitFor keep polling instead of
        // throwing.
        val r = Host.top.findViewById<RecyclerView>(list) ?: return listOf("?")
        // Rows with no bound view holder, such as those scrolled off screen, read as "?".
        return (0 until r.adapter!!.itemCount).map { r.findViewHolderForAdapterPosition(it)?.itemView?.let { row ->
            (row.findViewById<TextView>(R.id.textview_recycler_item_pickup_number)
                ?: row.findViewById(R.id.textview_recycler_item_pickup_number_grid)).text.toString() } ?: "?" }
    }

    fun row(position: Int, list: Int = R.id.recyclerview_home_pickup_number): View =
        Host.top.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    fun waitRows(vararg numbers: String, list: Int = R.id.recyclerview_home_pickup_number) =
        Host.waitFor("rows ${numbers.toList()}, have ${rows(list)}") { rows(list) == numbers.toList() }

    /**
     * Invokes the menu's click listener directly, as a tap on the item would.
     */
    fun menu(item: Int) = ShadowPopupMenu.getLatestPopupMenu().let {
        shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)); Host.pump()
    }

    /** Waits for a dialog showing [message] and returns its title and message. */
    fun dialog(message: String): Pair<String, String> {
        var d: Dialog? = null
        // The latest dialog may be an older one, so only a showing dialog with [message] counts.
        Host.waitFor("dialog '$message'") { d = ShadowDialog.getLatestDialog(); d?.isShowing == true && text(d!!, android.R.id.message).contains(message) }
        return text(d!!, androidx.appcompat.R.id.alertTitle) to text(d!!, android.R.id.message)
    }

    /**
     * An absent or hidden view reads as "", so a dialog without a visible title gives an empty
     * title.
     */
    fun text(d: Dialog, id: Int): String = d.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString() ?: ""
}
