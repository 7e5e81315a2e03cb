/*
 * Runs the SDK's asynchronous API calls as blocking calls for tests. signIn initialises the
 * platform and signs in. call and callBoolean each hand a fresh listener to a request lambda, and
 * that listener stores whatever its callback delivers in an AtomicReference. await then runs the
 * Robolectric main looper until the reference is filled. The listeners are called on the main
 * thread, so the result never arrives unless the looper is idled.
 */
package com.torriza.comanloqapilib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torriza.comanloqapilib.api.LorvitoApi;
import com.torriza.comanloqapilib.interfaces.LorvitoApiBooleanListener;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Signs in against the backend stand-in and waits for the SDK's main-thread callbacks. */
public class ApiTestSupport {

    /**
     * Lets a test fire one API call with the listener it is given, for example l ->
     * api.getCityList(32, l).
     */
    public interface Request {
        void send(LorvitoApiListener listener);
    }

    public interface BooleanRequest {
        void send(LorvitoApiBooleanListener listener);
    }

    /** LorvitoPlatform.init then initUserAccount(phone); returns the sign-in answer's object. */
    public static JSONObject signIn(String phone) throws Exception {
        LorvitoPlatform.getInstance().init(RuntimeEnvironment.getApplication(), "demo-id", "demo-key");
        // The response is parsed and its "object" field returned. An "error:" string from call is
        // not JSON, so the JSONObject constructor throws and the sign-in fails loudly.
        return new JSONObject(call(l -> LorvitoApi.request().initUserAccount(phone, l))).getJSONObject("object");
    }

    /** Sends a request and returns what reached success, or "error:" and the message. */
    public static String call(Request request) {
        AtomicReference<String> result = new AtomicReference<>();
        request.send(new LorvitoApiListener() {
            @Override
            public void success(String response) {
                result.set(response);
            }

            @Override
            public void error(String msg) {
                // The prefix keeps an error distinct from a success and always non-null, so await
                // stops even when msg is null ("error:null").
                result.set("error:" + msg);
            }
        });
        return await(result);
    }

    public static Boolean callBoolean(BooleanRequest request) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The method reference fits because the boolean listener has a single method whose value
        // set accepts. A false answer still fills the reference and ends the wait, but a null
        // answer waits out the deadline.
        request.send(result::set);
        return await(result);
    }

    public static <T> T await(AtomicReference<T> result) {
        // Polls for up to 15000 ms. Each pass runs every pending main-looper task, then sleeps 10
        // ms so work on other threads, such as the HTTP call, can post its callback.
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A null after the deadline fails with "no callback". A callback that delivered null looks
        // the same.
        assertNotNull("no callback", result.get());
        return result.get();
    }
}
