/*
 * Reports a generated QR code bitmap, or a failure as an integer code.
 */
package com.torriza.comanloqapilib.interfaces;

import android.graphics.Bitmap;

public interface LorvitoQrcodeListener {
    void onSuccess(Bitmap bitmap);

    void onFail(int errorType);
}
