/*
 * Records a check-in or check-out in the local database as soon as the screen opens and starts
 * transaction sync. It then shows a QR code built from the new record's uid and the passed
 * fast-pass data. Confetti bursts at three points once the layout is measured, and again wherever
 * the user touches. Tapping the QR opens it in a dialog. Leaving by back or continue asks for
 * confirmation, and only a confirmed exit returns RESULT_OK.
 */
package com.talvovik.cardholder.android.view.activity.access;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jinatonic.confetti.CommonConfetti;
import com.google.zxing.WriterException;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.FastPassCode;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class CheckInActivity extends BaseActivity {

    public static final String TAG = "CheckInActivity";

    private RelativeLayout rlConfettiContainer;

    private FastPassCode fastPassCode;
    private String encryptedPayload;
    private int[] confetti_colors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);

        initVariable();
        // initVariable finishes the activity when no fastPassCode was passed. Stopping here keeps
        // initUI and the rest of setup from reading the null code.
        if (isFinishing()) return;

        initUI();
        initBeepSound();
        playBeepSoundAndVibrate();

        showInitialConfetti();
    }

    private void initVariable(){
        fastPassCode = (FastPassCode) getIntent().getExtras().get("fastPassCode");
        int edtAccessId = getIntent().getIntExtra("accessColor", 0);

        if (fastPassCode == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Any type other than exactly CheckIn is stored as CheckOut.
        String feedType = fastPassCode.type.equals("CheckIn")? "CheckIn" : "CheckOut";
        CheckIn checkIn = new CheckIn(feedType, DeviceUtil.getEventDChipId(), edtAccessId, fastPassCode.dev_mac, TimeHelper.getCurrentISO8601Time());
        // The entry is saved locally and sync is started before the QR is built. As a result, the
        // record exists even if the user never confirms leaving.
        DBManager.getInstance().addCheckIn(checkIn);
        App.startService("SYNC_TRANSACTIONS");

        // The payload carries checkIn.uid, which ties the displayed code to the stored record.
        encryptedPayload = QRUtil.getCheckInQRCode(checkIn.uid, fastPassCode, edtAccessId);

        // Shared palette for every burst drawn by showConfetti.
        confetti_colors = new int[]{
                getResources().getColor(R.color.red, getTheme()),
                getResources().getColor(R.color.yellow, getTheme()),
                getResources().getColor(R.color.green, getTheme()),
                getResources().getColor(R.color.blue, getTheme()),
        };
    }

    private void initUI(){
        ImageView imgQRCode = findViewById(R.id.img_qr_code);
        TextView txtMessage = findViewById(R.id.txt_message);
        TextView txtTimestamp = findViewById(R.id.txt_timestamp);
        TextView txtDeviceName = findViewById(R.id.txt_dev_name);
        TextView txtAreaName = findViewById(R.id.txt_area_name);

        if (fastPassCode.type.equals("CheckIn")) {
            txtMessage.setText(R.string.show_this_check_in_qr);
        } else {
            txtMessage.setText(R.string.show_this_check_out_qr);
        }

        try {
            imgQRCode.setImageBitmap(ImageUtil.generateQRCode(encryptedPayload));
        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
        imgQRCode.setOnClickListener(this);

        txtDeviceName.setText(fastPassCode.operator_name);
        txtAreaName.setText(fastPassCode.area_name);
        txtTimestamp.setText(TimeHelper.getCurrentISO8601Time());

        Button btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        rlConfettiContainer = findViewById(R.id.rl_confetti_container);
        // Returning true consumes the touch. Only the down event of each gesture adds a burst,
        // placed at the touch point.
        rlConfettiContainer.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                showConfetti((int) event.getX(), (int) event.getY());
            }
            return true;
        });
    }

    @Override
    protected boolean onBackButtonPressed(){
        Finish();
        return true;
    }

    private void showInitialConfetti(){
        // Measured sizes are zero until layout, so the bursts wait for the first global layout,
        // and the listener removes itself so it fires once. Example: a 1000 by 2000 container gets
        // bursts at (300, 600), (700, 600) and (500, 1200).
        rlConfettiContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int width = rlConfettiContainer.getMeasuredWidth();
                int height = rlConfettiContainer.getMeasuredHeight();
                showConfetti((int)(width * 0.3), (int)(height * 0.3));
                showConfetti((int)(width * 0.7), (int)(height * 0.3));
                showConfetti((int)(width * 0.5), (int)(height * 0.6));

                rlConfettiContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Each call adds a new 500 by 500 child view, offset by 250 so that its centre lands on (x,
     * y). The explosion starts from that centre.
     */
    private void showConfetti(int x, int y){
        RelativeLayout confettiAreaView = new RelativeLayout(this);
        confettiAreaView.setLayoutParams(new ViewGroup.LayoutParams(500, 500));
        confettiAreaView.setX(x - 250);
        confettiAreaView.setY(y - 250);
        rlConfettiContainer.addView(confettiAreaView);

        CommonConfetti.explosion(confettiAreaView, 250, 250, confetti_colors).oneShot();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            Finish();
        } else if (v.getId() == R.id.img_qr_code) {
            DialogUtil.QRCodeDialog(this, encryptedPayload, obj -> {});
        }
    }

    /**
     * setResult runs only inside the confirm callback, so declining keeps the user on the QR
     * screen.
     */
    private void Finish() {
        DialogUtil.ConfirmDialog(this, this.getString(R.string.msg_confirm_access_qr), obj -> {
            setResult(RESULT_OK, new Intent());
            finish();
        }, true);
    }
}
