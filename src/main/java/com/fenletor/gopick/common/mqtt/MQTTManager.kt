/*
 * Connects the device to an MQTT broker through PaperCupPhoneAdapter and relays its traffic over
 * the default EventBus. startService reads the broker address from preferences, subscribes to the
 * pickup, history and connection-query topics, and registers a last-will on the connect topic.
 * Incoming messages reach onMessageEvent, which stores the lists in DataHelper and posts this
 * class's own Event values for listeners. Connection changes reach onConnectionStatusEvent, which
 * caches the flag and announces the Connected state. Registration happens in init, so the shared
 * instance has to be created before its handlers can receive anything.
 */
package com.fenletor.gopick.common.mqtt

import com.google.gson.JsonParseException
import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.gopick.R
import com.fenletor.gopick.common.Device
import com.fenletor.gopick.common.GoPickApplication
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.core.DataHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MQTTManager {
    companion object {
        /**
         * Lazy singleton: the first read of shared runs the constructor, which is also what
         * registers the instance on EventBus.
         */
        val shared by lazy { MQTTManager() }

        /**
         * Every topic is rebuilt from Device.androidId on each read, so a device subscribes only
         * to its own lists, and onMessageEvent compares incoming topics against these same
         * getters.
         */
        private val pickupTopic: String
            get() = "dt/pick/${Device.androidId}/current-pickup-list"
        private val historyTopic: String
            get() = "dt/pick/${Device.androidId}/history-pickup-list"
        private val pickConnectTopic: String
            get() = "pick/connected/${Device.androidId}"
        /**
         * The dollar sign is escaped so the topic begins with a literal $CONNECTED segment and is
         * not treated as a Kotlin string template.
         */
        private val queryConnection: String
            get() = "\$CONNECTED/${Device.androidId}"
    }

    // ************************************************
    // region Dependencies
    // ************************************************

    sealed class Event {
        /**
         * Reposted here so that UI code can follow connection changes without subscribing to the
         * library's own events.
         */
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        object NumberListHasChanged : Event()
        object HistoryListHasChanged : Event()
    }

    // ************************************************
    // region Properties
    // ************************************************
    private var _isConnected = false
    /**
     * Read-only view of the cached flag, which only onConnectionStatusEvent writes, and it does so
     * on a background thread.
     */
    val isConnected: Boolean
        get() { return _isConnected }

    // ************************************************
    // region Constructors
    // ************************************************

    init {
        // Without this registration neither @Subscribe method below would ever be called.
        EventBus.getDefault().register(this)
    }

    // ************************************************
    // region Methods
    // ************************************************

    // MQTT APIs: start connection
    fun startService() {
        // getString is nullable in its signature, so the elvis applies the default address a
        // second time.
        val ip = ConfigManager.configPref.getString(
            GoPickApplication.appContext.getString(R.string.pref_mqtt_ip),
            GoPickApplication.appContext.getString(R.string.def_mqtt_ip)
        ) ?: GoPickApplication.appContext.getString(R.string.def_mqtt_ip)
        // The will asks the broker to publish Disconnected ("0") on the connect topic if the
        // client drops, pairing with the Connected ("2") this class publishes after connecting;
        // topicsQos gives QoS 1 to each of the three subscribed topics.
        PaperCupPhoneAdapter.connect(
            GoPickApplication.appContext, ip, Device.androidId, autoReconnect = true, cleanSession = true, keepAlive = 15, connectionTimeout = 15,
            null,
            will = PaperCupPhone.Launcher.Will(
                topic = pickConnectTopic,
                message = ConnectState.Disconnected.value,
                qos = 1,
                retain = false
            ),
            topics = arrayOf(
                pickupTopic,
                historyTopic,
                queryConnection
            ),
            topicsQos = IntArray(3) { 1 },
        )
    }

    // MQTT APIs: end connection
    fun endService() {
        PaperCupPhoneAdapter.disconnect(GoPickApplication.appContext)
    }

    /**
     * BACKGROUND mode runs the handler off the main thread, so DataHelper updates and the events
     * posted from here start on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PaperCupPhone.Event.IncomingMessage) {
        // The branch values are getters rather than constants, so the topic is compared by string
        // equality against each one in turn.
        when (event.topic) {
            pickupTopic -> {
                try {

                    // Parsing the raw message can throw JsonParseException, so the change event is
                    // posted only after the assignment succeeds.
                    DataHelper.setPickupNumberList(event.message)
                    EventBus.getDefault().post(Event.NumberListHasChanged)
                } catch (e: JsonParseException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            historyTopic -> {
                try {

                    DataHelper.setPickupNumberHistory(event.message)
                    EventBus.getDefault().post(Event.HistoryListHasChanged)
                } catch (e: JsonParseException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            // A message on the query topic is answered by posting a PublishMessage event that
            // republishes Connected on the connect topic.
            queryConnection -> {
                EventBus.getDefault().post(
                    PaperCupPhone.Event.Topic.PublishMessage(
                        topic = pickConnectTopic,
                        message = ConnectState.Connected.value,
                        qos = 1,
                        retain = false
                    )
                )
            }
            else -> {
                // Messages on any other topic are only logged and then dropped.
                Logger.w("Not Yet Supported\n${event.message}")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: PaperCupPhone.Event.ConnectionStatus) {
        // The flag is stored before the event is posted, so subscribers that read isConnected
        // already see the new value.
        _isConnected = event.isConnected
        EventBus.getDefault().post(Event.ConnectionStatus(_isConnected))
        // Connected is announced on each connect, while the disconnected state relies on the will
        // registered in startService.
        if (event.isConnected) {
            EventBus.getDefault().post(
                PaperCupPhone.Event.Topic.PublishMessage(
                    topic = pickConnectTopic,
                    message = ConnectState.Connected.value,
                    qos = 1,
                    retain = false
                )
            )
        }
    }

    /**
     * Each value is the payload string sent on the connect topic.
     */
    enum class ConnectState(val value: String) {
        Disconnected("0"),
        Connected("2"),
    }
}
