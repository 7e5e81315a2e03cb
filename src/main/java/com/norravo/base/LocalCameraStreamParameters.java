/*
 * Holds the capture settings for a local audio and/or video stream and turns them into WebRTC
 * objects. A static block counts the device cameras and records each one's facing once per class
 * load, and the constructor and setCamera pick camera ids from that list. Setters clamp fps,
 * resolution and orientation. Package-private getters pass the fields to getMediaConstraints and
 * getVideoCapturer, which read them as they stand at call time, so configure before calling those.
 */
package com.norravo.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Random;

import org.webrtc.MediaConstraints;
import org.webrtc.VideoCapturerAndroid;

public class LocalCameraStreamParameters
{
  
  private static final String TAG = "Examplo-LocalCameraStream";
  public static enum CameraType
  {
    BACK,
    FRONT,
    UNKNOWN;
  }

  /**
   * Read once at class load, so every later check uses this count.
   */
  private static int cameraNum = Camera.getNumberOfCameras();
  private static boolean hasCamera;
  /**
   * Indexed by camera id: entry i holds the facing reported for id i.
   */
  private static CameraType[] cameraList;
  

  private String mediaStreamName;
  private boolean hasInitOrientation;
  private int orientation;
  private int cameraId;
  private int fps;
  private int resolutionWidth;
  private int resolutionHeight;

  private boolean videoEnabled;
  private boolean audioEnabled;
  /**
   * Static, so each constructor call replaces it and all instances share the last handler
   * assigned.
   */
  private static VideoCapturerAndroid.CameraEventsHandler cameraEventsHandler;
  
  static
  {
    // Only the ids the device has are queried.
    cameraList = new CameraType[cameraNum];
    // With no cameras the array is empty and hasCamera stays false, so the video path of the
    // constructor and setResolution throw.
    if (cameraNum < 1) {
      hasCamera = false;
    } else {
    hasCamera = true;
    initCameraList();
    }
    }
  
