/*
 * Carries P2P signaling over a SocketCluster socket as a SignalingChannelInterface. connect()
 * reads the host, user id, device and SDK from a JSON string, binds the connection event listeners
 * and opens the socket; once it is open, the listener sends a CHECK_IN command on the "msg" event.
 * The server's CHECK_IN_REC reply supplies the session id, from which two channels are subscribed:
 * one named by the session for outgoing messages and one named session_uid for incoming ones.
 * sendMessage() publishes on the outgoing channel, and messages on the incoming channel go to
 * every registered observer. disconnect() drops both channels so that the next connect checks in
 * again.
 */
package com.quadavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.common.LorvitoUtil;
import com.common.CHECK_IN;
import com.common.CHECK_IN_REC;
import com.common.DEVICE;
import com.common.ID;
import com.common.SDK;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.norravo.base.ActionCallback;
import com.norravo.base.WoogeenException;
import com.norravo.base.WoogeenIllegalArgumentException;
import com.norravo.p2p.SignalingChannelInterface;
import com.norravo.p2p.WoogeenP2PException;

import io.github.sac.Ack;
import io.github.sac.BasicListener;
import io.github.sac.Emitter;
import io.github.sac.EventThread;
import io.github.sac.Socket;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketSignalingChannel implements SignalingChannelInterface {
    private final static String TAG = "Lorvito-SocketClient";
    private Socket scSocket;
    private io.socket.client.Socket socketIOClient = null;
    /**
     * Stored by connect() and completed later by the open and authenticate listeners and by the
     * result of the receive-channel subscribe, so one connect() call can see onSuccess more than
     * once.
     */
    private ActionCallback<String> connectCallback = null;
    /**
     * ArrayList keeps duplicates, so an observer added twice is notified twice for each message.
     */
    private List<SignalingChannelObserver> signalingChannelObservers;
    ID userId;
    DEVICE device;
    SDK sdk;
    String scurl;
    /**
     * Set when CHECK_IN_REC arrives and cleared by disconnect(); while it is true, a socket
     * reconnect skips the CHECK_IN.
     */
    private boolean isCheckIn=false;
    /**
     * Outgoing channel, named by the session id; it is null until CHECK_IN_REC and again after
     * disconnect(), and sendMessage() treats null as not connected.
     */
    private Socket.Channel channel_send;
    /**
     * Incoming channel, named sessionId_uid; its messages reach observers through
     * onMessageCallback.
     */
    private Socket.Channel channel_rec;
    String sessionId;
    String sessionIdRec;
    /**
     * Null until CHECK_IN_REC; bindCallbacks() reads it to choose between binding the connection
     * events and subscribing the message listener.
     */
    private String receiveChannelName;
    List<String> seqArray = new ArrayList<String>();

    /**
     * Creates the socket for the given URL and registers its connection listener and the "msg"
     * handler up front; the socket is not opened until connect() runs.
     */
    public SocketSignalingChannel(String scurl) {
        signalingChannelObservers = new ArrayList<>();
        this.scSocket = new Socket(scurl);

        scSocket.setListener(new BasicListener() {
            @Override
            public void onConnected(Socket socket, Map<String, List<String>> headers) {
                System.out.println("Connected to endpoint");
                // The check-in is sent on every connect until a CHECK_IN_REC arrives; a reconnect
                // after that does not check in again, until disconnect() clears isCheckIn.
                if(!isCheckIn) {
                    //here we use uid since we don't know sessionId yet, see CHECK_IN_REC
                    CHECK_IN cmd = new CHECK_IN("CHECK_IN", userId, userId, device, sdk, LorvitoUtil.random());
                    // The command is serialized with Gson and sent as JSON text on the "msg"
                    // event, the same event whose handler below waits for the CHECK_IN_REC reply.
                    String cmdJson = new Gson().toJson(cmd);
                    Log.i("cmd", cmdJson);
                    scSocket.emit("msg", cmdJson);
                }
            }

            @Override
            public void onDisconnected(Socket socket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                System.out.println("Disconnected from end-point");
            }

            @Override
            public void onConnectError(Socket socket, WebSocketException exception) {
                System.out.println("Got connect error " + exception);
            }

            @Override
            public void onAuthentication(Socket socket, Boolean status) {
                if (status) {
                    System.out.println("socket is authenticated");
                } else {
                    System.out.println("Authentication is required (optional)");
                }
            }

            @Override
            public void onSetAuthToken(String token, Socket socket) {
                socket.setAuthToken(token);
            }
        });

        scSocket.on("msg", new Emitter.Listener() {
            @Override
            public void call(String event, Object data) {
                try {
                    // A payload that is not valid JSON throws JSONException, which is only
                    // printed, so that message is dropped.
                    JSONObject jsonObj = new JSONObject((String)data);
                    // Messages without a cmd field are ignored, and among those with one only
                    // CHECK_IN_REC is acted on.
                    Object cmd = jsonObj.opt("cmd");
                    if (cmd != null) {
                        try {
                            // Order matters: receiveChannelName must be set before bindCallbacks()
                            // so that it subscribes the message listener instead of rebinding the
                            // connection events.
                            if(jsonObj.getString("cmd").equals("CHECK_IN_REC")) {
                                isCheckIn=true;
                                CHECK_IN_REC checkInRec = LorvitoUtil.parseJsonWithGson((String) data, CHECK_IN_REC.class);
                                sessionId = checkInRec.getSession();
                                //send channel name is the sessionId
                                channel_send =  scSocket.createChannel(sessionId);
                                // On the outgoing channel a subscribe error is not reported; only
                                // success is logged.
                                channel_send.subscribe(new Ack() {
                                    @Override
                                    public void call(String channelName, Object error, Object data) {
                                        if(error == null) {
                                            Log.i("Success", "subscribed to channel " + channelName);
                                        }
                                    }
                                });
                                // Re-reads the channel from the socket by name, so channel_send
                                // holds whatever instance the socket returns for the session id.
                                channel_send =  scSocket.getChannelByName(sessionId);

                                //Now we can use sessionId
                                sessionIdRec = sessionId+"_"+userId.getId();
                                receiveChannelName = sessionIdRec;

                                bindCallbacks();
                                channel_rec = scSocket.createChannel(sessionIdRec);
                                channel_rec.subscribe(new Ack() {
                                    @Override
                                    public void call(String channelName, Object error, Object data) {
                                        if(error == null) {
                                            Log.i("Success", "subscribed to channel " + channelName);
                                            // connect() succeeds only once the receive channel is
                                            // subscribed, and fails on a subscribe error. The uid
                                            // is placed unquoted in the JSON text.
                                            connectCallback.onSuccess("{\"data\":\"check_in_rec\", \"uid\":"+userId.getId()+"}");
                                        } else {
                                            // The failure carries P2P_CONN_SERVER_UNKNOWN, with
                                            // the channel name and the error in its message.
                                            connectCallback.onFailure(new WoogeenP2PException("Subscribing to " + channelName + " failed: " + error, WoogeenP2PException.Code.P2P_CONN_SERVER_UNKNOWN));
                                        }
                                    }
                                });
                                channel_rec = scSocket.getChannelByName(sessionIdRec);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public SocketSignalingChannel() {
    }


    @Override
    public void addObserver(SignalingChannelObserver observer) {
        signalingChannelObservers.add(observer);
    }

    @Override
    public void removeObserver(SignalingChannelObserver observer) {
        // ArrayList removes only the first matching entry; removing an observer that was never
        // added changes nothing.
        signalingChannelObservers.remove(observer);
    }

    @Override
    public void connect(String connection, ActionCallback<String> callback) {
        try {
            // Saved before any parsing so that the socket listeners can report to it; it replaces
            // the callback of any earlier connect().
            connectCallback = callback;
            JSONObject jsonObject = new JSONObject(connection);
            // The text socketcluster/ is appended directly, so host must end with a slash for it
            // to form its own path segment. The socket keeps the URL given to the constructor, and
            // this value is only validated.
            scurl = jsonObject.getString("host")+"socketcluster/";
            // id, device and sdk are each a JSON string inside the connection object, decoded to
            // their classes with Gson; a missing key throws JSONException and fails the callback.
            userId = LorvitoUtil.parseJsonWithGson(jsonObject.getString("id"), ID.class);
            device = LorvitoUtil.parseJsonWithGson(jsonObject.getString("device"), DEVICE.class);
            sdk = LorvitoUtil.parseJsonWithGson(jsonObject.getString("sdk"), SDK.class);
            // On the first call receiveChannelName is still null, so this binds the connection
            // event listeners.
            if (isValid(scurl) && userId!=null) {
                bindCallbacks();
                // The connect is handed to the library's EventThread instead of running on the
                // caller's thread.
                EventThread.exec(new Runnable() { 		@Override 	public void run() {
                    scSocket.connect();
                }});
            } else if (callback != null) {
                // isValid() either returns true or throws, so this branch is reached when userId
                // is null.
                callback.onFailure(new WoogeenIllegalArgumentException("URL is invalid."));
            }
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException(ex.getMessage()));
            }
        } catch (WoogeenIllegalArgumentException ex2) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException(ex2.getMessage()));
            }
        }
    }

    /**
     * Parses the string with java.net.URL; a malformed string or a port above 65535 becomes a
     * WoogeenIllegalArgumentException, which connect() turns into a failed callback. getPort()
     * returns -1 when no port is given, which passes the check.
     */
    boolean isValid(String urlString) throws WoogeenIllegalArgumentException{
            try {
                URL url=new URL(urlString);
                if (url.getPort()>65535) {
                    throw new WoogeenIllegalArgumentException("port cannot be larger than 65535.");
                }
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw new WoogeenIllegalArgumentException("Wrong URL.");
            }
    }

    @Override
    public void disconnect(ActionCallback<Void> callback) {
        if(scSocket!=null )
        {
            if(channel_send!=null)
            {
                // Each channel is unsubscribed by name and its field nulled, so sendMessage()
                // fails with P2P_CLIENT_INVALID_STATE until the next CHECK_IN_REC.
                scSocket.unsubscribe(channel_send.getChannelName());
                channel_send=null;
            }
            if(channel_rec!=null)
            {
                scSocket.unsubscribe(channel_rec.getChannelName());
                channel_rec=null;
            }
            scSocket.disconnect();
            // The socket is kept so that connect() can use it again, and checks in anew.
            isCheckIn=false;
        }
        if (callback != null) {
            // Success is reported at once, whether or not a socket existed, and the socket
            // disconnect is not awaited.
            callback.onSuccess(null);
        }
    }

    @Override
    public void sendMessage(String message, String sender, ActionCallback<Void> callback) {
        // With no socket, or before CHECK_IN_REC has set channel_send, the message is only logged
        // and the callback fails; otherwise it succeeds once the message is handed to the socket.
        if (scSocket==null || channel_send==null) {
            Log.d(TAG, "Socket Cluster Client is not established.");
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("Socket Cluster Client is not established.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
        }
        else{
            // The message text is published unchanged on the session-id channel.
            channel_send.publish(message);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    @Override
    public String getSessionId() {
        // Null until CHECK_IN_REC; it keeps the last session id after disconnect().
        return sessionId;
    }

    /**
     * Called twice per session: from connect(), while receiveChannelName is still null, to bind
     * the connection events, where error and connectAbort both fail the connect callback; and from
     * the CHECK_IN_REC handler, to attach onMessageCallback to the receive channel. disconnect()
     * does not clear receiveChannelName, so a later connect() takes the second branch.
     */
    private void bindCallbacks() {
        if (receiveChannelName == null || receiveChannelName.isEmpty()) {
            scSocket
                    .on("authenticate", onServerAuthenticatedCallback)
                    .on("error", onConnectFailedCallback)
                    .on("disconnect", onDisconnectCallback)
                    .on("kickOut", onForceDisconnectCallback)
                    .on("connectAbort", onConnectFailedCallback)
                    .on("open", onConnectCallback);
        } else {
            scSocket
                    .onSubscribe(receiveChannelName, onMessageCallback);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent){
            String event = intent.getStringExtra("event");
            String msg = intent.getStringExtra("data");
        }
    };

    private Emitter.Listener onServerErrorCallback = new Emitter.Listener() {
        @Override
        public void call(String event, Object args) {
            if (connectCallback != null) {
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher numberMatcher = pattern.matcher(args.toString());
                if (numberMatcher.matches()) {
                    connectCallback.onFailure(new WoogeenP2PException(WoogeenP2PException.Code.valueOf(Integer.parseInt(args.toString()))));
                } else {
                    connectCallback.onFailure(new WoogeenException(args.toString()));
                }
            }

        }

    };

    /**
     * Bound to kickOut; it reconnects the same socket, and because isCheckIn stays true no new
     * CHECK_IN is sent.
     */
    private Emitter.Listener onForceDisconnectCallback = new Emitter.Listener() {
        @Override
        public void call(String event, Object args) {
            // reconnect after being kicked out to keep the service available
            if (scSocket != null) {
                scSocket.reconnect();
            }
        }

    };

    /**
     * The sender is the id inside the sdid object when that object is present, else an empty
     * string; for example {"sdid":{"id":"u1"}} gives u1. Each observer gets the raw JSON text, not
     * the parsed object, and invalid JSON reaches no observer.
     */
    private Emitter.Listener onMessageCallback = new Emitter.Listener() {
        @Override
        public void call(String event, Object args) {
            try {
                JSONObject jsonObj = new JSONObject((String)args);
                for (SignalingChannelObserver observer : signalingChannelObservers) {
                    String sender = "";
                    if (jsonObj.has("sdid")) {
                        sender = jsonObj.getJSONObject("sdid").getString("id");
                    }
                    observer.onMessage(sender, (String)args);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Bound to open; it reports the event payload as text, so connect() can succeed here before
     * the check-in completes.
     */
    private Emitter.Listener onConnectCallback = new Emitter.Listener() {
        @Override
        public void call(String event, Object args) {
            if (connectCallback != null) {
                connectCallback.onSuccess(args.toString());
            }
        }
    };


    /**
     * Bound to authenticate; like the open listener, it reports success with the payload's text.
     */
    private Emitter.Listener onServerAuthenticatedCallback = new Emitter.Listener() {
        @Override
        public void call(String event, Object args) {
            if (connectCallback != null) {
                connectCallback.onSuccess(args.toString());
            }
        }

    };

    /**
     * Bound to both error and connectAbort; the payload is discarded and a fixed
     * P2P_CONN_SERVER_UNKNOWN error is reported instead.
     */
    private Emitter.Listener onConnectFailedCallback = new Emitter.Listener() {
        @Override
        public void call(String event, Object args) {
            if (connectCallback != null) {
                connectCallback.onFailure(new WoogeenP2PException("Socket.IO reports connect to signaling server failed.", WoogeenP2PException.Code.P2P_CONN_SERVER_UNKNOWN));
            }
        }

    };

    /**
     * Bound to disconnect; it tells every registered observer, and no reconnect is attempted here.
     */
    private Emitter.Listener onDisconnectCallback = new Emitter.Listener() {

        @Override
        public void call(String event, Object args) {
            for (SignalingChannelObserver observer : signalingChannelObservers) {
                observer.onServerDisconnected();
            }
        }

    };
}
