/*
 * Drives a peer-to-peer call with one remote peer: as a Handler on the given Looper it turns
 * message codes into client actions, and as the PeerClient observer it reacts to that call's
 * events. The constructor creates two surface renderers that share one EGL context, places them in
 * the supplied containers, and registers itself with the client from PeerClientFactory. A
 * successful connect goes straight on to an invite, and a started chat publishes an audio-only
 * stream. The local and remote streams are shared by message handlers, client callbacks and
 * UI-thread runnables, so each use checks for null first. Each place that closes the local stream
 * also sets it to null and clears the local renderer. View changes are posted through the context
 * cast to Activity, so the context must be an Activity.
 */
package com.torriza.comanloqapilib.rtc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.common.ID;
import com.norravo.base.ActionCallback;
import com.norravo.base.ClientContext;
import com.norravo.base.LocalCameraStream;
import com.norravo.base.RemoteStream;
import com.norravo.base.WoogeenException;
import com.norravo.base.WoogeenIllegalArgumentException;
import com.norravo.p2p.PeerClient;
import com.norravo.p2p.PublishOptions;
import com.quadavex.WoogeenSurfaceRenderer;
import com.torriza.comanloqapilib.logger.LorvitoLog;

import org.webrtc.EglBase;

/**
 * 处理rtc业务消息
 */
public class PeerHandler extends Handler implements PeerClient.PeerClientObserver {
    /**
     * 主动连接服务器
     */
    public static final int LOGIN = 1;
    /**
     * 主动断开与服务器连接
     */
    public static final int LOGOUT = 2;
    /**
     * 主动向服务器发送查看监控的指令
     */
    public static final int INVITE = 3;
    /**
     * 主动向服务器发送停止查看监控的指令
     */
    public static final int STOP = 4;
    /**
     * 数据流推送到服务器上
     */
    public static final int PUBLISH = 5;
    /**
     * 移除服务器上的数据流，即取消数据流的推送
     */
    public static final int UNPUBLISH = 6;
    /**
     * 切换前后置摄像头
     */
    public static final int SWITCH_CAMERA = 7;
    /**
     * 向对端发送数据
     */
    public static final int SEND_DATA = 8;
    /**
     * 停止向远端发送视频数据
     */
    public static final int DISABLE_VIDEO = 9;

    /**
     * 只发布音频流
     */
    public static final int PUBLISH_AUDIO = 10;
    /**
     * 本地视频track
     */
    public static final int VIDEO_TRACK_TRUE = 11;
    /**
     * Hides the local preview and disables the first local video track; it is the counterpart of
     * VIDEO_TRACK_TRUE.
     */
    public static final int VIDEO_TRACK_FALSE = 12;

    /**
     * 启用音频
     */
    public static final int AUDIO_ENABLE_TRUE = 13;
    /**
     * 禁用音频（即静音）
     */
    public static final int AUDIO_ENABLE_FALSE = 14;

    /**
     * 切换到语音通话模式
     */
    public static final int VOICE_CALL = 15;

    /**
     * Tracks the local preview's mirroring. It starts true and is flipped after each successful
     * camera switch, so the flag always matches what was last given to the renderer.
     */
    private boolean mirror = true;
    private LinearLayout localViewContainer;
    private LinearLayout remoteViewContainer;
    private WoogeenSurfaceRenderer localStreamRenderer;
    private WoogeenSurfaceRenderer remoteStreamRenderer;
    private Context mContext;
    private ViewAnimator animator;
    private PeerClient peerClient;
    /**
     * Peer id used as the target of publish, unpublish, stop, send, disable and invite.
     */
    private String destId;
    /**
     * Set by publish or publishAudio. Publish failure, unpublish, stop, logout, chat stop and a
     * failed re-attach close it and set it back to null, which is why every user checks it first.
     */
    private LocalCameraStream localStream;
    private RemoteStream remoteStream;

