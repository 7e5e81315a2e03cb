/*
 * Runs a background Android service that keeps one MQTT connection and sends each incoming message
 * on as a broadcast that needs a permission. Work starts in one of two ways: onCreate uses an ID
 * saved in preferences, or onChange events arrive through the observer base class on the main
 * thread. initData reads the latest auth-check row, builds three topics, makes a fresh client and
 * connects. When the connect succeeds, the listener sets the offline buffer, subscribes those
 * topics and fetches the virtual key package; each zone ID in that package leads to a zone topic
 * subscription. mZoneTopics records the zone topics so that each zone is subscribed only once.
 */
package com.torriza.comanloqapilib.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.api.LorvitoApi;
import com.torriza.comanloqapilib.config.Permissions;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.VKeysPkgBean;
import com.torriza.comanloqapilib.model.db.AuthCheckTable;
import com.torriza.comanloqapilib.model.db.DBManager;
import com.torriza.comanloqapilib.model.db.VirtualKeyTable;
import com.torriza.comanloqapilib.utils.SpUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.litepal.crud.DataSupport;

/**
 * Description: MQTT推送服务
 */

public class EmqttService extends LorvitoMqttBaseService {

    /**
     * The one client behind every subscribe, unsubscribe and publish call. It is null until
     * createClient first runs, and each initData replaces it.
     */
    private MqttAndroidClient mqttAndroidClient;

    private String mqttServer;  //MQTT Server
    /**
     * Used as the MQTT client ID, as the connect username and as part of two topics; while it is
     * empty, connect refuses to run.
     */
    private String clientId = "";           //客户端ID
    private MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();   //连接配置
    /**
     * messageListeners, mTopics and qos are parallel arrays: the same index in each belongs to the
     * same topic, and initData sets all three together.
     */
    private IMqttMessageListener[] messageListeners;  // MQTT 的回调
    private String[] mTopics = new String[0];  // Topic
    private int[] qos;  //qos
    /**
     * A topic is added here before its subscribe request is sent, so the list can hold
     * subscriptions that are still pending.
     */
    private ArrayList<String> mZoneTopics = new ArrayList<>();//楼宇推送 Topic的存放集合
    /**
     * The connect password; while it is empty, connect refuses to run.
     */
    private String token = "";

    // 向外发送广播
    public static final String RECEIVED_MESSAGE = "com.lorvito.mqtt.action.RECEIVED_MESSAGE";

    @Override
    protected void onChange(int type, String message, boolean isSub) {
        // Type 0 carries a client ID, type 1 carries a zone ID, and type 2 ignores the message.
        // Any other type does nothing.
        switch (type) {
            case 0:
                // 客户端ID更新才去订阅特定的Topic,取消才去取消订阅
                dealTopicLogic(message, isSub);
                break;
            case 1:
                // 判断是否订阅或是取消订阅楼宇推送
                checkZoneMessageLogic(message, isSub);
                break;
            case 2:
                // 退订application内所需要的Topic
                unSubAllPerTopic();
                //退订所有楼宇推送的Topic
                unSubAllZoneTopic();
                break;
        }
    }

    private void dealTopicLogic(String mqttId, boolean isSub) {
        // Stored first because initData builds the topics and the client from clientId.
        // Unsubscribing drops only the per-client topics and leaves the client connected.
        clientId = mqttId;
        if (isSub) {
            initData();
        } else {
            //取消
            unSubAllPerTopic();
        }
    }

    /**
     * mTopics stays empty until initData has run, so calling this earlier unsubscribes nothing.
     */
    private void unSubAllPerTopic() {
        for (String mTopic : mTopics) {
            unsubscribeOneTopic(mTopic);
        }
    }

