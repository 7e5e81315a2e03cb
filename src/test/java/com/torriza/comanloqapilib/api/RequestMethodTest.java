/*
 * Checks each HTTP request method end to end by calling it through call or callBoolean. Each test
 * then compares the parsed answer, the rows DBManager stored, or the static values in
 * LorvitoApplication. Responses are unwrapped by list and object, which first assert code "200"
 * and then read the "object" field. A refused request therefore fails with its whole response text
 * as the message. Most tests sign in first, and the stored token is what later requests carry, as
 * the stale-token test shows by overwriting it.
 */
package com.torriza.comanloqapilib.api;

import static com.torriza.comanloqapilib.ApiTestSupport.call;
import static com.torriza.comanloqapilib.ApiTestSupport.callBoolean;
import static com.torriza.comanloqapilib.ApiTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.LorvitoPlatform;
import com.torriza.comanloqapilib.exception.LorvitoException;
import com.torriza.comanloqapilib.factory.HashMapFactory;
import com.torriza.comanloqapilib.interfaces.LorvitoApiSelectedListener;
import com.torriza.comanloqapilib.model.db.AuthCheckTable;
import com.torriza.comanloqapilib.model.db.DBManager;
import com.torriza.comanloqapilib.utils.JsonUtil;
import com.torriza.comanloqapilib.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** Each job of the HTTP API, through LorvitoApi.request() -> okhttp -> the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestMethodTest {

    /**
     * The response itself is the assertion message, so a refusal shows its body. getJSONArray
     * throws if "object" is missing or not an array.
     */
    private static JSONArray list(String response) throws Exception {
        assertEquals(response, "200", JsonUtil.getCode(response));
        return new JSONObject(response).getJSONArray("object");
    }

    private static JSONObject object(String response) throws Exception {
        assertEquals(response, "200", JsonUtil.getCode(response));
        // optJSONObject gives null instead of throwing when "object" is absent or not an object,
        // so callers that ignore the result, like updateProInfo, only check the code.
        return new JSONObject(response).optJSONObject("object");
    }

    @Test
    public void signInStoresTheAuthRowAndLoginJson() throws Exception {
        JSONObject answer = signIn("13800000001");
        // Sign-in must have written the uid, token and MQTT server into the auth table and copied
        // the token and uid into LorvitoApplication.
        AuthCheckTable auth = DBManager.getInstance().getLastAuthCheck();
        assertEquals(1001, auth.getUid());
        assertEquals(answer.getString("token"), auth.getToken());
        assertEquals("tcp://127.0.0.1:1883", auth.getMqttServer());
        assertEquals(answer.getString("token"), LorvitoApplication.getToken());
        assertEquals(1001, LorvitoApplication.getUid());
        // The whole sign-in response is kept in shared preferences under "loginJson", and its
        // object is expected to hold one ICE server.
        String loginJson = SpUtil.getInstance(RuntimeEnvironment.getApplication()).getString("loginJson", "");
        assertEquals(1, new JSONObject(loginJson).getJSONObject("object").getJSONArray("ice_servers").length());
        // No captured log line may contain the access key passed to init.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("demo-key"));
        }
    }

    @Test
    public void signInWithoutPlatformInitThrowsAndARefusalReachesError() {
        // With a null access id, initUserAccount throws LorvitoException itself rather than
        // reporting through a listener, which is why null can be passed as the listener.
        LorvitoPlatform.getInstance().init(RuntimeEnvironment.getApplication(), null, "key");
        try {
            LorvitoApi.request().initUserAccount("13800000001", null);
            fail();
        } catch (LorvitoException e) {
            assertTrue(e.getMessage().startsWith("accessId is null"));
        }
        LorvitoPlatform.getInstance().init(RuntimeEnvironment.getApplication(), "demo-id", "demo-key");
        // After a valid init, an empty phone is refused with code "1002". contains accepts it
        // whether it arrived through success or as an "error:" string.
        assertTrue(call(l -> LorvitoApi.request().initUserAccount("", l)).contains("1002"));
    }

    @Test
    public void addressListsWalkDownToRooms() throws Exception {
        signIn("13800000001");
        RequestMethod api = LorvitoApi.request();
        // Each call uses an id from the level above: a province's cities, then zones, buildings,
        // units and rooms.
        assertEquals("Shanghai", list(call(api::getProvinceList)).getJSONObject(0).getString("province_name"));
        assertEquals(320, list(call(l -> api.getCityList(32, l))).getJSONObject(0).getInt("city_id"));
        assertEquals(2, list(call(l -> api.getZoneList(31, 310, l))).length());
        assertEquals(101, list(call(l -> api.getBuildingList(11, l))).getJSONObject(0).getInt("building_id"));
        assertEquals(1011, list(call(l -> api.getUnitList(11, 101, l))).getJSONObject(0).getInt("unit_id"));
        assertEquals(2, list(call(l -> api.getRoomList(11, 1011, l))).length());
    }

    @Test
    public void roomIsOwnerOnlyForARoomWithAKey() throws Exception {
        signIn("13800000001");
        // With zone 11 and unit 1011 fixed, only the room id changes. 5001 is expected true, while
        // 5002 and the unknown 9999 are expected false.
        assertTrue(callBoolean(l -> LorvitoApi.request().roomIsOwner(11, 1011, 5001, l)));
        assertFalse(callBoolean(l -> LorvitoApi.request().roomIsOwner(11, 1011, 5002, l)));
        assertFalse(callBoolean(l -> LorvitoApi.request().roomIsOwner(11, 1011, 9999, l)));
    }

    @Test
    public void applyForAKeyFromTheSelectedAddress() throws Exception {
        signIn("13800000020");
        // The map returned by getHashMap is used as the apply request body, so the zone, room and
        // relation are first chosen through the selection listener.
        LorvitoApiSelectedListener selected = HashMapFactory.getHashMapFactory();
        selected.onZoneSelected(11, "Garden Court");
        selected.onRoomSelected(5002, "102");
        selected.onRelationSelected(2);
        JSONObject key = object(call(l -> LorvitoApi.request().sendApplyVkeyRequest(HashMapFactory.getHashMap(), l)));
        // Refreshing the key package stores the newly applied key, so card state 1 can be read for
        // the key id the apply call returned.
        DBManager.getInstance().getVirtualKeyList(call(l -> LorvitoApi.request().getVirtualKeysPackage(l)));
        assertEquals(1, DBManager.getInstance().getCardState(key.getInt("key_id")));
    }

    @Test
    public void keyPackageIsStored() throws Exception {
        signIn("13800000001");
        DBManager db = DBManager.getInstance();
        // getVirtualKeyList parses the package and returns the stored keys. Two are expected, key
        // 7001 in state 2, and -1 for key 7003.
        assertEquals(2, db.getVirtualKeyList(call(l -> LorvitoApi.request().getVirtualKeysPackage(l))).size());
        assertEquals(2, db.getCardState(7001));
        assertEquals(-1, db.getCardState(7003));
        assertEquals("aa:bb:cc:dd:ee:01", db.getVKeyByKeyId(7001).getBt_device_mac().get(0));
        assertEquals("RkVEQ0JBOTg3NjU0MzIxMEZFRENCQTk4NzY1NDMyMTA=", db.getVKeyByRoomId(5001).getFirst_key());
        // Zone id comes back as a string; the other lookups by key id and room id read the same
        // stored package.
        assertEquals("12", db.getZoneIdByKeyId(7002));
        assertFalse(db.isInvalidKey(7001));
        assertTrue(db.isHasKey(5001));
        assertEquals(1, db.getAllZones().size());
    }

    @Test
    public void authorisedKeysCanBeListedAndFrozen() throws Exception {
        signIn("13800000001");
        Map<String, Object> auth = new HashMap<>();
        auth.put("key_id", 7001);
        auth.put("phone", "13800000030");
        // Authorising key 7001 to another phone returns a new key id, which is then frozen with
        // is_freeze true.
        int keyId = object(call(l -> LorvitoApi.request().authKeyRequest(auth, l))).getInt("key_id");
        Map<String, Object> freeze = new HashMap<>();
        freeze.put("key_id", keyId);
        freeze.put("is_freeze", true);
        assertTrue(object(call(l -> LorvitoApi.request().modifyVirtualKeyRequest(freeze, l))).getBoolean("is_freeze"));
        // The newest authorisation is expected last in the list, carrying the phone and the frozen
        // flag just set.
        JSONArray byMe = list(call(l -> LorvitoApi.request().getAuthKeysByMe(7001, l)));
        assertEquals("13800000030", byMe.getJSONObject(byMe.length() - 1).getString("phone"));
        assertTrue(byMe.getJSONObject(byMe.length() - 1).getBoolean("is_freeze"));
    }

    @Test
    public void profileChangeShowsAndGuideMessageIsSent() throws Exception {
        signIn("13800000040");
        Map<String, Object> profile = new HashMap<>();
        profile.put("name", "Zhou Min");
        object(call(l -> LorvitoApi.request().updateProInfo(profile, l)));
        // The name saved through updateProInfo must come back from getUserProfile.
        assertEquals("Zhou Min", object(call(l -> LorvitoApi.request().getUserProfile(l))).getString("name"));
        assertTrue(callBoolean(l -> LorvitoApi.request().requestSendGuideMsg(l)));
    }

    @Test
    public void callFeatures() throws Exception {
        signIn("13800000001");
        assertNotNull(object(call(l -> LorvitoApi.request().getCallingPhoto("13800000001", "1011", "img-1", l))).getString("image_url"));
        object(call(l -> LorvitoApi.request().uploadBusyState("bao-1", l)));
        Map<String, Object> unlock = new HashMap<>();
        unlock.put("eqt_id", 9001);
        unlock.put("unit_id", 1011);
        unlock.put("command", 1);
        assertEquals(9001, object(call(l -> LorvitoApi.request().remoteUnLock(unlock, l))).getInt("eqt_id"));
        // The same map is reused, so only eqt_id differs. With 1 instead of 9001, remoteUnLock
        // answers code "2001" instead of "200".
        unlock.put("eqt_id", 1);
        assertEquals("2001", JsonUtil.getCode(call(l -> LorvitoApi.request().remoteUnLock(unlock, l))));
    }

    @Test
    public void numbersRecordsAndServiceTels() throws Exception {
        signIn("13800000001");
        assertTrue(object(call(l -> LorvitoApi.request().getQrCodeNum(7001, l))).has("qrcode_num"));
        assertTrue(object(call(l -> LorvitoApi.request().getRandomOpenDoorNum(7001, l))).has("qrcode_num"));
        assertEquals(3, list(call(l -> LorvitoApi.request().getOpenDoorRecords("7001", false, 1, 0, l))).length());
        // Passing true and 2 instead of false and 0 narrows the three records of key 7001 to the
        // single one with record_id 3.
        JSONArray newer = list(call(l -> LorvitoApi.request().getOpenDoorRecords("7001", true, 1, 2, l)));
        assertEquals(1, newer.length());
        assertEquals(3, newer.getJSONObject(0).getInt("record_id"));
        assertEquals(2, list(call(l -> LorvitoApi.request().getZoneServiceNumbers("11", l))).length());
    }

    @Test
    public void aWrongTokenIsAnsweredWithTheExpiredCode() throws Exception {
        signIn("13800000001");
        // Overwriting the static token makes later requests carry a value the backend rejects with
        // code "1003". roomIsOwner then reports false instead of an error.
        LorvitoApplication.mToken = "stale";
        assertEquals("1003", JsonUtil.getCode(call(l -> LorvitoApi.request().getProvinceList(l))));
        assertFalse(callBoolean(l -> LorvitoApi.request().roomIsOwner(11, 1011, 5001, l)));
    }
}
