/*
 * Opens a camera preview that decodes only QR codes. It returns the first decoded text to the
 * launching activity under the "code" extra with RESULT_OK. The decoder, camera focus and optional
 * prompt text are set once in onCreate, and the view's camera is started in onResume and stopped
 * in onPause. A menu item toggles the torch, and a flag tracks its state because the view must be
 * told on or off explicitly. Callers launch this screen through BaseActivity.scanBarcode, which
 * supplies the "message" extra.
 */
package com.talvovik.cardholder.android.view.activity.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.Collections;
import java.util.List;

public class ScanBarcodeActivity extends BaseActivity {
    private DecoratedBarcodeView barcodeView;
    /**
     * Mirrors the torch state so each menu tap can choose the opposite call; it starts false.
     */
    private boolean isFlashOn;
    /**
     * Optional prompt from the launching intent; when it is null or empty the layout's own text
     * stays.
     */
    private String message;

    /**
     * Fires for each decoded frame in continuous mode, so the view is paused first to stop further
     * results from arriving before finish takes effect.
     */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            barcodeView.pause();
            // The beep plays only if initBeepSound already created the player in onCreate;
            // vibration is attempted either way.
            playBeepSoundAndVibrate();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", result.getText());
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode);

        // Order matters: initUI reads the message that initVariable stores.
        initVariable();
        initUI();
        initBeepSound();
    }

    private void initVariable() {
        isFlashOn = false;
        message = getIntent().getStringExtra("message");
    }

    private void initUI() {
        setActionBar(findViewById(R.id.toolbar), false, false, notify -> finish());

        barcodeView = findViewById(R.id.barcode_scanner);
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
        // Applies any scanner options carried by the launching intent before the decoder factory
        // below narrows the formats to QR only.
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Scanning keeps running until the callback pauses the view.
        barcodeView.decodeContinuous(callback);
        // Blanks the view's default status text; the prompt is shown in txt_message instead.
        barcodeView.getStatusView().setText("");
        barcodeView.getStatusView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        CameraSettings cameraSettings = new CameraSettings();
        // Macro focus suits codes held close to the lens.
        cameraSettings.setFocusMode(CameraSettings.FocusMode.MACRO);
        barcodeView.getBarcodeView().setCameraSettings(cameraSettings);

        TextView txtMessage = findViewById(R.id.txt_message);
        if (!StringHelper.isEmpty(message)) {
            txtMessage.setText(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here and released in onPause, so it is held only while the screen
        // is in front.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items fall through to the superclass unchanged.
        if (item.getItemId() == R.id.action_flash_light) {
            // Toggle the torch
            if (isFlashOn) {
                isFlashOn = false;
                barcodeView.setTorchOff();
            } else {
                isFlashOn = true;
                barcodeView.setTorchOn();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