    public PeerHandler(LinearLayout localViewContainer, LinearLayout remoteViewContainer
            , ViewAnimator animator, Context context, String destId, Looper looper) {
        // handleMessage runs on this looper's thread, which need not be the UI thread; for that
        // reason view work in the handlers is posted with runOnUiThread.
        super(looper);
        this.destId = destId;
        this.mContext = context;
        this.animator = animator;
        this.localViewContainer = localViewContainer;
        this.remoteViewContainer = remoteViewContainer;

        // The renderers are built before the observer is registered, so they already exist when
        // the first client callback arrives.
        initVideoStreamsViews();//初始化本地 视图
        addObserverToPeerClient();//添加回调监听
    }


    /**
     * 设置本地窗口和远端窗口
     */
    private void initVideoStreamsViews() {
        // A new EGL context is created for each handler. The client's acceleration options and
        // both renderers all receive this one context.
        EglBase rootEglBase = EglBase.create();

        //初始化
        ClientContext.setApplicationContext(mContext);
        // The same EGL context is passed as both arguments.
        ClientContext.setVideoHardwareAccelerationOptions(rootEglBase.getEglBaseContext(), rootEglBase.getEglBaseContext());

        //创建视图
        localStreamRenderer = new WoogeenSurfaceRenderer(mContext);
        SurfaceHolder holder = localStreamRenderer.getHolder();
        /* 此处设置为透明色 */
        localStreamRenderer.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        // The remote renderer keeps its default Z order and format. The local one is put on top
        // with a transparent format, so it draws over the remote picture.
        remoteStreamRenderer = new WoogeenSurfaceRenderer(mContext);

        //添加到容器中
        localViewContainer.addView(localStreamRenderer);
        remoteViewContainer.addView(remoteStreamRenderer);

        //初始化
        localStreamRenderer.init(rootEglBase.getEglBaseContext(), null);
        // The renderers are initialised after they have been added to their containers. Neither
        // init call passes a second argument.
        remoteStreamRenderer.init(rootEglBase.getEglBaseContext(), null);

        //本地摄像头的画面默认是镜像的
        localStreamRenderer.setMirror(mirror);
    }

    /**
     * 主动监听
     */
    private void addObserverToPeerClient() {
        //创建peerClient
        peerClient = PeerClientFactory.getPeerClient();
        // If there is no client, every action handler below only logs. The observer is registered
        // only when a context is also present.
        if (peerClient != null) {
            if (mContext != null) {
                peerClient.addObserver(this);
            } else {
                LorvitoLog.e("Observer add fail that is null !");
            }
        } else {
            LorvitoLog.e("PeerClient init fail that peer client is null !");
        }

    }

    @Override
    public void handleMessage(Message msg) {
        // Codes that match no case fall through and do nothing. For example, a message with what =
        // 14 mutes the local stream, and a message with what = 99 is ignored.
        super.handleMessage(msg);
        switch (msg.what) {
            case LOGIN:
                login();
                break;
            case LOGOUT:
                logout();
                break;
            case INVITE:
                invite();
                break;
            case STOP:
                stop();
                break;
            case PUBLISH:
                publish();
                break;
            case UNPUBLISH:
                unpublish();
                break;
            case SWITCH_CAMERA:
                switchCamera();
                break;
            case SEND_DATA:
                sendData();
                break;
            case DISABLE_VIDEO:
                disableVideo();
                break;
            case PUBLISH_AUDIO:
                publishAudio();
                break;
            case VIDEO_TRACK_TRUE:
                setVideoEnable(true);
                break;
            case VIDEO_TRACK_FALSE:
                setVideoEnable(false);
                break;
            case AUDIO_ENABLE_TRUE:
                setAudioEnable(true);
                break;
            case AUDIO_ENABLE_FALSE:
                setAudioEnable(false);
                break;
            case VOICE_CALL:
                switchVoiceCall();
                break;

        }
    }

