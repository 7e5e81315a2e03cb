/*
 * Turns each call of a remote HTTP API into one method that builds a URL and hands it to
 * OkhttpFactory. Results never come back as return values; they reach the caller only through the
 * listener passed in. initUserAccount sends only phone and access credentials. Every other public
 * method needs uid and token already set on LorvitoApplication and puts them in the query string.
 * GET methods put all their arguments in the query, while most POST methods send a map as the
 * body. Each URL is logged, and hideToken masks the token in those logs first.
 */
package com.torriza.comanloqapilib.api;

import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.http.OkhttpFactory;
import com.torriza.comanloqapilib.interfaces.LorvitoApiBooleanListener;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method builds its URL when called. uid and token come from LorvitoApplication, so its
 * getters throw LorvitoException before any request is sent if setup has not run.
 */
public class RequestMethod {
    /**
     * 初始化用户账号
     * @param phone 手机号
     * @param listener 回调监听接口LorvitoApiListener
     */
    public void initUserAccount(String phone, LorvitoApiListener listener) {
        // The only request that does not need uid and token. It authenticates with the accessId
        // and accessKey set on LorvitoApplication instead.
        HashMap<String, Object> params = new HashMap<>();
        // phone is put as given, with no check for null or empty, so validation is left to the
        // server.
        params.put("phone", phone);
        params.put("accessId", LorvitoApplication.getAccessId());
        params.put("accessKey", LorvitoApplication.getAccessKey());
        // device_type and devicetoken are fixed values sent on every call, not taken from the
        // caller.
        params.put("device_type", 0);
        params.put("devicetoken", "");

        // The base address with its explicit port 443 is repeated as a literal in every method, so
        // moving to another host means editing each one.
        String LorvitoSdkAuthCheck_url = "https://api.doorkey.example:443" + "/alkSDKApi/authcheck";
        // No hideToken is needed here because the credentials travel in params, not in the query
        // string.
        LorvitoLog.i("LorvitoSdkAuthCheck_url===" + LorvitoSdkAuthCheck_url);
        OkhttpFactory.auth(LorvitoSdkAuthCheck_url,params,listener);
    }

    /**
     * 获取全省列表
     * @param listener
     */
    public void getProvinceList(LorvitoApiListener listener) {
        // getUid is called before getToken, so when neither is set the uid exception is the one
        // thrown. With uid 5 and token abc the URL ends "/api/provinceslist?uid=5&token=abc".
        String select_province_url = "https://api.doorkey.example:443" + "/api/provinceslist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        // The log holds only the masked form, for example "...?uid=5&token=***", never the real
        // token.
        LorvitoLog.i("SelectProvince_url===" + hideToken(select_province_url));
        OkhttpFactory.get(select_province_url,listener);
    }

    /**
     * 获取全城列表
     * @param province_id
     * @param listener
     */
    public void getCityList(int province_id, LorvitoApiListener listener) {
        // province_id is an int, so appending it needs no encoding; it follows the credentials in
        // the query.
        String select_city_url = "https://api.doorkey.example:443" + "/api/citeslist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&province_id=" + province_id;
        LorvitoLog.i("SelectCity_url===" + hideToken(select_city_url));
        OkhttpFactory.get(select_city_url,listener);
    }

    /**
     * 获取全区列表
     * @param province_id
     * @param cityId
     * @param listener
     */
    public void getZoneList(int province_id, int cityId, LorvitoApiListener listener) {
        // A zone lookup needs both the province and the city id.
        String select_zone_url = "https://api.doorkey.example:443" + "/api/zonelist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&province_id=" + province_id + "&city_id=" + cityId;
        LorvitoLog.i("SelectZone_url===" + hideToken(select_zone_url));
        OkhttpFactory.get(select_zone_url,listener);
    }

