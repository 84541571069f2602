/*
 * Shows one or more access transfers, loaded from the local database by the uids passed in the
 * intent, one at a time as a QR code with a position counter and previous/next arrows. Opening the
 * screen beeps and fires three confetti bursts, and each touch on the confetti container fires
 * another burst at the touch point. Leaving through Continue or Back first asks for confirmation
 * and then returns RESULT_OK to the caller.
 */
package com.talvovik.cardholder.android.view.activity.access;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.ArrayList;

public class RedeemAccessActivity extends BaseActivity {
    public static final String TAG = "RedeemAccessActivity";

    /**
     * Filled by DBManager from the intent's uids; it has at least one entry whenever onCreate gets
     * past its finishing check.
     */
    private ArrayList<PATransfer> mTransfers;
    /**
     * Index of the transfer on screen, kept between 0 and mTransfers.size() - 1 by the
     * previous/next handlers.
     */
    private int currentTransferIndex;
    /**
     * Four theme colors shared by every confetti burst.
     */
    private int[] confetti_colors;

    private ImageView imgQRCode;
    private TextView txtAccessName;
    private TextView txtOperatorName;
    private TextView txtTimestamp;
    private TextView txtNumber;
    private TextView txtBalance;
    private RelativeLayout rlConfettiContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_access);
        initVariable();
        // initVariable finishes when no transfer was found; stopping here keeps updateUI from
        // calling get(0) on an empty list.
        if (isFinishing()) return;
        initUI();
        initBeepSound();
        // The beep and confetti play once on arrival, before the first transfer is drawn.
        playBeepSoundAndVibrate();
        showInitialConfetti();
        updateUI();
    }

    private void initVariable() {
        ArrayList<String> mTransferUids = getIntent().getStringArrayListExtra("transferUids");
        mTransfers = new ArrayList<>();

        // build an SQL "IN" list of quoted transfer uids
        StringBuilder uids = new StringBuilder();
        uids.append("(");
        for (int i = 0; i < mTransferUids.size(); i++) {
            // Each uid is wrapped in single quotes with any embedded quote doubled, so
            // ["a1","b'2"] becomes ('a1','b''2'); an empty list gives "()".
            uids.append("'").append(String.valueOf(mTransferUids.get(i)).replace("'", "''")).append("'");
            if (i < mTransferUids.size() - 1) {
                uids.append(",");
            }
        }
        uids.append(")");

        // The query results are appended into mTransfers rather than returned.
        DBManager.getInstance().getPATransfersByUids(uids.toString(), mTransfers);
        if (mTransfers.isEmpty()) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
        currentTransferIndex = 0;
        confetti_colors = new int[] {getResources().getColor(R.color.red, getTheme()), getResources().getColor(R.color.yellow, getTheme()), getResources().getColor(R.color.green, getTheme()), getResources().getColor(R.color.blue, getTheme())};
    }

    private void initUI() {
        imgQRCode = findViewById(R.id.img_qr_code);
        txtOperatorName = findViewById(R.id.txt_operator_name);
        txtTimestamp = findViewById(R.id.txt_timestamp);
        txtNumber = findViewById(R.id.txt_number);
        ImageView imgPrev = findViewById(R.id.img_prev);
        ImageView imgNext = findViewById(R.id.img_next);
        imgPrev.setOnClickListener(this);
        imgNext.setOnClickListener(this);

        txtAccessName = findViewById(R.id.txt_access_name);
        txtBalance = findViewById(R.id.txt_balance);

        Button btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);
        imgQRCode.setOnClickListener(this);

        rlConfettiContainer = findViewById(R.id.rl_confetti_container);
        // Every touch on the container is consumed by returning true, but only ACTION_DOWN starts
        // a burst, centered on the touch point.
        rlConfettiContainer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showConfetti((int) event.getX(), (int) event.getY());
            }
            return true;
        });
    }

    private void updateUI() {
        // Redraws every field from the transfer at currentTransferIndex; runs on open and after
        // each previous/next step.
        PATransfer currentTransfer = mTransfers.get(currentTransferIndex);
        String qrCode = QRUtil.getAccessQRCode(currentTransfer);
        if (StringHelper.isEmpty(qrCode)) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }

        try {
            // The QR content from QRUtil is rendered into a bitmap; a WriterException shows an
            // error and closes the screen.
            Bitmap bitmap = ImageUtil.generateQRCode(qrCode);
            imgQRCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
        txtOperatorName.setText(currentTransfer.dev_name);
        txtTimestamp.setText(currentTransfer.confirm_time);
        // One-based counter: index 1 of three transfers shows "2/3".
        txtNumber.setText((currentTransferIndex + 1) + "/" + mTransfers.size());

        txtAccessName.setText(StringHelper.getNullableString(currentTransfer.ticket_name));
        txtBalance.setText(StringHelper.getPACurrencySmall(currentTransfer.balance));
    }

    private void showInitialConfetti() {
        ViewTreeObserver observer = rlConfettiContainer.getViewTreeObserver();
        // Before the first layout pass the container measures 0 by 0, so the opening bursts wait
        // for the global layout callback.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int parentWidth = rlConfettiContainer.getMeasuredWidth();
                int parentHeight = rlConfettiContainer.getMeasuredHeight();
                // Three bursts at fixed fractions of the container; for a 1000 by 2000 pixel
                // container they land at (300,600), (700,600) and (500,1200).
                showConfetti((int) (parentWidth * 0.3), (int) (parentHeight * 0.3));
                showConfetti((int) (parentWidth * 0.7), (int) (parentHeight * 0.3));
                showConfetti((int) (parentWidth * 0.5), (int) (parentHeight * 0.6));
                // Removing the listener makes the opening bursts run once rather than on every
                // later layout.
                rlConfettiContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void showConfetti(int x, int y) {
        // Each burst gets its own 500 by 500 layout added to the container, offset by half its
        // size so that its local point (250,250) sits on (x,y); a tap at (400,900) places the box
        // at (150,650).
        RelativeLayout layoutConfetti = new RelativeLayout(this);
        layoutConfetti.setLayoutParams(new ViewGroup.LayoutParams(500, 500));
        layoutConfetti.setX(x - 250);
        layoutConfetti.setY(y - 250);
        rlConfettiContainer.addView(layoutConfetti);
        CommonConfetti.explosion(layoutConfetti, 250, 250, confetti_colors).oneShot();
    }

    @Override
    protected boolean onBackButtonPressed() {
        Finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_prev) {
            // These guards keep the index in range, so previous on the first transfer and next on
            // the last do nothing.
            if (currentTransferIndex > 0) {
                currentTransferIndex--;
                updateUI();
            }
        } else if (v.getId() == R.id.img_next) {
            if (currentTransferIndex < mTransfers.size() - 1) {
                currentTransferIndex++;
                updateUI();
            }
        } else if (v.getId() == R.id.btn_continue) {
            Finish();
        } else if (v.getId() == R.id.img_qr_code) {
            // Tapping the QR image passes the current transfer's QR string to a dialog.
            DialogUtil.QRCodeDialog(this, QRUtil.getAccessQRCode(mTransfers.get(currentTransferIndex)), new NotifyConfirm() {
                @Override
                public void onConfirm(Object obj) {
                    // nothing to do when the dialog closes
                }
            });
        }
    }

    private void Finish() {
        // The screen closes only after the user confirms; it then returns RESULT_OK with an empty
        // intent to its caller.
        DialogUtil.ConfirmDialog(this, getString(R.string.msg_confirm_access_qr), new NotifyConfirm() {
            @Override
            public void onConfirm(Object obj) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, true);
    }
}
