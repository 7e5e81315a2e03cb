/*
 * Loads a fixed key package into DBManager before each test and checks how its queries read it. It
 * covers validity from start and end dates, card state and ownership by status, deleted and frozen
 * keys, and repeated key ids. It also checks the results of the freeze, delete and update messages
 * and the NFC row. The package's object is an array of groups. Keys 1 to 4 sit in zone 10, 5 to 7
 * in zone 20, 8 in zone 30, and key 9 appears in both zone 30 and zone 40.
 */
package com.torriza.comanloqapilib.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torriza.comanloqapilib.LorvitoPlatform;
import com.torriza.comanloqapilib.model.CheckZoneBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key store's rules: expiry, card states, deleted and frozen keys, NFC row, key messages. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private final DBManager db = DBManager.getInstance();

    /**
     * Each entry gets first_key "F" plus its id, one MAC and an empty bt_device list.
     */
    static String key(int keyId, int zoneId, int roomId, int status, boolean freeze, boolean deleted, String start, String end) {
        return "{\"key_info\":{\"key_id\":" + keyId + ",\"key_status\":" + status + ",\"is_freeze\":" + freeze
                + ",\"is_deleted\":" + deleted + ",\"auth_start_date\":\"" + start + "\",\"auth_end_date\":\"" + end
                + "\",\"first_key\":\"F" + keyId + "\",\"bt_device_mac\":[\"AA:00\"],\"bt_device\":[]},"
                + "\"room_info\":{\"zone_id\":" + zoneId + ",\"zone_name\":\"Z" + zoneId + "\",\"room_id\":" + roomId + "},"
                + "\"admin_info\":{\"room_admin_name\":\"A\"}}";
    }

    static String valid(int keyId, int zoneId, int roomId, int status, boolean freeze) {
        return key(keyId, zoneId, roomId, status, freeze, false, "2020-01-01 00:00:00", "2099-01-01 00:00:00");
    }

    @Before
    public void store() {
        LorvitoPlatform.getInstance().init(RuntimeEnvironment.getApplication(), "id", "key");
        // Key 1 valid; 2 already ended; 3 not yet started; 4 with empty dates; 5 and 6 in status 1
        // and 3; 7 deleted; 8 frozen; 9 listed twice.
        db.getVirtualKeyList("{\"code\":\"200\",\"object\":[[" + valid(1, 10, 100, 2, false) + ","
                + key(2, 10, 101, 2, false, false, "2020-01-01 00:00:00", "2021-01-01 00:00:00") + ","
                + key(3, 10, 102, 2, false, false, "2098-01-01 00:00:00", "2099-01-01 00:00:00") + ","
                + key(4, 10, 103, 2, false, false, "", "") + "],["
                + valid(5, 20, 200, 1, false) + "," + valid(6, 20, 201, 3, false) + ","
                + key(7, 20, 202, 2, false, true, "", "") + "],["
                + valid(8, 30, 300, 2, true) + "," + valid(9, 30, 301, 2, false) + "," + valid(9, 40, 400, 2, false) + "]]}");
    }

    @Test
    public void expiryFollowsTheKeysDates() {
        // Ended, not-yet-started and empty-dated keys are all invalid, while the absent key 99 is
        // reported not invalid.
        assertFalse(db.isInvalidKey(1));
        assertTrue(db.isInvalidKey(2));
        assertTrue(db.isInvalidKey(3));
        assertTrue(db.isInvalidKey(4));
        assertFalse(db.isInvalidKey(99));
    }

    @Test
    public void cardStatesAndHasKey() {
        // A status-1 key gives card state 1 and counts for its room; status 3 and a deleted key do
        // not, and the deleted key gives -1 and no list.
        assertEquals(1, db.getCardState(5));
        assertTrue(db.isHasKey(200));
        assertFalse(db.isHasKey(201));
        assertFalse(db.isHasKey(202));
        assertEquals(-1, db.getCardState(7));
        assertNull(db.getVKeyListByKeyId(7));
    }

    @Test
    public void aRepeatedKeyIdKeepsItsLastEntryAndFrozenZonesAreLeftOut() {
        // Key 9's later zone-40 entry replaces the zone-30 one, so lookups see one entry in zone
        // 40.
        assertEquals("40", db.getZoneIdByKeyId(9));
        assertEquals(1, db.getVKeyListByKeyId(9).size());
        // Zone 30 now holds only frozen key 8, so of zones 10, 20, 30 and 40 just three remain.
        assertEquals(3, db.getAllZones().size());
        // Ten entries, less the replaced key 9 and the deleted key 7, leave eight.
        assertEquals(8, db.getAllVkeys().size());
        // Truncated JSON yields an empty list and leaves the stored keys as they were.
        assertTrue(db.getVirtualKeyList("{\"code\":\"200\",\"object\":[[{").isEmpty());
        assertEquals(8, db.getAllVkeys().size());
    }

    @Test
    public void freezeAndDeleteMessages() {
        // A freeze message returns the key's zone with subscribe false and marks the stored key
        // frozen; unfreezing returns subscribe true.
        CheckZoneBean frozen = db.modifyKeys("{\"object\":{\"key_id\":1,\"is_freeze\":true,\"is_deleted\":false}}");
        assertEquals("10", frozen.getZoneId());
        assertFalse(frozen.isSubscribe());
        assertTrue(db.getVKeyByKeyId(1).is_freeze());
        assertTrue(db.modifyKeys("{\"object\":{\"key_id\":1,\"is_freeze\":false,\"is_deleted\":false}}").isSubscribe());
        // A delete returns the key's zone and drops the key, so its card state becomes -1.
        CheckZoneBean deleted = db.modifyKeys("{\"object\":{\"key_id\":5,\"is_deleted\":true}}");
        assertEquals("20", deleted.getZoneId());
        assertEquals(-1, db.getCardState(5));
        // For the unknown key 77, a freeze message yields null, while a delete still returns a
        // bean whose zone is null.
        assertNull(db.modifyKeys("{\"object\":{\"key_id\":77,\"is_freeze\":true}}"));
        assertNull(db.modifyKeys("{\"object\":{\"key_id\":77,\"is_deleted\":true}}").getZoneId());
    }

    @Test
    public void updateMessageNamesTheKeysZone() {
        // Gives the zone id of the named key as a string, null for an unknown key, and "" when the
        // message has no object.
        assertEquals("20", db.updateVkeyList("{\"object\":{\"key_id\":6}}"));
        assertNull(db.updateVkeyList("{\"object\":{\"key_id\":77}}"));
        assertEquals("", db.updateVkeyList("{\"code\":\"200\"}"));
    }

    @Test
    public void nfcKeepsOnlyTheLatestRow() {
        // There is no NFC row until nfcEnable runs, and a second call replaces the first row's key
        // id and device key.
        assertNull(db.getCurrentNfcData());
        db.nfcEnable(1, "F1", "S1");
        db.nfcEnable(9, "F9", "S9");
        assertEquals(9, db.getCurrentNfcData().getKeyId());
        assertEquals("S9", db.getCurrentNfcData().getmDeviceKeySr());
    }
}
