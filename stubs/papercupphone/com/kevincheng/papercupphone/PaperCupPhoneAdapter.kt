// Stand-in for the PaperCupPhone MQTT library, which no registry serves: connects with Eclipse
// Paho, subscribes on every (re)connect and bridges connection status, incoming messages and
// PublishMessage requests through EventBus.getDefault().
package com.kevincheng.papercupphone

import android.content.Context
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.net.URI
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

object PaperCupPhoneAdapter {
    private const val TAG = "PaperCupPhone"
    private const val RETRY_DELAY_MS = 2000L
    private const val DEFAULT_PORT = 1883

    private var session: Session? = null

    /**
     * Starts one client, replacing any earlier one. [brokerUri] may be a full URI
     * ("tcp://host:1883") or a bare host, which gets tcp:// and port 1883. [userName] is unused.
     */
    @Synchronized
    fun connect(
        context: Context,
        brokerUri: String,
        clientId: String,
        autoReconnect: Boolean,
        cleanSession: Boolean,
        keepAlive: Int,
        connectionTimeout: Int,
        userName: String?,
        will: PaperCupPhone.Launcher.Will?,
        topics: Array<String>,
        topicsQos: IntArray
    ) {
        if (session != null) disconnect(context)
        val options = MqttConnectOptions()
        val client: MqttAsyncClient
        try {
            options.isAutomaticReconnect = autoReconnect
            options.isCleanSession = cleanSession
            options.keepAliveInterval = keepAlive
            options.connectionTimeout = connectionTimeout
            if (will != null) options.setWill(will.topic, will.message.toByteArray(Charsets.UTF_8), will.qos, will.retain)
            client = MqttAsyncClient(serverUri(brokerUri), clientId, MemoryPersistence())
        } catch (e: Exception) {
            Log.e(TAG, "Cannot create an MQTT client for '$brokerUri'", e)
            EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
            return
        }
        val qos = IntArray(topics.size) { topicsQos.getOrElse(it) { 0 } }
        session = Session(client, options, autoReconnect, topics, qos).also { it.start() }
        PaperCupPhone.running = true
    }

    /** Closes the client, stops retrying and posts ConnectionStatus(false). */
    @Synchronized
    fun disconnect(context: Context) {
        session?.close()
        session = null
        PaperCupPhone.running = false
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
    }

    private fun serverUri(brokerUri: String): String {
        val uri = brokerUri.trim().let { if (it.contains("://")) it else "tcp://$it" }
        return if (URI(uri).port == -1 && uri.startsWith("tcp://")) "$uri:$DEFAULT_PORT" else uri
    }

    /** One client from connect to disconnect; public in bytecode so EventBus can call it. */
    internal class Session(
        private val client: MqttAsyncClient,
        private val options: MqttConnectOptions,
        private val autoReconnect: Boolean,
        private val topics: Array<String>,
        private val qos: IntArray
    ) : MqttCallbackExtended {
        private val timer = ScheduledThreadPoolExecutor(1) { r -> Thread(r, TAG).apply { isDaemon = true } }
        private var closed = false
        private var lastStatus: Boolean? = null

        fun start() {
            client.setCallback(this)
            EventBus.getDefault().register(this)
            timer.execute { tryConnect() }
        }

        fun close() {
            synchronized(this) { closed = true }
            try {
                EventBus.getDefault().unregister(this)
            } catch (e: Exception) {
                Log.w(TAG, "Unregister failed", e)
            }
            timer.execute {
                try {
                    if (client.isConnected) client.disconnect(0).waitForCompletion(2000)
                } catch (e: Exception) {
                    Log.w(TAG, "Disconnect failed", e)
                }
                try {
                    if (client.isConnected) client.disconnectForcibly(0, 1000)
                    client.close(true)
                } catch (e: Exception) {
                    Log.w(TAG, "Close failed", e)
                }
            }
            timer.shutdown()
        }

        private fun tryConnect() {
            if (synchronized(this) { closed }) return
            try {
                client.connect(options, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) = Unit // connectComplete subscribes

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) = connectFailed(exception)
                })
            } catch (e: Exception) {
                connectFailed(e)
            }
        }

        private fun connectFailed(e: Throwable?) {
            Log.w(TAG, "Connect to ${client.serverURI} failed: ${e?.message}")
            post(PaperCupPhone.Event.ConnectionStatus(false))
            // Paho reconnects by itself only after a first success, so retry until then.
            if (autoReconnect) synchronized(this) {
                if (!closed) timer.schedule(Runnable { tryConnect() }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
            }
        }

        /** Posts unless closed; a repeated ConnectionStatus(false) is posted once. */
        private fun post(event: PaperCupPhone.Event) = synchronized(this) {
            if (closed) return@synchronized
            if (event is PaperCupPhone.Event.ConnectionStatus) {
                if (!event.isConnected && lastStatus == false) return@synchronized
                lastStatus = event.isConnected
            }
            EventBus.getDefault().post(event)
        }

        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            if (topics.isEmpty()) return post(PaperCupPhone.Event.ConnectionStatus(true))
            try {
                client.subscribe(topics, qos, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) = post(PaperCupPhone.Event.ConnectionStatus(true))

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.w(TAG, "Subscribe failed", exception)
                        post(PaperCupPhone.Event.ConnectionStatus(client.isConnected))
                    }
                })
            } catch (e: Exception) {
                Log.w(TAG, "Subscribe failed", e)
                post(PaperCupPhone.Event.ConnectionStatus(client.isConnected))
            }
        }

        override fun connectionLost(cause: Throwable?) {
            Log.w(TAG, "Connection lost: ${cause?.message}")
            post(PaperCupPhone.Event.ConnectionStatus(false))
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            post(PaperCupPhone.Event.IncomingMessage(topic, String(message.payload, Charsets.UTF_8)))
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        fun onPublishMessage(event: PaperCupPhone.Event.Topic.PublishMessage) {
            if (!client.isConnected) {
                Log.w(TAG, "Not connected, dropped message for ${event.topic}")
                return
            }
            try {
                client.publish(event.topic, event.message.toByteArray(Charsets.UTF_8), event.qos, event.retain)
            } catch (e: Exception) {
                Log.w(TAG, "Publish to ${event.topic} failed", e)
            }
        }
    }
}