    /**
     * 只发布音频流
     */
    private void publishAudio() {
        if (peerClient != null) {
            // The audio stream is not attached to the local renderer, unlike the video stream in
            // publish.
            localStream = LocalStreamFactory.getLocalAudioStream();//创建本地数据流
            if (localStream != null) {
                PublishOptions opt = new PublishOptions();
                opt.setMaximumVideoBandwidth(200);//设置视频的最大带宽
                peerClient.publish(localStream, destId, opt, new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        LorvitoLog.e(e.getMessage());
                        // By the time this failure callback runs, another path may already have
                        // closed and nulled the stream, so it checks again.
                        if (localStream != null) {
                            localStream.close();
                            localStream = null;
                            //清空缓存数据
                            localStreamRenderer.cleanFrame();
                        }
                    }
                });
            }
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    private void disableVideo() {
        if (peerClient != null) {
            LorvitoLog.e("send data:0 to " + destId);
            // Asks the client to stop sending video to the peer. The local stream and its preview
            // are left untouched here.
            peerClient.disableVideo(destId, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LorvitoLog.e("DISABLE_VIDEO onSuccess ");
                }

                @Override
                public void onFailure(WoogeenException e) {
                    LorvitoLog.e("DISABLE_VIDEO onFailure " + e.getMessage());
                }
            });
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    private void sendData() {
        if (peerClient != null) {
            LorvitoLog.e("send data: to " + destId);
            // Only the outcome is logged; no state in this class changes.
            peerClient.send("", destId, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LorvitoLog.e("SEND_DATA onSuccess ");
                }

                @Override
                public void onFailure(WoogeenException e) {
                    LorvitoLog.e("SEND_DATA onFailure " + e.getMessage());
                }
            });
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    private void switchCamera() {
        if (peerClient != null) {
            // Switching needs a local stream; without one the message is dropped without any log.
            if (localStream != null) {
                localStream.switchCamera(new ActionCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isFrontCamera) {
                        LorvitoLog.e("切换到" + (isFrontCamera ? "前置" : "后置") + "镜头");
                        // The flag is flipped only after a successful switch, so a failed switch
                        // leaves the preview unchanged. For example, starting from true, one
                        // success sets false and a second sets true again.
                        mirror = !mirror;
                        localStreamRenderer.setMirror(mirror);
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        LorvitoLog.e("切换相机失败" + e.getLocalizedMessage());
                    }
                });
            }
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    /**
     * 取消数据流的推送
     */
    private void unpublish() {
        if (peerClient != null) {
            if (localStream != null) {
                peerClient.unpublish(localStream, destId, new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // A stop, logout or chat-stop callback may already have closed the stream.
                        if (localStream == null) return;
                        //先分离视图再关闭数据流
                        try {
                            // A detach failure is only printed; the stream is still closed
                            // afterwards.
                            localStream.detach(localStreamRenderer);
                        } catch (WoogeenIllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        localStream.close();
                        localStream = null;
                        //清空缓存数据
                        localStreamRenderer.cleanFrame();
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        LorvitoLog.e(e.getMessage());
                    }
                });
            }
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    /**
     * 数据流推送到服务器上
     */
    private void publish() {
        if (peerClient != null) {
            // The new stream is attached to the local preview before publishing, so the preview
            // runs while the publish is still pending.
            localStream = LocalStreamFactory.getLocalVideoStream();//创建本地数据流
            if (localStream != null) {
                try {
                    // If attaching fails, the error is only printed and publishing goes ahead
                    // without a preview.
                    localStream.attach(localStreamRenderer);
                } catch (WoogeenIllegalArgumentException e) {
                    e.printStackTrace();
                }
                PublishOptions opt = new PublishOptions();
                opt.setMaximumVideoBandwidth(1000);//设置视频的最大带宽
                peerClient.publish(localStream, destId, opt, new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        LorvitoLog.e(e.getMessage());
                        if (localStream != null) {
                            localStream.close();
                            localStream = null;
                            //清空缓存数据
                            localStreamRenderer.cleanFrame();
                        }
                    }
                });
            }
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    private void stop() {
        if (peerClient != null) {
            // The local stream is closed only when the stop succeeds; on failure it stays open.
            peerClient.stop(destId, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (localStream != null) {
                        localStream.close();
                        localStream = null;
                        //清空缓存数据
                        localStreamRenderer.cleanFrame();
                    }
                }

                @Override
                public void onFailure(WoogeenException e) {
                    LorvitoLog.e(e.getMessage());
                }
            });
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    private void invite() {
        if (peerClient != null) {
            // Only destId varies here; the other two fields are fixed literals.
            ID id = new ID("RESIDENT", destId, "123456789");
            peerClient.invite(id, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LorvitoLog.e("RTC INVITE onSuccess()");
                }

                @Override
                public void onFailure(WoogeenException e) {
                    LorvitoLog.e("RTC INVITE WoogeenException===" + e.toString());
                }
            });

        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }
    }

    private void logout() {
        if (peerClient != null) {
            // On success the local stream is released in the same way as in stop. This method does
            // not switch views.
            peerClient.disconnect(new ActionCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    if (localStream != null) {
                        localStream.close();
                        localStream = null;
                        //清空缓存数据
                        localStreamRenderer.cleanFrame();
                    }
                }

                @Override
                public void onFailure(WoogeenException error) {
                    Log.e("Lorvito-RTC", error.getMessage());
                }
            });
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");

        }


    }

    /**
     * 连接RTC服务器
     */
    private void login() {
        if (peerClient != null) {
            // The invite is called directly on the callback's thread rather than posted as an
            // INVITE message, so one LOGIN both connects and invites.
            peerClient.connect(PeerClientFactory.getRtcLoginConfig(), new ActionCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.e("Lorvito-RTC", "登录成功");
                    //查看监控
                    invite();
                }

                @Override
                public void onFailure(WoogeenException e) {
                    Log.e("Lorvito-RTC", "连接服务器失败" + e.getMessage());
                }
            });
        } else {
            Log.e("Lorvito-RTC", "peerClient is null !");
        }

    }

    @Override
    public void onInvited(String peerId) {
        // Invitations are only logged; this class never accepts or denies them.
        LorvitoLog.e("收到来自" + peerId + "单元门禁的视频邀请");
    }

    @Override
    public void onAccepted(String peerId) {
        LorvitoLog.e("接受了来自" + peerId + "的邀请");
        // Child index 1 of the animator is the in-call page and index 0 is the idle page; see
        // switchView.
        switchView(true);
    }

    @Override
    public void onDenied(String peerId) {
        LorvitoLog.e("收到来自peerId===" + peerId + "的拒绝");
        switchView(false);
    }

    @Override
    public void onStreamAdded(final RemoteStream stream) {
        LorvitoLog.e("添加了一个来自ID=" + stream.getRemoteUserId() + "的远程流");
        // The stream is kept so switchVoiceCall can later disable its video. It is never cleared.
        remoteStream = stream;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An attach failure is logged and leaves the remote view empty.
                try {
                    stream.attach(remoteStreamRenderer);
                } catch (WoogeenException e) {
                    LorvitoLog.e(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStreamRemoved(final RemoteStream stream) {
        LorvitoLog.e("视频流已被移除...");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cached frame is cleared before detaching, so the last remote picture
                    // does not stay on screen.
                    remoteStreamRenderer.cleanFrame();
                    stream.detach(remoteStreamRenderer);
                } catch (WoogeenIllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        // This part runs on the callback thread without waiting for the posted detach. It
        // re-attaches the local stream to its preview, and if that throws, it closes the stream
        // and drops it.
        if (localStream != null) {
            try {
                localStream.attach(localStreamRenderer);
            } catch (WoogeenIllegalArgumentException e) {
                e.printStackTrace();
                localStream.close();
                localStream = null;
                //清空缓存数据
                localStreamRenderer.cleanFrame();
            }
        }
        // These calls also run right away on the callback thread, while the posted block may not
        // have run yet.
        remoteStreamRenderer.cleanFrame();
        remoteStreamRenderer.destroyDrawingCache();
    }

    @Override
    public void onDataReceived(String peerId, String message) {

    }

    @Override
    public void onDisableVideo(String peerId) {
        // Only the remote picture is cleared; the remote stream stays attached to its renderer.
        remoteStreamRenderer.cleanFrame();
    }

    @Override
    public void onChatStopped(String peerId) {
        LorvitoLog.e("onChatStop:" + peerId);
        // Unlike onServerDisconnected, this callback also closes and drops the local stream, and
        // it clears both previews.
        switchView(false);
        if (localStream != null) {
            localStream.close();
            localStream = null;
        }
        remoteStreamRenderer.cleanFrame();
        localStreamRenderer.cleanFrame();
    }

    @Override
    public void onChatStarted(String peerId) {
        LorvitoLog.e("onChatStart:" + peerId);
        // Each chat start calls publishAudio directly, which replaces localStream with a new
        // audio-only stream. Because that stream has no video track, later VIDEO_TRACK messages
        // leave it unchanged.
        switchView(true);
        //每次连接成功就推送音频
        publishAudio();
    }


    @Override
    public void onServerDisconnected() {
        LorvitoLog.e("Rtc Server Disconnect...");
        // Both previews are cleared, but the local stream stays open and the remote renderer stays
        // attached.
        remoteStreamRenderer.cleanFrame();
        localStreamRenderer.cleanFrame();
        switchView(false);
    }

    /**
     * 在UI线程中切换页面
     *
     * @param isInCallState
     */
    private void switchView(final boolean isInCallState) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, isInCallState true gives index 1; if child 1 is already displayed,
                // setDisplayedChild is skipped, so no change is made to a page already showing.
                int index = isInCallState ? 1 : 0;
                if (index != animator.getDisplayedChild()) {
                    animator.setDisplayedChild(index);
                }
            }
        });

    }

    /**
     * The whole method is posted to the UI thread because it changes the renderer's visibility.
     */
    private void setVideoEnable(final boolean isVideoOpen) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An audio-only stream from publishAudio has no video track, so it is left as it is.
                if (localStream != null && !localStream.getMediaStream().videoTracks.isEmpty()) {
                    if (isVideoOpen) {
                        // Visibility and track state change together, so a hidden preview always
                        // matches a disabled track.
                        localStreamRenderer.setVisibility(View.VISIBLE);
                        // Each branch touches only the first video track.
                        localStream.getMediaStream().videoTracks.get(0).setEnabled(true);
                    } else {
                        localStreamRenderer.setVisibility(View.INVISIBLE);
                        localStream.getMediaStream().videoTracks.get(0).setEnabled(false);
                    }
                }
            }
        });

    }

    /**
     * 静音处理
     */
    private void setAudioEnable(boolean isAudioOpen) {
        // Runs on the handler's thread rather than the UI thread, and does nothing when no local
        // stream exists.
        if (localStream != null) {
            if (isAudioOpen) {
                localStream.enableAudio();
            } else {
                localStream.disableAudio();
            }
        }
    }

    /**
     * Switches to audio only on both sides. The local preview is detached, cleared and set to
     * GONE, local audio is enabled, and the stored remote stream's video is disabled.
     */
    private void switchVoiceCall() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (localStream != null) {
                    try {
                        localStream.detach(localStreamRenderer);
                        localStream.enableAudio();
                        // Only the first video track is disabled here, if the stream has one. The
                        // renderer is detached first, so no further local frames reach the view.
                        if (!localStream.getMediaStream().videoTracks.isEmpty()) {
                            localStream.getMediaStream().videoTracks.get(0).setEnabled(false);
                        }
                        localStreamRenderer.cleanFrame();
                        // GONE also gives up the preview's layout space, unlike INVISIBLE in
                        // setVideoEnable, which keeps it.
                        localStreamRenderer.setVisibility(View.GONE);
                    } catch (WoogeenIllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                // This runs even when there is no local stream or the local steps threw; it uses
                // the stream saved in onStreamAdded.
                if (remoteStream != null) {
                    remoteStream.disableVideo();
                }
            }
        });
    }
}
