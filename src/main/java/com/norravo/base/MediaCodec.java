/*
 * Enumerates the supported audio and video codec names.
 */
package com.norravo.base;

public class MediaCodec
{
  public static enum AudioCodec
  {
    PCMU, OPUS;
  }

  public static enum VideoCodec
  {
    VP8, H264;
  }
}
