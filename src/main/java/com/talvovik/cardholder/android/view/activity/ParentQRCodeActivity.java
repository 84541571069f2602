/*
 * Shows the string passed in the "code" intent extra as a QR code image. onCreate reads the extra,
 * binds the views and then renders the bitmap, an order generateQRCode depends on because it needs
 * both qrCodeContent and imgQRCode set. If rendering fails, the activity shows a toast and closes
 * itself. Otherwise the continue button closes it and tapping the image opens a dialog with the
 * same content.
 */
package com.talvovik.cardholder.android.view.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class ParentQRCodeActivity extends BaseActivity {
    public static final String TAG = "ParentQRCodeActivity";

    private String qrCodeContent;
    private ImageView imgQRCode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_qr_code);

        initVariable();
        initUI();
        generateQRCode();
    }

    private void initVariable() {
        // Null when the extra is absent; that null is passed straight to ImageUtil.generateQRCode.
        qrCodeContent = getIntent().getStringExtra("code");
    }

    private void initUI() {
        imgQRCode = findViewById(R.id.img_qr_code);

        (findViewById(R.id.btn_continue)).setOnClickListener(this);

        imgQRCode.setOnClickListener(this);
    }

    private void generateQRCode() {
        try {
            Bitmap bmp = ImageUtil.generateQRCode(qrCodeContent);
            imgQRCode.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            // Finishing here keeps the screen from staying open without an image.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            finish();
        }
        else if (view.getId() == R.id.img_qr_code) {
            // The dialog's result callback does nothing, so closing the dialog leaves this screen
            // as it was.
            DialogUtil.QRCodeDialog(this, qrCodeContent, result -> {

            });
        }
    }
}
