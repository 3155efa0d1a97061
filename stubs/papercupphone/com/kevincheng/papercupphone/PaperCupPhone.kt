// Stand-in for the PaperCupPhone MQTT library, which no registry serves: only the event types and
// the running flag the app uses. The client itself is PaperCupPhoneAdapter, over Eclipse Paho.
package com.kevincheng.papercupphone

class PaperCupPhone {
    companion object {
        @Volatile
        internal var running = false

        /** True from PaperCupPhoneAdapter.connect until PaperCupPhoneAdapter.disconnect. */
        fun isRunning(): Boolean = running
    }

    class Launcher {
        /** Last will: published by the broker if it loses this client without a disconnect. */
        data class Will(val topic: String, val message: String, val qos: Int, val retain: Boolean)
    }

    /** Posted on, or read from, EventBus.getDefault(). */
    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        data class IncomingMessage(val topic: String, val message: String) : Event()

        /** Posted by the app; published by the adapter while connected. */
        sealed class Topic : Event() {
            data class PublishMessage(val topic: String, val message: String, val qos: Int, val retain: Boolean) : Topic()
        }
    }
}