    /**
     * 获取全区下的楼幢列表
     * @param zoneID
     * @param listener
     */
    public void getBuildingList(int zoneID, LorvitoApiListener listener) {
        // Buildings are looked up by zone id alone, with no province or city.
        String select_building_url = "https://api.doorkey.example:443" + "/api/buildinglist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&zone_id=" + zoneID;
        LorvitoLog.i("SelectBuilding_url===" + hideToken(select_building_url));
        OkhttpFactory.get(select_building_url,listener);
    }

    /**
     * 获取楼幢的还单元信息列表
     * @param zoneID
     * @param buildID
     * @param listener
     */
    public void getUnitList(int zoneID, int buildID, LorvitoApiListener listener) {
        // Units need both the zone and the building id.
        String select_unit_url = "https://api.doorkey.example:443" + "/api/unitlist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&zone_id=" + zoneID + "&building_id=" + buildID;
        LorvitoLog.i("SelectUnit_url===" + hideToken(select_unit_url));
        OkhttpFactory.get(select_unit_url,listener);
    }

    /**
     * 获取楼幢下的房间号信息列表
     * @param zoneID
     * @param unitID
     * @param listener
     */
    public void getRoomList(int zoneID, int unitID, LorvitoApiListener listener) {
        // Rooms are looked up by zone and unit; the building id is not sent.
        String select_room_url = "https://api.doorkey.example:443" + "/api/roomlist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&zone_id=" + zoneID + "&unit_id=" + unitID;
        LorvitoLog.i("SelectRoom_url===" + hideToken(select_room_url));
        OkhttpFactory.get(select_room_url,listener);
    }

    /**
     * 查询用证是否是本人
     * @param zoneID
     * @param unitID
     * @param roomID
     * @param listener
     */
    public void roomIsOwner(int zoneID, int unitID, int roomID, LorvitoApiBooleanListener listener) {
        // Queries the same room list endpoint as getRoomList. getIsOwner receives roomID and
        // reports a boolean result through the listener.
        String select_room_url = "https://api.doorkey.example:443" + "/api/roomlist?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&zone_id=" + zoneID + "&unit_id=" + unitID;
        LorvitoLog.i("SelectRoom_url===" + hideToken(select_room_url));
        OkhttpFactory.getIsOwner(select_room_url,roomID, listener);
    }

    /**
     * (post)向用户发送一条入门引导消息
     * @param listener
     */
    public void requestSendGuideMsg(LorvitoApiBooleanListener listener) {
        // The endpoint takes only the credentials, with no other parameters.
        String sendGuideMsg_url = "https://api.doorkey.example:443" + "/api/sendguidemsg?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("SendGuideMsg_url===" + hideToken(sendGuideMsg_url));
        // postBoolean is given a null body and reports through the boolean listener rather than
        // LorvitoApiListener.
        OkhttpFactory.postBoolean(sendGuideMsg_url,null, listener);
    }

    /**
     * (post)向用户发送一条需求请求消息，通知平台管理员需要为用户分配钥匙
     * @param content
     * @param listener
     */
    public void sendApplyVkeyRequest(Map content, LorvitoApiListener listener) {
        // The body is whatever map the caller built; this method adds no keys of its own.
        String vkeyrequest_url = "https://api.doorkey.example:443" + "/api/vkeyrequest?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("ApplyVkey_url===" + hideToken(vkeyrequest_url));
        OkhttpFactory.post(vkeyrequest_url,content, listener);
    }

    /**
     * 根据门口机相机返回的图像唯一id来获取图像URL
     * @param phone
     * @param unitID
     * @param imageID
     * @param listener
     */
    public void getCallingPhoto(String phone, String unitID, String imageID, LorvitoApiListener listener) {
        // Any empty argument ends the call without a request or a listener callback. A null
        // argument passes this check and is concatenated as the text "null".
        if ("".equals(phone) || "".equals(unitID) || "".equals(imageID)) return;
        // The three string values are appended as they are, with no encoding, after the
        // credentials.
        String getcallimg_url = "https://api.doorkey.example:443" + "/api/getcallimg?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&phone=" + phone + "&unit_id=" + unitID + "&image_id=" + imageID;
        LorvitoLog.i("GetCallingPhoto_url===" + hideToken(getcallimg_url));
        OkhttpFactory.get(getcallimg_url,listener);
    }

