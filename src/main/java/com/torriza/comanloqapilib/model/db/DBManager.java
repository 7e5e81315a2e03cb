/*
 * Keeps the app's local LitePal store of virtual keys, the NFC record and login results in step
 * with JSON messages from the server. A full key package goes through getVirtualKeyList, which
 * wipes the key table and then stores each kept key through saveVkeyList; saveVkeyList first
 * removes any row with the same key_id. modifyKeys and updateVkeyList handle single-key change
 * messages: they delete or freeze rows and report the affected zone. The readers look keys up by
 * key_id or room_id, and several of them act only on the first matching row. The state is shared
 * only through the LitePal tables, so callers need nothing beyond getInstance().
 */
package com.torriza.comanloqapilib.model.db;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.AuthCheckBean;
import com.torriza.comanloqapilib.model.CheckZoneBean;
import com.torriza.comanloqapilib.model.KeyModifyBean;
import com.torriza.comanloqapilib.model.OpinionZoneBean;
import com.torriza.comanloqapilib.model.OriginVkeyBean;
import com.torriza.comanloqapilib.model.VKeysPkgBean;
import com.torriza.comanloqapilib.utils.SpUtil;
import com.torriza.comanloqapilib.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * DB管理器
 *
 */
public class DBManager {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance; the class has no other fields, so all state lives in the database.
     */
    private static DBManager instance = new DBManager();

    private DBManager() {
    }

    public static DBManager getInstance() {
        return instance;
    }

    /*
    * 是否已经有过钥匙了
    * */
    public boolean isHasKey(int room_id) {
        // Only the first row for the room is checked: the room counts as having a key when that
        // row's key_status is 1 or 2, and any other status or no row at all gives false.
        List<VirtualKeyTable> keys = DataSupport.where("room_id = ?", String.valueOf(room_id)).find(VirtualKeyTable.class);
        if (keys.size() > 0 && (keys.get(0).getKey_status() == 2 || keys.get(0).getKey_status() == 1)) {
            LorvitoLog.i("是否已经有钥匙===" + keys.size());
            return true;
        }
        return false;
    }

