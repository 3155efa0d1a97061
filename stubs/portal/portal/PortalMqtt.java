// Stand-in for the GoPick web portal, which cannot be had: this part pushes the pickup lists to the
// kiosk app over MQTT, the way the real portal does. Plain Java 17 with Eclipse Paho only.
package portal;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.*;

/**
 * One Paho client (QoS 1, retain false). Every connect and publish runs on a single thread, so
 * messages leave in the order they were queued and REST calls never wait on the broker. When the
 * broker cannot be reached it logs, drops the message and tries to connect again on the next one.
 */
final class PortalMqtt {
    private final String broker;
    private final ExecutorService out = Executors.newSingleThreadExecutor(daemon("portal-mqtt"));
    private MqttClient client; // used only on the "portal-mqtt" thread

    PortalMqtt(String broker) {
        this.broker = broker;
        out.execute(this::connected);
    }

    /** Queues topic/payload pairs; they go out in one go, in queue order. */
    void publish(String... topicsAndPayloads) {
        out.execute(() -> {
            if (!connected()) return;
            for (int i = 0; i < topicsAndPayloads.length; i += 2) {
                try {
                    client.publish(topicsAndPayloads[i], topicsAndPayloads[i + 1].getBytes(StandardCharsets.UTF_8), 1, false);
                } catch (MqttException e) {
                    log("MQTT publish to " + topicsAndPayloads[i] + " failed: " + e);
                }
            }
        });
    }

    private boolean connected() {
        try {
            if (client == null) {
                client = new MqttClient(broker, "gopick-portal-" + UUID.randomUUID().toString().substring(0, 8),
                        new MemoryPersistence());
                client.setTimeToWait(5000);
            }
            if (!client.isConnected()) {
                MqttConnectOptions o = new MqttConnectOptions();
                o.setAutomaticReconnect(true);
                o.setCleanSession(true);
                o.setConnectionTimeout(5);
                client.connect(o);
                log("MQTT connected to " + broker);
            }
            return true;
        } catch (MqttException | RuntimeException e) {
            log("MQTT broker " + broker + " unreachable (REST keeps serving): " + e);
            return false;
        }
    }

    void close() {
        out.execute(() -> {
            try {
                if (client == null) return;
                if (client.isConnected()) client.disconnectForcibly(0, 1000);
                client.close();
            } catch (MqttException e) {
                log("MQTT close: " + e);
            }
        });
        out.shutdown();
        try {
            out.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    static void log(String line) {
        System.err.println("[portal] " + line);
    }
}