    /**
     * (post)更新用户信息
     * @param content
     * @param listener
     */
    public void updateProInfo(Map content, LorvitoApiListener listener) {
        String changeprofile_url = "https://api.doorkey.example:443" + "/api/changeprofile?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("ChangeProfile_url===" + hideToken(changeprofile_url));
        OkhttpFactory.post(changeprofile_url,content, listener);
    }

    /**
     * 查询用户可用虚拟钥匙
     * @param listener
     */
    public void getVirtualKeysPackage(LorvitoApiListener listener) {
        String mobilekeypack_url = "https://api.doorkey.example:443" + "/api/vkeypack?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("KeyPackage_url===" + hideToken(mobilekeypack_url));
        OkhttpFactory.get(mobilekeypack_url,listener);
    }

    /**
     * (post)上传用户忙状态
     * @param baoId
     * @param listener
     */
    public void uploadBusyState(String baoId, LorvitoApiListener listener) {
        // The body is built here from a single key, baoid, instead of taking a map from the
        // caller.
        HashMap<String, Object> content = new HashMap<>();
        content.put("baoid", baoId);
        String callbusymsg_url = "https://api.doorkey.example:443" + "/api/callbusymsg?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("CallBusyMsg_url===" + hideToken(callbusymsg_url));
        OkhttpFactory.post(callbusymsg_url,content, listener);
    }

    /**
     * (post)移动端远程开门
     * @param content
     * @param listener
     */
    public void remoteUnLock(Map content, LorvitoApiListener listener) {
        String calleqt_url = "https://api.doorkey.example:443" + "/api/calleqt?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("UnlockInCalling_url===" + hideToken(calleqt_url));
        OkhttpFactory.post(calleqt_url,content, listener);
    }

    /**
     * (post)初始化用户二维码基准值
     * @param key_id
     * @param listener
     */
    public void getQrCodeNum(int key_id, LorvitoApiListener listener) {
        // -1 is the only value that stops the call; the listener is not called, and other negative
        // ids are still sent.
        if (key_id == -1) return;
        HashMap<String, Object> content = new HashMap<>();
        content.put("key_id", key_id);
        String initQrCode_url = "https://api.doorkey.example:443" + "/api/init_qrcode_num?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("InitQrCode_num_url===" + hideToken(initQrCode_url));
        OkhttpFactory.post(initQrCode_url,content, listener);
    }

    /**
     * (post)初始化用户开门随机数, 用于摇一摇开门功能
     * @param key_id
     * @param listener
     */
    public void getRandomOpenDoorNum(int key_id, LorvitoApiListener listener) {
        if (key_id == -1) return;
        // A raw Map is used here; it holds the same single key_id entry as in getQrCodeNum.
        Map content = new HashMap();
        content.put("key_id", key_id);
        // Logs the body too, for example "content==={key_id=3}" when key_id is 3.
        LorvitoLog.i("content===" + content.toString());
        // The same init_qrcode_num path and body shape are sent as in getQrCodeNum.
        String initQrCode_url = "https://api.doorkey.example:443" + "/api/init_qrcode_num?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("InitQrCode_num_url===" + hideToken(initQrCode_url));
        OkhttpFactory.post(initQrCode_url,content, listener);
    }

    /**
     * 查询用户可授权的虚拟钥匙列表
     * @param key_id
     * @param listener
     */
    public void getAuthKeysByMe(int key_id, LorvitoApiListener listener) {
        // Here 0, not -1, is the value that ends the call silently with no listener callback.
        if (key_id == 0) return;
        String keysByMe_url = "https://api.doorkey.example:443" + "/api/keysbyme?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&key_id=" + key_id;
        LorvitoLog.i("KeysByMe_url===" + hideToken(keysByMe_url));
        OkhttpFactory.get(keysByMe_url,listener);
    }

