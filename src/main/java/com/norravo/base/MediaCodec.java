package com.norravo.base;

public class MediaCodec
{
  /**
   * The audio codecs that can be selected for a stream.
   */
  public static enum AudioCodec
  {
    PCMU, OPUS;

    private AudioCodec()
    {
    }
  }

  /**
   * The video codecs that can be selected for a stream.
   */
  public static enum VideoCodec
  {
    VP8, H264;

    private VideoCodec()
    {
    }
  }
}