    private void unSubAllZoneTopic() {
        // mZoneTopics is emptied, so a later subscribe to the same zone is not skipped by the
        // contains check in checkZoneMessageLogic.
        for (String zoneTopic : mZoneTopics) {
            unsubscribeOneTopic(zoneTopic);
        }
        mZoneTopics.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LorvitoLog.i("onCreate()消息服务创建了");
        String mqttId = SpUtil.getInstance(LorvitoApplication.getContext()).getString("mqttID", "");
        // Runs only when an ID was saved earlier, for example by LorvitoMqttManager.startService or
        // on a sticky restart.
        if (!"".equals(mqttId)) {
            dealTopicLogic(mqttId, true);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Called only from a successful connect, so the zone subscriptions made in parseJson have a
     * connected client.
     */
    private void getVirtualList() {
        LorvitoApi.request().getVirtualKeysPackage(new LorvitoApiListener() {
            @Override
            public void success(String result) {
                parseJson(result);
            }

            @Override
            public void error(String errorMsg) {
                LorvitoLog.e("getVirtualKeysPackage error===" + errorMsg);
            }
        });
    }

    private void parseJson(String json) {
        // Every package's zone goes through checkZoneMessageLogic, which removes duplicates.
        // Example: packages in zones 7, 7 and 9 give only two subscriptions, "lorvito/zone/7" and
        // "lorvito/zone/9".
        List<VKeysPkgBean.ObjectBean> subscribeList = DBManager.getInstance().getSubscribeList(json);
        if (subscribeList != null && subscribeList.size() > 0) {
            for (int i = 0; i < subscribeList.size(); i++) {
                String zoneId = String.valueOf(subscribeList.get(i).getRoom_info().getZone_id());
                checkZoneMessageLogic(zoneId, true);
            }
        } else {
            LorvitoLog.w("暂时没人任何钥匙包！");
        }
    }

    public void initData() {

        AuthCheckTable lastAuthCheck = DBManager.getInstance().getLastAuthCheck();
        // With no auth-check row, the method returns and nothing changes or connects.
        if (lastAuthCheck == null) return;
        //客户端的连接Token
        token = lastAuthCheck.getToken();
        String topicSuffix = lastAuthCheck.getPassword();
        mqttServer = lastAuthCheck.getMqttServer();
        LorvitoLog.i("MQTT Server===" + mqttServer);
        //特定客户的Topic
        String perTopic = "lorvito/" + clientId + topicSuffix;
        //推送电话的topic
        String callTopic = "lorvito/call/" + clientId + topicSuffix;
        //给topic设置对应的qos
        qos = new int[]{2, 2, 0};
        //Topic
        mTopics = new String[]{"lorvito/system/", perTopic, callTopic};
        //MQTT的消息回调函数
        messageListeners = new IMqttMessageListener[]{onMessageListener, onMessageListener, onMessageListener};
        // The client has to exist before connect() is called, and each call replaces the client.
        createClient();
        //连接到mqtt服务
        connect();
    }


    /**
     * Attached to each topic subscription. It ends in the same broadcastUpdate call as the client
     * callback, so every message goes out the same way.
     */
    private IMqttMessageListener onMessageListener = new IMqttMessageListener() {
        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
            LorvitoLog.i("收到了一条Topic为：" + topic + "的消息~");
            broadcastUpdate(mqttMessage);
        }
    };


    /**
     * 回调方法，mqtt客户端连接server成功后，调用此方法
     */
    private IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            LorvitoLog.i("连接消息MQTT服务器成功~");
            // Keeps up to 100 messages published while offline, in memory only. Because the oldest
            // are not deleted, new messages are refused once the buffer is full.
            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(true);
            disconnectedBufferOptions.setBufferSize(100);
            disconnectedBufferOptions.setPersistBuffer(false);
            disconnectedBufferOptions.setDeleteOldestMessages(false);
            mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

            // Topics can only be subscribed on a connected client. The zone lookup is started here
            // for the same reason.
            subscribeSomeTopics();
            getVirtualList();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            LorvitoLog.e("Failed to connect to mqtt server,EXCEPTION===" + exception.toString());
        }
    };

    /**
     * 创建mqtt客户端并设置回调方法，处理接收到的消息
     */
    private void createClient() {
        // A client made by an earlier call is disconnected and released first.
        try {
            if (null != mqttAndroidClient && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        if (null != mqttAndroidClient) mqttAndroidClient.unregisterResources();
        // Built from mqttServer and clientId, which initData must set before this call.
        mqttAndroidClient = new MqttAndroidClient(
                getApplicationContext(),
                mqttServer,
                clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {

            public void connectComplete(boolean reconnect, String serverURI) {
                // reconnect is true when the automatic reconnect enabled in connect brings the
                // link back.
                if (reconnect) {
                    LorvitoLog.e("Reconnected to : " + serverURI);
                } else {
                    LorvitoLog.i("Connected to: " + serverURI);
                }
            }

            public void connectionLost(Throwable cause) {
                LorvitoLog.e("The Connection was lost.");
            }

            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                LorvitoLog.i("收到了一条Topic为：" + topic + "的消息~");
                broadcastUpdate(mqttMessage);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
                LorvitoLog.i("deliveryComplete()");
            }

        });
    }

    /**
     * 连接MQTT服务器
     */
    private void connect() {
        // The options object is a field that every call reuses. Keeping the session (clean session
        // false) lets the broker hold this client ID's subscriptions and queued QoS 1 and 2
        // messages while the link is down. The timeout is 30 seconds and the keepalive 20 seconds.
        if (!"".equals(clientId) && !"".equals(token)) {
            mqttConnectOptions.setAutomaticReconnect(true);
            mqttConnectOptions.setCleanSession(false);
            //以用户名做为标识，发送给broker
            mqttConnectOptions.setUserName(clientId);
            //以token作为密码
            mqttConnectOptions.setPassword(token.toCharArray());
            //连接超时等待的时间
            mqttConnectOptions.setConnectionTimeout(30);
            //设置心跳包的发送间隔
            mqttConnectOptions.setKeepAliveInterval(20);
            try {
                // Runs asynchronously; the result arrives in connectListener.
                mqttAndroidClient.connect(mqttConnectOptions, null, connectListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            LorvitoLog.e("To connect MQTT server failed because account or token is null!");
        }
    }

    /**
     * Subscribes all three topics from initData together.
     */
    private void subscribeSomeTopics() {
        try {
            mqttAndroidClient.subscribe(mTopics, qos, getApplicationContext(), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LorvitoLog.i("mTopics订阅成功~");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LorvitoLog.e("mTopics订阅失败！");
                }
            });

            mqttAndroidClient.subscribe(mTopics, qos, messageListeners);
        } catch (NullPointerException e) {
            LorvitoLog.e("NullPointerException===" + e.toString());
        } catch (MqttException e) {
            LorvitoLog.i("Exception whilst subscribing");
            e.printStackTrace();
        }
    }

    private void subscribeOneTopic(final String topic, int qos) {
        try {
            // If the subscribe fails, the topic leaves mZoneTopics, so a later request for the
            // same zone passes the contains check and tries again.
            mqttAndroidClient.subscribe(topic, qos, getApplicationContext(), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LorvitoLog.i("Topic:" + topic + "订阅成功~");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LorvitoLog.e("Topic:" + topic + "订阅失败！");
                    mZoneTopics.remove(topic);
                }
            });
            mqttAndroidClient.subscribe(topic, qos, onMessageListener);
        } catch (NullPointerException e) {
            LorvitoLog.e("NullPointerException===" + e.toString());
            mZoneTopics.remove(topic);
        } catch (MqttException e) {
            LorvitoLog.i("While subscribing Exception===" + e.toString());
            e.printStackTrace();
        }
    }

    private void unsubscribeOneTopic(final String topic) {
        try {
            // Runs asynchronously and the result is only logged; callers keep mZoneTopics up to
            // date themselves.
            mqttAndroidClient.unsubscribe(topic, getApplicationContext(), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LorvitoLog.i("退订Topic:" + topic + "成功~");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LorvitoLog.e("退订Topic:" + topic + "失败！");
                }
            });

            mqttAndroidClient.unsubscribe(topic);

        } catch (NullPointerException e) {
            // No client yet, or its service is not bound yet: nothing is subscribed.
            LorvitoLog.e("NullPointerException===" + e.toString());
        } catch (MqttException e) {
            LorvitoLog.e("unsubscribeOneTopic Exception!");
            e.printStackTrace();
        }
    }


    //发布消息
    private void publishMessage(String msg) {
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(msg.getBytes("UTF-8"));
            mqttAndroidClient.publish("World", message);
            LorvitoLog.i("Message Published");
            if (!mqttAndroidClient.isConnected()) {
                LorvitoLog.i(mqttAndroidClient.getBufferedMessageCount() + " messages in buffer.");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            LorvitoLog.e("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LorvitoLog.e("onDestroy()");
        try {
            if (null != mqttAndroidClient && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        if (null != mqttAndroidClient) mqttAndroidClient.unregisterResources();
    }


    private void broadcastUpdate(MqttMessage mqttMessage) {
        // The message text comes from the payload; an empty payload is dropped. Only receivers
        // holding Permissions.MQTT get the broadcast.
        final String dataMsg = mqttMessage.toString();
        if (TextUtils.isEmpty(dataMsg)) return;
        final Intent intent = new Intent(RECEIVED_MESSAGE);
        intent.putExtra("message", dataMsg);
        sendBroadcast(intent, Permissions.MQTT);
    }


    /**
     * To subscribe, a zone topic is added once, at QoS 2. To unsubscribe, the zone's stored keys
     * are checked: the topic is dropped when there are no rows, or when no key is both unfrozen
     * and in status 2. Example: one frozen key and one unfrozen key in status 2 give a count of 1,
     * so the topic stays. If both keys are frozen, the count is 0 and the topic is dropped.
     */
    public void checkZoneMessageLogic(String zoneId, boolean subscribe) {
        // The topic string is built before the null check, so a null zoneId would first produce
        // the text "lorvito/zone/null" and then the method throws.
        final String aZoneTopic = "lorvito/zone/" + zoneId;
        if (zoneId == null) {
            throw new NullPointerException("zone_id == null");
        }

        if (subscribe) {
            //订阅
            if (!mZoneTopics.contains(aZoneTopic)) {
                mZoneTopics.add(aZoneTopic);
                subscribeOneTopic(aZoneTopic, 2);
            }
        } else {
            //取消订阅
            List<VirtualKeyTable> all = DataSupport
                    .where("zone_id = ?", zoneId)
                    .find(VirtualKeyTable.class);
            if (all == null || all.size() == 0) {
                if (mZoneTopics.contains(aZoneTopic)) {
                    mZoneTopics.remove(aZoneTopic);
                }
                // The unsubscribe is sent even when the topic was never in the list.
                unsubscribeOneTopic(aZoneTopic);
            } else {
                int usableKeyCount = 0;
                for (int i = 0; i < all.size(); i++) {
                    VirtualKeyTable table = all.get(i);
                    if (!table.is_freeze() && table.getKey_status() == 2) {
                        usableKeyCount = usableKeyCount + 1;
                    }
                }

                if (usableKeyCount == 0) {
                    if (mZoneTopics.contains(aZoneTopic)) {
                        mZoneTopics.remove(aZoneTopic);
                    }
                    unsubscribeOneTopic(aZoneTopic);
                }
            }
        }
    }
}
