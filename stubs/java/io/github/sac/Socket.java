// Replacement for the SocketCluster Java client (io.github.sac), which no registry serves: one
// socket to a SocketCluster server speaking protocol 1 over nv-websocket-client. It sends the
// handshake first, answers the server's pings, subscribes and publishes on channels, emits and
// receives custom events, and emits "disconnect" when the socket closes and "error" when
// connecting fails.
package io.github.sac;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs each request that carries an Ack with a counter id sent as "cid", and calls that Ack when
 * a message with the matching "rid" arrives. Pending requests are dropped on disconnect, so their
 * Acks never run. Channels marked subscribed are subscribed again once the handshake is answered.
 * "#publish" messages go only to the listener registered through onSubscribe for that channel, and
 * events not starting with "#" go to the Emitter listeners.
 */
public class Socket extends Emitter {
    private final String url;
    private volatile WebSocket ws;
    private BasicListener listener;
    private String authToken;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Emitter.Listener> subscriptions = new ConcurrentHashMap<>();

    /** A request waiting for the server's answer ("rid"). */
    private static class Request {
        final String name;
        final Ack ack;

        Request(String name, Ack ack) {
            this.name = name;
            this.ack = ack;
        }
    }

    public Socket(String url) {
        this.url = url;
    }

    public void setListener(BasicListener listener) {
        this.listener = listener;
    }

    public void setAuthToken(String token) {
        this.authToken = token;
    }

    public void connect() {
        try {
            WebSocket socket = new WebSocketFactory().createSocket(url);
            socket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, final Map<String, List<String>> headers) throws Exception {
                    JSONObject data = new JSONObject().put("authToken", authToken == null ? JSONObject.NULL : authToken);
                    send("#handshake", data, new Ack() {
                        @Override
                        public void call(String name, Object error, Object data) {
                            if (listener != null) {
                                listener.onConnected(Socket.this, headers);
                                listener.onAuthentication(Socket.this, data instanceof JSONObject
                                        && ((JSONObject) data).optBoolean("isAuthenticated"));
                            }
                            // After a reconnect the channels held are subscribed again.
                            for (Channel channel : channels.values()) {
                                if (channel.subscribed) {
                                    channel.subscribe(null);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    handleMessage(websocket, text);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    requests.clear();
                    if (listener != null) {
                        listener.onDisconnected(Socket.this, serverCloseFrame, clientCloseFrame, closedByServer);
                    }
                    handleEmit("disconnect", closedByServer);
                }
            });
            ws = socket;
            socket.connect();
        } catch (IOException e) {
            connectError(new WebSocketException(WebSocketError.SOCKET_CONNECT_ERROR, e.getMessage()));
        } catch (WebSocketException e) {
            connectError(e);
        }
    }

    private void connectError(WebSocketException e) {
        if (listener != null) {
            listener.onConnectError(this, e);
        }
        handleEmit("error", e.getMessage());
    }

    public void reconnect() {
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                disconnect();
                connect();
            }
        });
    }

    public void disconnect() {
        WebSocket socket = ws;
        if (socket != null) {
            socket.disconnect();
        }
    }

    private void handleMessage(WebSocket websocket, String text) throws JSONException {
        if ("#1".equals(text)) {
            websocket.sendText("#2");
            return;
        }
        JSONObject message = new JSONObject(text);
        if (message.has("rid")) {
            Request request = requests.remove(message.getInt("rid"));
            if (request != null && request.ack != null) {
                request.ack.call(request.name, message.opt("error"), message.opt("data"));
            }
        } else if (message.has("event")) {
            String event = message.getString("event");
            Object data = message.opt("data");
            if ("#publish".equals(event)) {
                JSONObject publication = (JSONObject) data;
                Emitter.Listener subscription = subscriptions.get(publication.getString("channel"));
                if (subscription != null) {
                    subscription.call(publication.getString("channel"), publication.opt("data"));
                }
            } else if ("#setAuthToken".equals(event)) {
                if (listener != null) {
                    listener.onSetAuthToken(((JSONObject) data).getString("token"), this);
                }
            } else if (!event.startsWith("#")) {
                handleEmit(event, data);
            }
        }
    }

    private void send(String event, Object data, Ack ack) {
        WebSocket socket = ws;
        if (socket == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject().put("event", event).put("data", data);
            if (ack != null) {
                int cid = counter.incrementAndGet();
                requests.put(cid, new Request(data instanceof JSONObject
                        ? ((JSONObject) data).optString("channel") : String.valueOf(data), ack));
                message.put("cid", cid);
            }
            socket.sendText(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void emit(String event, Object data) {
        send(event, data, null);
    }

    public Socket onSubscribe(String channelName, Emitter.Listener listener) {
        subscriptions.put(channelName, listener);
        return this;
    }

    public Channel createChannel(String name) {
        Channel channel = new Channel(name);
        channels.put(name, channel);
        return channel;
    }

    public Channel getChannelByName(String name) {
        return channels.get(name);
    }

    public void unsubscribe(String channelName) {
        channels.remove(channelName);
        subscriptions.remove(channelName);
        send("#unsubscribe", channelName, null);
    }

    public class Channel {
        private final String channelName;
        private volatile boolean subscribed;

        Channel(String channelName) {
            this.channelName = channelName;
        }

        public String getChannelName() {
            return channelName;
        }

        public void subscribe(Ack ack) {
            subscribed = true;
            try {
                send("#subscribe", new JSONObject().put("channel", channelName), ack);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public void publish(Object data) {
            try {
                send("#publish", new JSONObject().put("channel", channelName).put("data", data), null);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
