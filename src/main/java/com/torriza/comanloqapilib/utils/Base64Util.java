/*
 * Converts between Base64 text and images, raw bytes or UTF-8 strings, using Android's Base64 with
 * DEFAULT flags. The decoders treat bad input differently: the byte and message decoders catch
 * failures and return null or an empty string, while the bitmap decoder lets them propagate.
 */
package com.torriza.comanloqapilib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Util {

    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 is the maximum JPEG quality; a null bitmap skips this whole block
                // and the method returns null.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // DEFAULT output wraps lines every 76 characters, so the returned text contains
                // newlines.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] stringToDecodeByte(String pwd) {
        // 捕获解码异常，避免崩溃
        byte[] decodedBytes = null;
        try {
            decodedBytes = Base64.decode(pwd, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when decoding threw, so callers must check before use.
        return decodedBytes;
    }


    /**
     * 消息解码
     */
    public static String decodeMessage(String data){
        String str = "";
        if (!TextUtils.isEmpty(data)){
            try {
                byte[] decodedBytes = Base64.decode(data,Base64.DEFAULT);
                str = new String(decodedBytes,"UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  str;
    }
}
