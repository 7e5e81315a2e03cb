/*
 * Runs the MQTT push service end to end under Robolectric, against a live broker. setUp creates
 * paho's MqttService and routes binds to its binder, registers a receiver for
 * EmqttService.RECEIVED_MESSAGE, signs a user in and connects a second MQTT client that publishes
 * as the backend. Each test starts or prods EmqttService, then waits for its log lines rather than
 * for callbacks. It then publishes to topics and checks which payloads come back through the
 * broadcast. All waiting goes through await, which keeps idling the main looper, because
 * broadcasts and other main-thread work only run when that looper is idled.
 */
package com.torriza.comanloqapilib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.torriza.comanloqapilib.LorvitoPlatform;
import com.torriza.comanloqapilib.api.LorvitoApi;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.db.DBManager;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/**
 * The push service against the real broker: the test publishes as the backend does, with a plain
 * MQTT client, and plays the host's part in creating and destroying services.
 */
@RunWith(RobolectricTestRunner.class)
public class EmqttServiceTest {

    private static final String BROKER = "tcp://127.0.0.1:1883";
    private static final String PHONE = "13800000001";

    private Application app;
    private ServiceController<MqttService> paho;
    private ServiceController<EmqttService> service;
    private MqttClient backend;
    /**
     * Payload bodies the receiver accepted, with the mqttId prefix already removed, so a payload
     * published as "z11" is stored as "z11".
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The nanoTime suffix makes the id unique per test instance. The id is both the client id
     * handed to the service and the prefix of every published payload.
     */
    private final String mqttId = "m" + System.nanoTime();
    /**
     * The password from the last auth check, read after sign-in; personal and call topics end with
     * it.
     */
    private String suffix;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LorvitoLog.isDebug(true);
        // The paho service is built directly and its binder registered for its component, so a
        // bind to MqttService reaches this instance. isConnected is then queried on the same
        // instance.
        paho = Robolectric.buildService(MqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                paho.get().onBind(new Intent()));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this test's own payloads count: other runs may share the broker.
                String message = intent.getStringExtra("message");
                if (message.startsWith(mqttId)) received.add(message.substring(mqttId.length()));
            }
        }, new IntentFilter(EmqttService.RECEIVED_MESSAGE));

        // The platform is initialised before the API call, and setUp blocks until sign-in
        // succeeds; the listener fails the test on an error.
        LorvitoPlatform.getInstance().init(app, "id", "key");
        final String[] result = new String[1];
        LorvitoApi.request().initUserAccount(PHONE, listener(result));
        await(() -> result[0] != null);
        // Read only after await returns, since the auth check is looked up after sign-in has
        // finished.
        suffix = DBManager.getInstance().getLastAuthCheck().getPassword();
        // A nanoTime client id keeps parallel runs from taking over each other's backend session;
        // MemoryPersistence keeps no files.
        backend = new MqttClient(BROKER, "backend" + System.nanoTime(), new MemoryPersistence());
        backend.connect();
    }

    @After
    public void tearDown() throws Exception {
        // EmqttService goes before the paho service it binds to. service is null when a test never
        // built one, or when stopServiceDisconnects already destroyed it.
        if (service != null) service.destroy();
        paho.destroy();
        if (backend != null) backend.disconnect();
    }

    /**
     * Success writes into a one-element array so that an await lambda can poll it; error fails at
     * once instead of waiting out the timeout.
     */
    private static LorvitoApiListener listener(final String[] result) {
        return new LorvitoApiListener() {
            @Override
            public void success(String s) {
                result[0] = s;
            }

            @Override
            public void error(String errorMsg) {
                fail(errorMsg);
            }
        };
    }

    /**
     * Polls for up to 15 s, idling the main looper and sleeping 20 ms between checks. fail throws
     * AssertionError, an Error, which passes the catch below; only exceptions from the condition
     * get wrapped.
     */
    private static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps the looper running for ms milliseconds, giving messages a chance to arrive before a
     * test asserts that none did.
     */
    private static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    private static void awaitLog(final String msg, final int times) {
        awaitLog("LorvitoLog", msg, times);
    }

    /**
     * Counts exact matches of msg under tag, and the count covers every log line recorded so far.
     * So times = 2 waits for a second occurrence, such as the resubscription after a client
     * switch.
     */
    private static void awaitLog(final String tag, final String msg, final int times) {
        await(() -> {
            int n = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (msg.equals(item.msg)) n++;
            }
            return n >= times;
        });
    }

    /**
     * Builds the handle paho's service is queried with: with mqttId "m1" it is BROKER + ":m1:" +
     * the package name.
     */
    private String handle(String clientId) {
        return BROKER + ":" + clientId + ":" + app.getPackageName();
    }

    private void publish(String topic, String payload) throws Exception {
        // QoS 1 and not retained, so the broker does not keep the message for a client that
        // subscribes later. The mqttId prefix is what lets the receiver accept it.
        backend.publish(topic, (mqttId + payload).getBytes("UTF-8"), 1, false);
    }

    private void awaitMessage(final String payload) {
        await(() -> received.contains(payload));
    }

    private String personal(String clientId) {
        // For client "m1" this is "lorvito/m1" followed by suffix.
        return "lorvito/" + clientId + suffix;
    }

    private void startService() {
        // The manager only issues the start request. The test takes the recorded intent and builds
        // the service from it, playing the host's part with create and startCommand (flags 0,
        // startId 1).
        LorvitoMqttManager.startService(app, mqttId);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(EmqttService.class, started).create().startCommand(0, 1);
        // Startup counts as done only once the main topic set and both zone topics report a
        // subscription.
        awaitLog("mTopics订阅成功~", 1);
        awaitLog("Topic:lorvito/zone/11订阅成功~", 1);
        awaitLog("Topic:lorvito/zone/12订阅成功~", 1);
    }

    @Test
    public void startServiceSubscribesAndBroadcastsEveryTopic() throws Exception {
        startService();
        assertTrue(paho.get().isConnected(handle(mqttId)));

        String[] topics = {"lorvito/system/", personal(mqttId), "lorvito/call/" + mqttId + suffix,
                "lorvito/zone/11", "lorvito/zone/12"};
        for (String topic : topics) publish(topic, "to " + topic);
        for (String topic : topics) awaitMessage("to " + topic);
        // Checked after all five arrived, so the size test catches a topic delivered twice.
        assertEquals(topics.length, received.size());
    }

    @Test
    public void zoneIsUnsubscribedOnlyWhenNoUsableKeyIsLeft() throws Exception {
        startService();
        // The app keeps the user's keys in the store: zone 11 has a usable key, zone 12 only a frozen one.
        final String[] keys = new String[1];
        // Fetches the key package and stores it, so the unsubscribe decision below can consult the
        // stored keys.
        LorvitoApi.request().getVirtualKeysPackage(listener(keys));
        await(() -> keys[0] != null);
        DBManager.getInstance().getVirtualKeyList(keys[0]);

        Subject.getInstance().mqttObserver(1, "11", false);
        Subject.getInstance().mqttObserver(1, "12", false);
        awaitLog("退订Topic:lorvito/zone/12成功~", 1);
        Subject.getInstance().mqttObserver(1, "13", true);
        awaitLog("Topic:lorvito/zone/13订阅成功~", 1);

        publish("lorvito/zone/11", "z11");
        publish("lorvito/zone/12", "z12");
        publish("lorvito/zone/13", "z13");
        // The personal-topic marker is published last; the checks on the zone payloads run once it
        // has arrived.
        publish(personal(mqttId), "marker");
        awaitMessage("marker");
        assertTrue(received.contains("z11"));
        assertFalse(received.contains("z12"));
        assertTrue(received.contains("z13"));
        // Zone 11 must not even have been attempted: no unsubscribe log line names it.
        assertFalse(ShadowLog.getLogsForTag("LorvitoLog").toString().contains("退订Topic:lorvito/zone/11"));
    }

    @Test
    public void observerUnsubscribesEverythingAndSwitchesClientId() throws Exception {
        startService();
        // Type 2 with an empty message drops all five topics; the test waits for each unsubscribe
        // log line before publishing.
        Subject.getInstance().mqttObserver(2, "", false);
        String[] topics = {"lorvito/system/", personal(mqttId), "lorvito/call/" + mqttId + suffix,
                "lorvito/zone/11", "lorvito/zone/12"};
        for (String topic : topics) awaitLog("退订Topic:" + topic + "成功~", 1);
        for (String topic : topics) publish(topic, "to " + topic);
        // Nothing may arrive within a second of looper time after the unsubscribe.
        idleFor(1000);
        assertTrue(received.isEmpty());

        String other = mqttId + "b";
        // Type 0 carries a new client id; a count of 2 below waits for the second client's main
        // topic set.
        Subject.getInstance().mqttObserver(0, other, true);
        awaitLog("mTopics订阅成功~", 2);
        assertTrue(paho.get().isConnected(handle(other)));
        publish(personal(other), "to other");
        awaitMessage("to other");
        // The first client is let go, and the new one subscribes the zones again.
        awaitLog("AlarmPingSender", "Unregister alarmreceiver to MqttService" + mqttId, 1);
        // Count 2, because zone 11 was first subscribed in startService.
        awaitLog("Topic:lorvito/zone/11订阅成功~", 2);
        publish("lorvito/zone/11", "zone again");
        awaitMessage("zone again");
    }

    @Test
    public void changesBeforeAnyConnectionDoNotCrash() throws Exception {
        // Created without startCommand, so no client has connected when the three changes arrive;
        // the test only requires that they don't throw.
        service = Robolectric.buildService(EmqttService.class).create();
        Subject.getInstance().mqttObserver(1, "14", false);
        Subject.getInstance().mqttObserver(0, mqttId, false);
        Subject.getInstance().mqttObserver(2, "", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The first type 0 change after that connects and subscribes the zones.
        Subject.getInstance().mqttObserver(0, mqttId, true);
        awaitLog("Topic:lorvito/zone/11订阅成功~", 1);
    }

    @Test
    public void observerRegisteredFromAnotherThreadDuringADispatch() throws Exception {
        final Observer late = new Observer() {
            @Override
            public void onChange(int type, String message, boolean isSub) {
            }
        };
        // Registers from a second thread while the singleton Subject is in the middle of a
        // dispatch.
        final Thread thread = new Thread(() -> Subject.getInstance().registerObserver(late));
        Observer first = new Observer() {
            @Override
            public void dispatchChange(int type, String message, boolean isSub) {
                thread.start();
                try {
                    // The bounded join lets dispatch go on even if registration blocks until
                    // dispatch ends; the finally block then waits for it.
                    thread.join(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onChange(int type, String message, boolean isSub) {
            }
        };
        Subject.getInstance().registerObserver(first);
        try {
            Subject.getInstance().mqttObserver(1, "11", true);
        } finally {
            thread.join();
            // Both observers are removed so the shared Subject doesn't carry them into later
            // tests.
            Subject.getInstance().unregisterObserver(first);
            Subject.getInstance().unregisterObserver(late);
        }
    }

    @Test
    public void stopServiceDisconnects() throws Exception {
        startService();
        assertTrue(paho.get().isConnected(handle(mqttId)));

        // Like the start request, stopping is only recorded: the test checks that it targets
        // EmqttService, then destroys the service itself and clears the field so tearDown skips
        // it.
        LorvitoMqttManager.stopService(app);
        assertEquals(EmqttService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        // Paho stops the client's ping alarm once its connection is shut.
        awaitLog("AlarmPingSender", "Unregister alarmreceiver to MqttService" + mqttId, 1);
        publish(personal(mqttId), "after stop");
        idleFor(1000);
        // A payload on the personal topic published after the stop must not arrive within a
        // second.
        assertTrue(received.isEmpty());
    }
}
