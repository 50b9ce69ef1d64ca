/*
 * Shows the device's bind number from Utils.bindNo as text and, when there is one, as a square
 * black-and-white QR bitmap sized by a dimension resource. The views are looked up first and then
 * filled from the number, and encode turns a ZXing BitMatrix into pixels.
 */
package com.zallato.hd.gallery.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.remote.service.Utils;

/**
 * 绑定: the frame's bind number as a QR code for a phone to scan, and as text. Before the device
 * has signed in there is no number, and the screen says so.
 */
public class BindQrCodeActivity extends Activity {
    private static final String TAG = "BindQrCodeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_qrcode);
        qrCodeView = (ImageView) findViewById(R.id.bind_qrcode);
        bindNoView = (TextView) findViewById(R.id.bind_no);

        String bindNo = Utils.bindNo(this);
        // An empty or null number sets only the missing-number text and leaves the image view as
        // the layout has it.
        if (TextUtils.isEmpty(bindNo)) {
            bindNoView.setText(R.string.bind_no_missing);
        } else {
            bindNoView.setText(getResources().getString(R.string.bind_no, bindNo));
            // getDimensionPixelSize gives whole pixels, so the matrix and the bitmap share one
            // side length.
            int size = getResources().getDimensionPixelSize(R.dimen.bind_qrcode_size);
            try {
                qrCodeView.setImageBitmap(encode(bindNo, size));
            } catch (WriterException e) {
                Logger.e(TAG, "encode " + e);
            }
        }
    }

    private static Bitmap encode(String contents, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size);
        // The buffer is row-major: with size 200 the pixel at x=3, y=2 lands at index 2*200+3 =
        // 403.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // matrix.get takes the column and then the row, which matches the x, y order used
                // for the index.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    private ImageView qrCodeView;
    private TextView bindNoView;
}
