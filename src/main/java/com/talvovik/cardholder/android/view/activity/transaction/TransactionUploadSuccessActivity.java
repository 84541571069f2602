/*
 * Shows the result of a completed transaction, loaded from DBManager by the "uid" extra. It picks
 * a message from the transaction type and status, and fills in the operator, balance, promo, token
 * count, transaction number, date and a QR code. It then calls the beep/vibrate helpers and fires
 * three confetti bursts once the layout has been measured. Each later touch on the container adds
 * another burst at the touch point. Back and continue both close the screen through a confirm
 * dialog.
 */
package com.talvovik.cardholder.android.view.activity.transaction;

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
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class TransactionUploadSuccessActivity extends BaseActivity {

    public static final String TAG = "TransactionUploadSuccessActivity";

    private ImageView imgQRCode;
    private Transaction transaction;

    private RelativeLayout rlConfettiContainer;
    private String message;
    /**
     * These four colour values are filled in initVariable and passed to every explosion.
     */
    private int[] confetti_colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_upload_success);
        initVariable();
        // If no transaction matches the uid, initVariable has already finished the screen.
        // Skipping the rest avoids reading fields of a null transaction.
        if (transaction == null) return;
        initUI();
        generateQRCode();
        initBeepSound();
        playBeepSoundAndVibrate();
        showInitialConfetti();
    }

    private void initVariable(){
        String uid = getIntent().getStringExtra("uid");
        transaction = DBManager.getInstance().getTransaction(uid);
        if(transaction == null){
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The "paid" text is the default. A transfer keeps it unless its status is 10 ("received")
        // or 9 ("transferred"). So a TYPE_TRANSFER with status 10 shows msg_you_received, and with
        // status 3 it shows msg_you_paid.
        message = getString(R.string.msg_you_paid);
        if (transaction.type == Transaction.TYPE_BALANCE){
            message = getString(R.string.msg_you_reloaded);
        }
        else if (transaction.type == Transaction.TYPE_REFUND){
            message = getString(R.string.msg_you_refunded);
        }
        else if (transaction.type == Transaction.TYPE_TRANSFER){
            if (transaction.status == 10){
                message = getString(R.string.msg_you_received);
            } else if (transaction.status == 9){
                message = getString(R.string.msg_you_transferred);
            }
        }

        confetti_colors = new int[]{getResources().getColor(R.color.red), getResources().getColor(R.color.yellow), getResources().getColor(R.color.green), getResources().getColor(R.color.blue)};
    }

    private void initUI(){
        TextView txtOperatorName = findViewById(R.id.txt_operator);
        TextView txtMessage = findViewById(R.id.txt_msg);
        TextView txtBalance = findViewById(R.id.txt_balance);
        TextView txtPromo = findViewById(R.id.txt_promo);
        TextView txtToken = findViewById(R.id.txt_token);

        txtOperatorName.setText(transaction.operator_name);
        txtMessage.setText(message);
        txtBalance.setText(StringHelper.getCurrencySmall(transaction.balance));
        txtPromo.setText(StringHelper.getCurrencyNumber(transaction.promo));
        // TokenAmount is built from the stored token_detail. Only its count() is shown.
        TokenAmount tokenAmount = new TokenAmount(transaction.token_detail);
        txtToken.setText(String.valueOf(tokenAmount.count()));

        imgQRCode = findViewById(R.id.img_qr_code);
        imgQRCode.setOnClickListener(this);

        Button btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        TextView txtTransactionNumber = findViewById(R.id.txt_transaction_number);
        txtTransactionNumber.setText(String.format(getString(R.string.transaction_number), transaction.trans_number));

        TextView txtTransactionDate = findViewById(R.id.txt_transaction_date);
        txtTransactionDate.setText(TimeHelper.getEMMMddTimeFromString(transaction.created_time));

        rlConfettiContainer = findViewById(R.id.rl_confetti_container);
        // The listener returns true on every event so the container keeps receiving touches. Only
        // ACTION_DOWN starts a burst, at the raw touch coordinates, so a drag produces a single
        // burst.
        rlConfettiContainer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showConfetti((int) event.getX(), (int) event.getY());
            }
            return true;
        });
    }

    private void generateQRCode(){
        String qr_string = QRUtil.getTransactionQR(transaction);
        if(StringHelper.isEmpty(qr_string)){
            Toast.makeText(TransactionUploadSuccessActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }

        Bitmap bitmap;
        try {
            bitmap = ImageUtil.generateQRCode(qr_string);
            imgQRCode.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showInitialConfetti(){
        // Measured sizes are 0 until the first layout pass, so the bursts wait for a global-layout
        // callback. The listener removes itself so they fire once. For a 1000×2000 container, the
        // bursts land at (300,600), (700,600) and (500,1200).
        rlConfettiContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = rlConfettiContainer.getMeasuredWidth();
                int height = rlConfettiContainer.getMeasuredHeight();
                showConfetti((int) (width * 0.3), (int) (height * 0.3));
                showConfetti((int) (width * 0.7), (int) (height * 0.3));
                showConfetti((int) (width * 0.5), (int) (height * 0.6));
                rlConfettiContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Each call adds a new 500-px square child to the container, centred on (x,y). For x=300 and
     * y=600, setX(50) and setY(350) are used. The explosion starts at the square's own centre,
     * (250,250), so it appears at the point that was asked for.
     */
    private void showConfetti(int x, int y) {
        int confettiContainerSize = 500;
        RelativeLayout confettiContainer = new RelativeLayout(TransactionUploadSuccessActivity.this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(confettiContainerSize, confettiContainerSize);
        confettiContainer.setLayoutParams(params);
        confettiContainer.setX(x - confettiContainerSize / 2);
        confettiContainer.setY(y - confettiContainerSize / 2);
        rlConfettiContainer.addView(confettiContainer);
        CommonConfetti.explosion(confettiContainer, confettiContainerSize / 2, confettiContainerSize / 2, confetti_colors).oneShot();
    }

    private void confirmToClose(){
        // As in the failure screen, finish runs on any callback from the dialog, whatever
        // isConfirmed holds.
        DialogUtil.ConfirmDialog(this, getString(R.string.msg_confirm_transaction_qr), isConfirmed -> {
            finish();
        }, true);
    }

    @Override
    protected boolean onBackButtonPressed() {
        confirmToClose();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            confirmToClose();
        }
        else if(view.getId() == R.id.img_qr_code){
            // The dialog rebuilds the QR payload from the transaction instead of reusing the
            // bitmap already shown. Its result callback does nothing.
            DialogUtil.QRCodeDialog(this, QRUtil.getTransactionQR(transaction), result -> {});
        }
    }
}