    public int getCardState(int keyId) {
        // Returns the key_status of the first row with this key_id, or -1 when no row matches, so
        // callers can tell a missing key from a stored status only while -1 is never stored.
        List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(keyId)).find(VirtualKeyTable.class);
        if (keys.size() > 0) {
            return keys.get(0).getKey_status();
        }
        return -1;
    }

    public NfcDataTable getCurrentNfcData() {
        // Returns the last element of the full table list, or null when the table is empty;
        // nfcEnable clears the table before each insert, so normally at most one row exists.
        List<NfcDataTable> datas = DataSupport.findAll(NfcDataTable.class);
        if (datas != null && datas.size() > 0) {
            return datas.get(datas.size() - 1);
        }
        return null;
    }

    public VirtualKeyTable getVKeyByKeyId(int key_id) {
        // Gives the first row with this key_id, or null; saveVkeyList deletes older rows with the
        // same key_id before saving, so one row per key is expected.
        List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(key_id)).find(VirtualKeyTable.class);
        LorvitoLog.i("查询到keyid===" + key_id + "的钥匙有" + keys.size() + "把.");
        if (keys.size() > 0) {
            return keys.get(0);
        }

        return null;
    }

    public List<VirtualKeyTable> getAllVkeys() {

        // Returns every stored key row, frozen ones included; the list may be empty.
        List<VirtualKeyTable> keys = DataSupport.findAll(VirtualKeyTable.class);
        LorvitoLog.i("查询到您所有的虚拟钥匙有" + keys.size() + "把.");

        return keys;
    }

    public void deleteAllVkeys() {
        DataSupport.deleteAll(VirtualKeyTable.class);
    }

    public void deleteAllNfcData() {
        DataSupport.deleteAll(NfcDataTable.class);
    }

    public List<VirtualKeyTable> getVKeyListByKeyId(int key_id) {
        // Unlike getAllVkeys, this returns null rather than an empty list when nothing matches, so
        // callers such as modifyKeys check for null first.
        List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(key_id)).find(VirtualKeyTable.class);
        LorvitoLog.i("查询到keyid===" + key_id + "的钥匙List有" + keys.size() + "把.");
        if (keys.size() > 0) {
            return keys;
        }
        return null;
    }

    public VirtualKeyTable getVKeyByRoomId(int roomId) {
        // Gives the first row for the room, or null; several keys can share a room_id, and which
        // one is first depends on the order the query returns them in.
        List<VirtualKeyTable> keys = DataSupport.where("room_id = ?", String.valueOf(roomId)).find(VirtualKeyTable.class);
        LorvitoLog.i("查询到roomid===" + roomId + "有" + keys.size() + "把.");
        if (keys.size() > 0) {
            return keys.get(0);
        }

        return null;
    }

    //删除key_id
    public void deleteKeyByKeyId(int key_id) {
        // Deletes every row with this key_id one at a time and logs each index; nothing happens
        // when no row matches.
        List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(key_id)).find(VirtualKeyTable.class);
        for (int index = 0; index < keys.size(); index++) {
            VirtualKeyTable virtualKeyTable = keys.get(index);
            virtualKeyTable.delete();
            LorvitoLog.i("删除key_id===" + key_id + ",Index===" + index);
        }
    }

    //根据key_id获取zone_id
    public String getZoneIdByKeyId(int key_id) {
        List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(key_id)).find(VirtualKeyTable.class);
        String zoneId = null;
        // When several rows match, the loop keeps the zone of the last one; with no match the
        // result stays null, and updateVkeyList passes that null on.
        for (int index = 0; index < keys.size(); index++) {
            VirtualKeyTable virtualKeyTable = keys.get(index);
            zoneId = String.valueOf(virtualKeyTable.getZone_id());
        }
        return zoneId;
    }

    /*
   * 判断钥匙是否过期了,true过期了，false没有过期
   * */
    public boolean isInvalidKey(int keyId) {
        List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(keyId)).find(VirtualKeyTable.class);
        VirtualKeyTable table = null;
        // The loop always takes keys.get(0), so table ends up as the first matching row, or null
        // when none exist.
        for (int index = 0; index < keys.size(); index++) {
            table = keys.get(0);
        }

        // A key with no stored row is reported as not expired (false); otherwise TimeUtil decides
        // from the stored start and end dates.
        if (table != null) {
            return TimeUtil.checkIsInvalidDate(table.getAuth_start_date(), table.getAuth_end_date());
        } else {
            return false;
        }
    }

    public List<OpinionZoneBean> getAllZones() {
        // Collects the distinct zones of non-frozen keys in first-seen order, naming each zone
        // after the first key that brought it in; e.g. keys in zones 5, 7 (frozen), 9 and 5 give
        // [5, 9].
        List<OpinionZoneBean> zoneBeans = new ArrayList<>();
        List<VirtualKeyTable> keys = DataSupport.findAll(VirtualKeyTable.class);
        for (int i = 0; i < keys.size(); i++) {
            boolean isFreeze = keys.get(i).is_freeze();
            if (!isFreeze) {
                int zoneId = keys.get(i).getZone_id();
                String zoneName = keys.get(i).getZone_name();
                if (!isExistZoneId(zoneBeans, zoneId)) {
                    zoneBeans.add(new OpinionZoneBean(zoneId, zoneName));
                }
            }

        }
        return zoneBeans;
    }

    private boolean isExistZoneId(List<OpinionZoneBean> zoneBeans, int zoneId) {
        // Scans the list built so far one entry at a time, so getAllZones makes roughly keys ×
        // zones comparisons; an empty list gives false.
        if (zoneBeans.size() > 0) {
            for (int i = 0; i < zoneBeans.size(); i++) {
                int currentZoneId = zoneBeans.get(i).getZone_id();
                if (currentZoneId == zoneId) {
                    return true;
                }
            }
        }
        return false;
    }

    //保存钥匙

    public void saveVkeyList(VKeysPkgBean.ObjectBean bean) {
        // Assumes key_info, room_info and admin_info are all present; if any of them is null, the
        // getters below throw NullPointerException.
        VKeysPkgBean.ObjectBean.KeyInfoBean key_info = bean.getKey_info();
        VKeysPkgBean.ObjectBean.RoomInfoBean room_info = bean.getRoom_info();
        VKeysPkgBean.ObjectBean.AdminInfoBean admin_info = bean.getAdmin_info();

        int keyId = key_info.getKey_id();

        int expireType = key_info.getExpire_type();
        String auth_start_date = key_info.getAuth_start_date();
        String auth_end_date = key_info.getAuth_end_date();

        int authCount = key_info.getAuth_count();
        String deviceKeySr = key_info.getDevice_key_sr();
        String firstKey = key_info.getFirst_key();
        int keyStatus = key_info.getKey_status();
        boolean isFreeze = key_info.isIs_freeze();

        int relation_type = room_info.getRelation();
        String headImg = room_info.getImage();
        String zoneName = room_info.getZone_name();
        String provinceName = room_info.getProvince_name();
        String cityName = room_info.getCity_name();
        String buildName = room_info.getBuilding_name();
        String unitName = room_info.getUnit_name();
        int cityId = room_info.getCity_id();
        int room_id = room_info.getRoom_id();
        String room_name = room_info.getRoom_name();
        int unit_id = room_info.getUnit_id();
        int building_id = room_info.getBuilding_id();
        int province_id = room_info.getProvince_id();
        String adminName = admin_info.getRoom_admin_name();
        int zoneId = room_info.getZone_id();
        String zone_key_color = room_info.getZone_key_color();
        String user_phone = key_info.getUser_phone();

        List<String> mBtDeviceMac = key_info.getBt_device_mac();
        List<VKeysPkgBean.ObjectBean.KeyInfoBean.BtDeviceBean> btDevice = key_info.getBt_device();

        // Deleting rows with the same key_id first keeps one row per key, so a key that is sent
        // again replaces the old row instead of adding a duplicate.
        deleteKeyByKeyId(keyId);

        VirtualKeyTable mVirtualKeyTable = new VirtualKeyTable();

        mVirtualKeyTable.setKey_id(keyId);
        mVirtualKeyTable.setBt_device_mac(mBtDeviceMac);
        mVirtualKeyTable.setUser_phone(user_phone);
        mVirtualKeyTable.setExpire_type(expireType);
        mVirtualKeyTable.setAuth_start_date(auth_start_date);
        mVirtualKeyTable.setAuth_end_date(auth_end_date);
        mVirtualKeyTable.setAuth_count(authCount);
        mVirtualKeyTable.setDevice_key_sr(deviceKeySr);
        mVirtualKeyTable.setFirst_key(firstKey);
        mVirtualKeyTable.setKey_status(keyStatus);
        mVirtualKeyTable.setIs_freeze(isFreeze);
        mVirtualKeyTable.setRelation(relation_type);
        mVirtualKeyTable.setRoom_admin_name(adminName);
        mVirtualKeyTable.setProvince_id(province_id);
        mVirtualKeyTable.setCity_id(cityId);
        mVirtualKeyTable.setBuilding_id(building_id);
        mVirtualKeyTable.setRoom_id(room_id);
        mVirtualKeyTable.setRoom_name(room_name);
        mVirtualKeyTable.setZone_id(zoneId);

        mVirtualKeyTable.setUnit_id(unit_id);
        mVirtualKeyTable.setZone_key_color(zone_key_color);
        mVirtualKeyTable.setBuilding_name(buildName);
        mVirtualKeyTable.setUnit_name(unitName);
        mVirtualKeyTable.setZone_name(zoneName);
        mVirtualKeyTable.setImage_url(headImg);
        mVirtualKeyTable.setProvince_name(provinceName);
        mVirtualKeyTable.setCity_name(cityName);
        //btDevice list
        if (btDevice != null && btDevice.size() > 0) {
            for (int i = 0; i < btDevice.size(); i++) {
                VKeysPkgBean.ObjectBean.KeyInfoBean.BtDeviceBean device = btDevice.get(i);
                BtDeviceBean mDeviceBean = new BtDeviceBean();
                mDeviceBean.setMac_attr(device.getMac_attr());
                mDeviceBean.setDeviceid(device.getDeviceid());
                mDeviceBean.setUnit_id(device.getUnit_id());
                boolean isMacSave = mDeviceBean.save();
                LorvitoLog.i("保存mac_attr" + (isMacSave ? "成功" : "失败"));
            }
        }

        // The result of save() is only logged; the method returns normally even when the key row
        // was not stored.
        boolean isSave = mVirtualKeyTable.save();

        LorvitoLog.i("保存" + (isSave ? "成功~" : "失败!"));
    }

    public CheckZoneBean modifyKeys(String modifyMessage) {
        Gson gson = new Gson();
        // A malformed message throws JsonSyntaxException from here, because this method does not
        // catch it.
        KeyModifyBean keyModifyBean = gson.fromJson(modifyMessage, KeyModifyBean.class);

        if (keyModifyBean != null) {

            // Assumes getObject() is non-null once the outer bean has parsed.
            int keyId = keyModifyBean.getObject().getKey_id();

            LorvitoLog.i("modifyKeys keyid===" + keyId);
            boolean isDelete = keyModifyBean.getObject().getIs_deleted();

            // Delete branch: removes every row with this key_id and returns the zone of the last
            // row removed with false, or a null zone id when no row existed.
            if (isDelete) {
                List<VirtualKeyTable> keys = DataSupport.where("key_id = ?", String.valueOf(keyModifyBean.getObject().getKey_id())).find(VirtualKeyTable.class);
                String zoneId = null;
                for (int i = 0; i < keys.size(); i++) {
                    zoneId = String.valueOf(keys.get(i).getZone_id());
                    VirtualKeyTable mKey = keys.get(i);
                    if (mKey != null) {
                        mKey.delete();
                    }
                }
                return new CheckZoneBean(zoneId, false);
            } else {
                // Freeze branch: writes the new freeze flag to every matching row and returns the
                // last row's zone with the opposite of the flag, e.g. is_freeze true gives
                // (zoneId, false); with no rows the result stays null.
                CheckZoneBean checkZoneBean = null;
                List<VirtualKeyTable> keyList = DBManager.getInstance().getVKeyListByKeyId(keyId);
                if (keyList != null && keyList.size() > 0) {
                    for (int i = 0; i < keyList.size(); i++) {
                        boolean isFreeze = keyModifyBean.getObject().getIs_freeze();
                        String zoneId = String.valueOf(keyList.get(i).getZone_id());
                        VirtualKeyTable key = keyList.get(i);
                        key.setIs_freeze(isFreeze);

                        key.save();
                        checkZoneBean = new CheckZoneBean(zoneId, !isFreeze);
                    }
                }
                return checkZoneBean;
            }

        }

        // Reached only when Gson parsed nothing at all.
        return null;
    }

    public String updateVkeyList(String updateKeyMessage) {
        Gson gson = new Gson();
        OriginVkeyBean mOriginVkeyBean = gson.fromJson(updateKeyMessage, OriginVkeyBean.class);

        // Reads only the key id from the message and changes no rows; the result is the stored
        // zone id for that key, null when the key is unknown, or an empty string when the message
        // has no object.
        OriginVkeyBean.ObjectBean objectBean = mOriginVkeyBean.getObject();
        if (objectBean != null) {
            int keyId = objectBean.getKey_id();
            return DBManager.getInstance().getZoneIdByKeyId(keyId);
        }

        return "";
    }

    public List<VKeysPkgBean.ObjectBean> getVirtualKeyList(String keyPackageMessage) {
        // The same list object is returned on every path, so a parse failure yields an empty list
        // and leaves the database untouched.
        List<VKeysPkgBean.ObjectBean> mObjectBeans = new ArrayList<>();

        Gson gson = new Gson();
        VKeysPkgBean keysPackage = null;
        try {
            keysPackage = gson.fromJson(keyPackageMessage, VKeysPkgBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (keysPackage != null) {
            //解析成功后先清空DB
            DataSupport.deleteAll(VirtualKeyTable.class);
            // The package is a list of groups; the groups are flattened in order and entries whose
            // key_info is marked deleted are dropped, e.g. [[A, B(deleted)], [C]] gives [A, C].
            List<List<VKeysPkgBean.ObjectBean>> objectBeans = keysPackage.getObject();
            if (objectBeans != null && objectBeans.size() > 0) {

                for (int i = 0; i < objectBeans.size(); i++) {
                    List<VKeysPkgBean.ObjectBean> mergeKeys = new ArrayList<>();
                    List<VKeysPkgBean.ObjectBean> beans = objectBeans.get(i);
                    for (int j = 0; j < beans.size(); j++) {

                        if (!beans.get(j).getKey_info().isIs_deleted()) {
                            mergeKeys.add(beans.get(j));
                        }
                    }
                    mObjectBeans.addAll(mergeKeys);

                }
            }

            // Each kept entry is written through saveVkeyList; since the table was just cleared,
            // it then holds only the kept keys, one row per key_id.
            if (mObjectBeans.size() > 0) {
                for (int i = 0; i < mObjectBeans.size(); i++) {
                    DBManager.getInstance().saveVkeyList(mObjectBeans.get(i));
                }
            }

            return mObjectBeans;
        }
        return mObjectBeans;
    }


    //处理订阅列表的钥匙
    public List<VKeysPkgBean.ObjectBean> getSubscribeList(String subScribeKeyMessage) {
        // Parses and filters the same way as getVirtualKeyList but deletes and saves nothing, so
        // the local key table stays as it is.
        List<VKeysPkgBean.ObjectBean> mObjectBeans = new ArrayList<>();

        Gson gson = new Gson();
        VKeysPkgBean keysPackage = null;
        try {
            keysPackage = gson.fromJson(subScribeKeyMessage, VKeysPkgBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (keysPackage != null) {
            List<List<VKeysPkgBean.ObjectBean>> objectBeans = keysPackage.getObject();

            if (objectBeans != null && objectBeans.size() > 0) {
                for (int i = 0; i < objectBeans.size(); i++) {
                    List<VKeysPkgBean.ObjectBean> mergeKeys = new ArrayList<>();
                    List<VKeysPkgBean.ObjectBean> beans = objectBeans.get(i);

                    for (int j = 0; j < beans.size(); j++) {

                        if (!beans.get(j).getKey_info().isIs_deleted()) {
                            mergeKeys.add(beans.get(j));
                        }
                    }
                    mObjectBeans.addAll(mergeKeys);
                }
            }
            return mObjectBeans;
        }
        return mObjectBeans;
    }

    //Enable NFC

    /*
    *每次生成记录之前先删除
    * */
    public void nfcEnable(int keyId, String firstKey, String deviceKeySr) {
        DataSupport.deleteAll(NfcDataTable.class);

        // The parameter order here (keyId, firstKey, deviceKeySr) is the reverse of the
        // NfcDataTable constructor's (keyId, deviceKeySr, firstKey); using the setters keeps the
        // two strings from being swapped.
        NfcDataTable mNfcDataTable = new NfcDataTable();
        mNfcDataTable.setKeyId(keyId);
        mNfcDataTable.setmFirstKey(firstKey);
        mNfcDataTable.setmDeviceKeySr(deviceKeySr);

        mNfcDataTable.save();
    }

    /*
    * 获取授权登录信息
    * */
    public AuthCheckTable getLastAuthCheck() {
        // Loads the last AuthCheckTable row lazily, since the eager flag is false and associated
        // models are not loaded; saveAuthCheck appends a row on each call, so this is the most
        // recent one.
        return DataSupport.findLast(AuthCheckTable.class, false);
    }

    /*
        * 处理登录信息成功的Json 存到缓存
        * */
    public void saveAuthCheck(String authCheckBackMessage) {
        // Removes the quotes around arrays that arrive as strings, e.g. "[1,2]" becomes [1,2], so
        // Gson can read them as JSON arrays; the cleaned text, not the raw message, is both cached
        // and parsed.
        String cleanedJson = authCheckBackMessage.replace("\"[", "[").replace("]\"", "]");
        /*保存登录信息*/
        SpUtil.getInstance(LorvitoApplication.getContext()).save("loginJson", cleanedJson);
        Gson gson = new Gson();
        // The JSON is cached before parsing, so it stays in SpUtil even if parsing here throws.
        AuthCheckBean mAuthCheckBean = gson.fromJson(cleanedJson, AuthCheckBean.class);
        AuthCheckBean.ObjectBean objectBean = mAuthCheckBean.getObject();
        if (objectBean != null) {
            int mUid = objectBean.getUid();
            String mToken = objectBean.getToken();
            String mPassword = objectBean.getPassword();
            String mqttServer = objectBean.getMqtt_server();
            String socket_cluster = objectBean.getSocket_cluster();

            AuthCheckTable mAuthCheckTable = new AuthCheckTable();
            mAuthCheckTable.setUid(mUid);
            mAuthCheckTable.setToken(mToken);
            mAuthCheckTable.setPassword(mPassword);
            mAuthCheckTable.setMqttServer(mqttServer);
            mAuthCheckTable.setSocketCluster(socket_cluster);

            mAuthCheckTable.save();
            // Each call appends a new row, and the uid and token are also copied into static
            // fields on LorvitoApplication for code that reads them there.
            LorvitoApplication.mUid = mUid;
            LorvitoApplication.mToken = mToken;
        }

    }
}
