package com.norravo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;
import android.view.WindowManager;

import com.norravo.p2p.PeerClientTest;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {
    @Before
    public void cameras() {
        PeerClientTest.addCameras();
    }

    static String prefer(String sdp, String codec, boolean audio) throws Exception {
        Method method = PeerConnectionChannel.class.getDeclaredMethod("preferCodec", String.class, String.class, boolean.class);
        method.setAccessible(true);
        return (String) method.invoke(null, sdp, codec, audio);
    }

    @Test
    public void preferCodecMovesThePayloadTypeFirst() throws Exception {
        assertEquals("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 100 96 97\r\na=rtpmap:100 H264/90000\r\n",
                prefer("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 97 100\r\na=rtpmap:100 H264/90000", "H264", false));
        assertEquals("m=audio 9 RTP/SAVPF 0 111\r\na=rtpmap:0 PCMU/8000\r\n",
                prefer("m=audio 9 RTP/SAVPF 111 0\r\na=rtpmap:0 PCMU/8000\r\n", "PCMU", true));
        String noRtpMap = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n";
        assertEquals(noRtpMap, prefer(noRtpMap, "H264", false));
        String noVideo = "m=audio 9 RTP/SAVPF 111\r\na=rtpmap:100 H264/90000\r\n";
        assertEquals(noVideo, prefer(noVideo, "H264", false));
    }

    @Test
    public void streamParametersNeedAMediaAndDefaultToTheFrontCamera() throws Exception {
        try {
            new LocalCameraStreamParameters(false, false);
            fail();
        } catch (WoogeenStreamException e) {
            assertEquals(WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED, e.getCode());
        }
        LocalCameraStreamParameters parameters = new LocalCameraStreamParameters(true, false);
        assertEquals(1, parameters.getCameraId());
        assertEquals(320, parameters.getResolutionWidth());
        assertNotNull(parameters.getVideoCapturer());
        parameters.setCamera(LocalCameraStreamParameters.CameraType.BACK);
        assertEquals(0, parameters.getCameraId());
        assertNotNull(parameters.getVideoCapturer());
        try {
            parameters.setCameraId(2);
            fail();
        } catch (WoogeenIllegalArgumentException e) {
            assertEquals(0, parameters.getCameraId());
        }
    }

    @Test
    public void resolutionFpsAndOrientationAreNormalised() throws Exception {
        LocalCameraStreamParameters parameters = new LocalCameraStreamParameters(true, true);
        parameters.setResolution(0, -5);
        assertEquals(1, parameters.getResolutionWidth());
        assertEquals(6, parameters.getResolutionHeight());
        parameters.setFps(10);
        assertEquals(15, parameters.getFps());
        Method orientation = LocalCameraStreamParameters.class.getDeclaredMethod("setDisplayOrientation", int.class);
        orientation.setAccessible(true);
        int[][] cases = {{100, 90}, {315, 0}, {44, 0}, {45, 90}, {-100, 270}, {0, 0}};
        for (int[] c : cases) {
            orientation.invoke(parameters, c[0]);
            assertEquals("orientation " + c[0], c[1], parameters.getOrientation());
        }
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService("window");
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        parameters.setDisplayOrientation(RuntimeEnvironment.getApplication());
        assertEquals(270, parameters.getOrientation());
    }
}