    /**
     * (post)修改已有虚拟钥匙
     * @param content
     * @param listener
     */
    public void modifyVirtualKeyRequest(Map content, LorvitoApiListener listener) {
        // As with the other POST methods, the caller supplies the whole body and the credentials
        // stay in the query.
        String modifyvkey_url = "https://api.doorkey.example:443" + "/api/modifyvkey?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("ModifyVkey_url===" + hideToken(modifyvkey_url));
        OkhttpFactory.post(modifyvkey_url,content, listener);
    }

    /**
     * 获取用户信息
     * @param listener
     */
    public void getUserProfile(LorvitoApiListener listener) {
        // A plain GET with only the credentials in the query.
        String mobileprofile_url = "https://api.doorkey.example:443" + "/api/getprofile?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("GetProfile_url===" + hideToken(mobileprofile_url));
        OkhttpFactory.get(mobileprofile_url,listener);
    }

    /**
     * (post)授权用户虚拟钥匙
     * @param content
     * @param listener
     */
    public void authKeyRequest(Map content, LorvitoApiListener listener) {
        // The body map from the caller is posted to the authkey endpoint.
        String authkey_url = "https://api.doorkey.example:443" + "/api/authkey?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken();
        LorvitoLog.i("AuthVirtualKey_url===" + hideToken(authkey_url));
        OkhttpFactory.post(authkey_url,content, listener);
    }

    /**
     * 房间住户开雇或蓝牙钥匙操作记录查询
     * @param keyId 虚拟钥匙id
     * @param isOpenDoorRecords 为true时在请求中附加last_record_id参数
     * @param pageNum 页码
     * @param lastRecordId 最后一条记录id
     * @param listener
     */
    public void getOpenDoorRecords(String keyId, boolean isOpenDoorRecords, int pageNum,
                                   int lastRecordId, LorvitoApiListener listener) {
        // Only an empty keyId returns early; a null keyId is sent as "null".
        if ("".equals(keyId)) return;
        // The page size is fixed at 20 and cannot be changed by the caller.
        String roomOpenRecord_url = "https://api.doorkey.example:443" + "/api/roomopenrecord?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&key_id=" + keyId +
                "&pagesize=20"
                + "&pagenum=" + pageNum;
        // The URL is logged before last_record_id is appended, so the log never shows that
        // parameter.
        LorvitoLog.i("RoomOpenRecord_url===" + hideToken(roomOpenRecord_url));
        if (isOpenDoorRecords) {
            // With pageNum 2, lastRecordId 57 and isOpenDoorRecords true, the query ends
            // "&pagesize=20&pagenum=2&last_record_id=57". With false, lastRecordId is ignored.
            roomOpenRecord_url += "&last_record_id=" + lastRecordId;
        }
        OkhttpFactory.get(roomOpenRecord_url,listener);
    }

    /**
     * 查询全区内有效的服务电话列表
     * @param zoneId
     * @param listener
     */
    public void getZoneServiceNumbers(String zoneId, LorvitoApiListener listener) {
        // zoneId is a String here, unlike the int zone ids elsewhere, and is neither checked nor
        // encoded.
        String servicetels_url = "https://api.doorkey.example:443" + "/api/servicetels?uid=" + LorvitoApplication.getUid() + "&token=" + LorvitoApplication.getToken()
                + "&zone_id=" + zoneId;
        LorvitoLog.i("ServiceTels_url===" + hideToken(servicetels_url));
        OkhttpFactory.get(servicetels_url,listener);
    }

    /**
     * 日志输出前隐藏URL中的token值
     */
    private static String hideToken(String url) {
        // The pattern matches from "token=" up to the next & or the end.
        // "?uid=5&token=abc&zone_id=7" becomes "?uid=5&token=***&zone_id=7", so the parameters
        // after it survive.
        return url.replaceAll("token=[^&]*", "token=***");
    }
}
