/*
 * Feeds LorvitoMessageQueue.join base64 JSON payloads shaped like push messages, and checks what
 * follows. setUp initialises the platform and makes ActivityManager report one task with the app's
 * main screen on top. It also registers on the default EventBus a subscriber that records every
 * EventBusMsg. Each test then reads what Robolectric recorded: the activity intents started, the
 * latest wake lock and the events posted.
 */
package com.torriza.comanloqapilib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.torriza.comanloqapilib.LorvitoPlatform;
import com.torriza.comanloqapilib.model.EventBusMsg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The incoming-call queue: base64 MQTT payloads as the push service hands them on. */
@RunWith(RobolectricTestRunner.class)
public class LorvitoMessageQueueTest {

    /**
     * Target screen passed to join; only its class name is compared.
     */
    public static class CallActivity extends Activity {
    }

    /**
     * Registered with no thread mode, EventBus's default POSTING mode. The handler therefore runs
     * on the posting thread, and events posted during join are in the list when join returns.
     */
    public static class EndCallSubscriber {
        final List<EventBusMsg> events = new ArrayList<>();

        @Subscribe
        public void onEvent(EventBusMsg msg) {
            events.add(msg);
        }
    }

    private Application app;
    private final EndCallSubscriber subscriber = new EndCallSubscriber();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LorvitoPlatform.getInstance().init(app, "id", "key");
        // The app is in front with its main screen on top, as when a push arrives.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.example.anloqlib.MainActivity");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // The default bus is process-wide, so the subscriber is removed in tearDown to keep it
        // from collecting later tests' events.
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Builds {"name", "time", "object": {command, eqt_id, unit_id, baoid, eqt_name}} and encodes
     * it with Base64.DEFAULT, which appends a line break. The tests use command 0 for a call and 2
     * for its end.
     */
    private static String payload(String name, int command, String time) {
        String json = "{\"name\":\"" + name + "\",\"time\":\"" + time + "\",\"object\":{\"command\":" + command
                + ",\"eqt_id\":\"E-1\",\"unit_id\":\"1011\",\"baoid\":\"B-7\",\"eqt_name\":\"Gate 1\"}}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void incomingCallWakesScreenAndStartsCallActivity() {
        LorvitoMessageQueue.join(payload("eqtcall", 0, "2026-12-12 10:00:00"), CallActivity.class);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        // Each eqt_id, unit_id, baoid and eqt_name value must come through as the eqtId, unitId,
        // baoId and eqtName extra.
        assertEquals("E-1", started.getStringExtra("eqtId"));
        assertEquals("1011", started.getStringExtra("unitId"));
        assertEquals("B-7", started.getStringExtra("baoId"));
        assertEquals("Gate 1", started.getStringExtra("eqtName"));
        // The call must also wake the screen and post no EventBus event.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(subscriber.events.isEmpty());
    }

    @Test
    public void incomingCallStartsCallActivityWhenTheAppHasNoTask() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no task reported at all, the call screen must still start.
        shadowOf(am).setTasks(Collections.emptyList());
        LorvitoMessageQueue.join(payload("eqtcall", 0, "2026-12-12 10:00:00"), CallActivity.class);

        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatedCopyOfACallIsDropped() {
        // Both copies share name, command and time.
        String call = payload("eqtcall", 0, "2026-12-12 10:00:00");
        LorvitoMessageQueue.join(call, CallActivity.class);
        LorvitoMessageQueue.join(call, CallActivity.class);

        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes what it returns, so null here means the second copy
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void endOfCallPostsReceivedEndCall() {
        // Command 2 in the same call's payload posts one receivedEndCall event and starts no
        // screen.
        LorvitoMessageQueue.join(payload("eqtcall", 2, "2026-12-12 10:00:05"), CallActivity.class);

        assertEquals(1, subscriber.events.size());
        assertEquals("receivedEndCall", subscriber.events.get(0).getType());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownNameIsDropped() {
        // Any name other than eqtcall leads to neither a screen nor an event.
        LorvitoMessageQueue.join(payload("doorstatus", 0, "2026-12-12 10:00:00"), CallActivity.class);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(subscriber.events.isEmpty());
    }
}
