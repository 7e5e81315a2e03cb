/*
 * Turns the saved sign-in answer into RTC objects: a PeerClient and the JSON login config for the
 * signaling channel. Each call re-reads the "loginJson" string from SharedPreferences and parses
 * it with Gson, so both methods follow the latest saved sign-in and return null or an empty string
 * when none is saved. The PeerClient is cached in static state with the uid it was built for, and
 * getPeerClient is synchronized so two threads cannot build clients at once.
 */
package com.torriza.comanloqapilib.rtc;

import com.common.DEVICE;
import com.common.ID;
import com.common.SDK;
import com.google.gson.Gson;
import com.norravo.base.WoogeenIllegalArgumentException;
import com.norravo.p2p.PeerClient;
import com.norravo.p2p.PeerClientConfiguration;
import com.quadavex.SocketSignalingChannel;
import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.AuthCheckBean;
import com.torriza.comanloqapilib.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 由登录信息（loginJson）创建rtc所需的PeerClient和登录配置
 */
public class PeerClientFactory {
    /**
     * Cached client and the uid it belongs to; both are set together and compared on every
     * getPeerClient call.
     */
    private static PeerClient peerClient;
    private static int peerClientUid;

    /**
     * The signed-in user's PeerClient: the sign-in's ICE servers, a signaling channel on its
     * socket_cluster address, the user's ID and this device. A new one is made for another user,
     * or once the last one has disconnected (its signaling channel cannot connect again).
     */
    public static synchronized PeerClient getPeerClient() {
        AuthCheckBean.ObjectBean login = getLogin();
        if (login == null) {
            return null;
        }
        if (peerClient == null || peerClientUid != login.getUid()
                || peerClient.getPeerState() == PeerClient.PeerClientState.DISCONNECTED) {
            PeerClientConfiguration configuration = new PeerClientConfiguration();
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            // A null ice_servers list gives an empty list, and the client is still built.
            if (login.getIce_servers() != null) {
                for (AuthCheckBean.IceServerBean server : login.getIce_servers()) {
                    iceServers.add(new PeerConnection.IceServer(server.getUrls(), server.getUsername(), server.getCredential()));
                }
            }
            try {
                // If the list is rejected, the error is logged and the client is made with the
                // configuration as it stands.
                configuration.setIceServers(iceServers);
            } catch (WoogeenIllegalArgumentException e) {
                LorvitoLog.e(e.getMessage());
            }
            // connect() appends "socketcluster/" to the same address to check it.
            peerClient = new PeerClient(configuration, new SocketSignalingChannel(login.getSocket_cluster() + "socketcluster/"),
                    getUserId(login), getDevice());
            // E.g. after uid 12's client, a newly saved sign-in for uid 34 fails the uid check, so
            // a new client replaces the cached one.
            peerClientUid = login.getUid();
        }
        return peerClient;
    }

    /**
     * The JSON SocketSignalingChannel.connect reads: host, id, device and sdk.
     */
    public static String getRtcLoginConfig() {
        AuthCheckBean.ObjectBean login = getLogin();
        if (login == null) {
            return "";
        }
        Gson gson = new Gson();
        try {
            JSONObject config = new JSONObject();
            // The bare socket_cluster address, without the "socketcluster/" suffix that
            // getPeerClient adds to the channel's address.
            config.put("host", login.getSocket_cluster());
            // Beans go through Gson and back into JSONObject so they nest as objects rather than
            // as quoted strings.
            config.put("id", new JSONObject(gson.toJson(getUserId(login))));
            config.put("device", new JSONObject(gson.toJson(getDevice())));
            config.put("sdk", new JSONObject(gson.toJson(new SDK("Android", "V1.0"))));
            return config.toString();
        } catch (JSONException e) {
            LorvitoLog.e(e.getMessage());
            return "";
        }
    }

    private static AuthCheckBean.ObjectBean getLogin() {
        // An empty default makes Gson return null, which the check below treats as not signed in.
        String loginJson = SpUtil.getInstance(LorvitoApplication.getContext()).getString("loginJson", "");
        AuthCheckBean authCheckBean = new Gson().fromJson(loginJson, AuthCheckBean.class);
        if (authCheckBean == null || authCheckBean.getObject() == null) {
            LorvitoLog.e("No sign-in, no rtc login config !");
            return null;
        }
        return authCheckBean.getObject();
    }

    private static ID getUserId(AuthCheckBean.ObjectBean login) {
        // Built from "RESIDENT", the uid as decimal text (uid 1024 gives "1024") and an empty
        // third value.
        return new ID("RESIDENT", String.valueOf(login.getUid()), "");
    }

    private static DEVICE getDevice() {
        return new DEVICE("Android");
    }
}