  public LocalCameraStreamParameters(boolean video, boolean audio)
    throws WoogeenStreamException
  {
    // At least one of audio or video must be requested.
    if ((!video) && (!audio)) {
      throw new WoogeenStreamException("video and audio for stream parameters are set to false, actually, it needs set at least one parameter as true!", WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED);
    }
    this.hasInitOrientation = false;
    
    if (audio) {
      this.audioEnabled = true;
    }

    if (video)
    {
      if (!hasCamera) {
        throw new WoogeenStreamException("The device does not have a camera!", WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
      }
      // Video defaults are 30 fps, orientation 0 and 320x240.
      this.fps = 30;
      this.orientation = 0;

      this.cameraId = 0;
      // Picks the first front-facing id, else keeps 0; for example [BACK, FRONT] gives 1 and
      // [BACK] gives 0.
      for (int i = 0; i < cameraNum; i++) {
        if ((cameraList[i] == null) || (cameraList[i] != CameraType.FRONT)) {
          continue;
        }
        this.cameraId = i;
        break;
      }

      setResolution(320, 240);
      this.videoEnabled = true;
    }
    // Set whether or not video is enabled, as "Local" plus a signed int, for example "Local-42".
    this.mediaStreamName = randomName();
    
    
    
    // Every callback only logs the event.
    cameraEventsHandler = new VideoCapturerAndroid.CameraEventsHandler() {

      public void onFirstFrameAvailable() {
        Log.d(TAG, "onFirstFrameAvailable");
      }
      
      public void onCameraFreezed(String error) {
        Log.d(TAG, "onCameraFreezed " + error);
       
      }

      @Override
      public void onCameraClosed() {
        Log.d(TAG, "onCameraClosed ");
        
      }

      @Override
      public void onCameraError(String error) {
        Log.d(TAG, "onCameraError " + error);
      }

      @Override
      public void onCameraOpening(int cameraIndex) {
        Log.d(TAG, "onCameraOpening " + cameraIndex);
        
      }
    };
  }

  private static void initCameraList()
  {
    if (cameraNum == 0) {
        return;
    }
    
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i=0;i < cameraNum; ++i) {
      Camera.getCameraInfo(i, info);

      // Any facing other than back is recorded as FRONT.
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        cameraList[i] = CameraType.BACK;
      } else {
        cameraList[i] = CameraType.FRONT;
      }
    }
  }

  public static CameraType[] getCameraList()
  {
    return cameraList;
  }

  public void setResolution(int width, int height) throws WoogeenStreamException
  {
    if (!hasCamera) {
      throw new WoogeenStreamException("The device does not have a camera!", WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
    }

    // Positive sizes are kept and non-positive ones become 1 - value, so 0 gives 1 and -320 gives
    // 321.
    this.resolutionWidth = ((width <= 0) ? 1 - width : width);
    this.resolutionHeight = (height <= 0) ? 1 - height : height;
  }

  /**
   * Maps the default display's rotation constant to degrees and marks the orientation as set, so
   * getVideoCapturer applies it.
   */
  public void setDisplayOrientation(Context context)
  {
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int rotation = display.getRotation();
    switch (rotation) {
    case Surface.ROTATION_90:
      this.orientation = 90;
      break;
    case Surface.ROTATION_180:
      this.orientation = 180;
      break;
    case Surface.ROTATION_270:
      this.orientation = 270;
      break;
    default:
      this.orientation = 0;
    }

    this.hasInitOrientation = true;
  }

  private void setDisplayOrientation(int orientation)
  {
    this.hasInitOrientation = true;
    if (orientation > 0) {
      // Rounds to the nearest multiple of 90 and wraps into 0..270; for example 100 gives 90 and
      // 359 gives 0, while -100 gives (-145)/90 = -1 under truncation, then (-1 + 4) % 4 = 3, so
      // 270.
      this.orientation = ((45 + orientation) / 90 % 4 + 4) % 4 * 90;
    }
    else
      this.orientation = ((orientation - 45) / 90 % 4 + 4) % 4 * 90;
  }

  public void setFps(int fps)
  {
    // Values below 15 are raised to 15, with no upper cap.
    this.fps = (fps < 15 ? 15 : fps);
  }

  public void setCameraId(int id) throws WoogeenIllegalArgumentException
  {
    // Valid ids run from 0 to cameraNum - 1.
    if (!isIdLegal(id)) {
      throw new WoogeenIllegalArgumentException("Illegal camera ID!");
    }
    this.cameraId = id;
  }

  public void setCamera(CameraType camera) throws WoogeenStreamException
  {
    this.cameraId = 0;

    // Takes the first id with the requested facing; if none matches, cameraId has already been
    // reset to 0 before the throw.
    for (int i = 0; i < cameraNum; i++) {
      if (cameraList[i] == camera) {
        this.cameraId = i;
        return;
      }
    }

    throw new WoogeenStreamException("The device doesn't have any " + camera.name() + " camera.", WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
  }
  
  
  public String getMediaStreamName()
  {
    return this.mediaStreamName;
  }

  public void setMediaStreamName(String label)
  {
    // Null or empty labels leave the current name unchanged.
    if ((label != null) && (!label.equals(""))) {
      this.mediaStreamName = label;
    }
  }

  private String randomName()
  {
    Random random = new Random();
    return "Local" + random.nextInt();
  }

  private static boolean isIdLegal(int id)
  {
    if ((id < 0) || (id >= cameraNum)) {
      return false;
    }
    return true;
  }

  int getCameraId()
  {
    return this.cameraId;
  }

  int getFps()
  {
    return this.fps;
  }

  int getResolutionWidth() {
    return this.resolutionWidth;
  }

  int getResolutionHeight() {
    return this.resolutionHeight;
  }

  MediaConstraints getMediaConstraints() {
    MediaConstraints mediaConstraints = new MediaConstraints();
    Log.d(TAG, "Creating media constraints, width: " + this.resolutionWidth + ", height: " + this.resolutionHeight + ", fps: " + this.fps);
    
    // Equal min and max pin the exact resolution, while the frame rate gets only a maximum.
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(this.resolutionWidth)));
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", Integer.toString(this.resolutionWidth)));
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(this.resolutionHeight)));
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", Integer.toString(this.resolutionHeight)));
    
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(this.fps)));
    return mediaConstraints;
  }
  
  int getOrientation(){
    return orientation;
  }
  
  boolean hasVideo()
  {
    return videoEnabled;
  }
  
  boolean hasAudio()
  {
    return audioEnabled;
  }
  
  VideoCapturerAndroid getVideoCapturer() throws WoogeenStreamException
  {
    try {
      String cameraFacing = "front";
      int cameraOrientation = 0;
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
      // A front camera adds the display orientation to the sensor's and a back camera subtracts
      // it, mod 360; for a sensor at 270 and a display at 90, front gives 0 and back gives 180.
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        cameraFacing = "front";
        if (hasInitOrientation) {
        cameraOrientation = (cameraInfo.orientation + orientation) % 360;
        }
      } else {
        cameraFacing = "back";
        if (hasInitOrientation) {
        cameraOrientation = (360 + cameraInfo.orientation - orientation) % 360;
        }
      }
      
      // The device name is built from the id, facing and sensor orientation.
      VideoCapturerAndroid videoCapturer = VideoCapturerAndroid.create("Camera " + cameraId + ", Facing " + cameraFacing + ", Orientation " + cameraInfo.orientation, cameraEventsHandler);
      if (videoCapturer != null) return videoCapturer;

      throw new WoogeenStreamException("Cannot create video capturer", WoogeenStreamException.Code.STREAM_LOCAL_ACCESS_DENIED);
    }
    catch (RuntimeException e) {
      // A RuntimeException from the camera calls is printed and reported as the same access-denied
      // error as a null capturer.
      e.printStackTrace(); }
    throw new WoogeenStreamException("Cannot create video capturer", WoogeenStreamException.Code.STREAM_LOCAL_ACCESS_DENIED);
    
  }
}
