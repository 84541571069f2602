/*
 * Shows the result screen for one stored transaction, found by the "uid" intent extra. onCreate
 * loads the transaction and picks a headline message in initVariable, and stops early if nothing
 * was found. It then fills the views, draws the transaction's QR code, plays the beep and fires
 * three confetti bursts once the layout has been measured. initUI must run before generateQRCode
 * and showInitialConfetti, because it assigns imgQRCode and rlConfettiContainer, which those
 * methods use. Every burst is drawn by showConfetti inside rlConfettiContainer, and each later tap
 * on that container adds another burst.
 */
package com.talvovik.cardholder.android.view.activity.virtualpos;

import android.content.res.Resources;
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
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

public class VirtualPosTransactionResultActivity extends BaseActivity {
    private RelativeLayout rlConfettiContainer;
    private Transaction transaction;
    private String message;

    /**
     * Four colours shared by every confetti explosion. They are filled in initVariable, so they
     * exist before the first burst.
     */
    private int[] confetti_colors;
    private ImageView imgQRCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_pos_transaction_result);

        initVariable();
        // When the lookup failed, initVariable has already shown a toast and called finish().
        // Returning here keeps the view and QR setup from dereferencing a null transaction.
        if (transaction == null) {
            return;
        }
        initUI();

        generateQRCode();
        initBeepSound();
        playBeepSoundAndVibrate();
        showInitialConfetti();
    }

    private void initVariable() {
        String uid = getIntent().getStringExtra("uid");

        transaction = DBManager.getInstance().getTransaction(uid);

        if (transaction == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // "You paid" is the default headline. Only the balance, refund and transfer types replace
        // it.
        message = getString(R.string.msg_you_paid);

        if (transaction.type == Transaction.TYPE_BALANCE) {
            message = getString(R.string.msg_you_reloaded);
        } else if (transaction.type == Transaction.TYPE_REFUND) {
            message = getString(R.string.msg_you_refunded);
        } else if (transaction.type == Transaction.TYPE_TRANSFER) {
            // For transfers the headline depends on status: 10 picks the received text, 9 picks
            // the transferred text, and any other status keeps the paid default.
            if (transaction.status == 10) {
                message = getString(R.string.msg_you_received);
            } else if (transaction.status == 9) {

                message = getString(R.string.msg_you_transferred);
            }
        }

        Resources resources = getResources();

        confetti_colors = new int[] {
                resources.getColor(R.color.red),
                resources.getColor(R.color.yellow),
                resources.getColor(R.color.green),
                resources.getColor(R.color.blue),
        };
    }

    private void initUI() {
        final TextView txtVendorName = findViewById(R.id.txt_vendor_name);
        final TextView txtMessage = findViewById(R.id.txt_msg);
        final TextView txtBalance = findViewById(R.id.txt_balance);
        final TextView txtPromo = findViewById(R.id.txt_promo);
        final TextView txtToken = findViewById(R.id.txt_token);

        txtVendorName.setText(transaction.operator_name);
        txtMessage.setText(message);
        txtBalance.setText(StringHelper.getCurrencySmall(transaction.balance));
        txtPromo.setText(StringHelper.getCurrencyNumber(transaction.promo));
        // The token field shows the count reported by a TokenAmount built from token_detail.
        txtToken.setText(String.valueOf((new TokenAmount(transaction.token_detail)).count()));

        imgQRCode = findViewById(R.id.img_qr_code);
        // The QR image is registered with this activity's onClick, which takes no action for it.
        imgQRCode.setOnClickListener(this);

        final Button btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        final TextView txtTransactionDate = findViewById(R.id.txt_transaction_date);
        txtTransactionDate.setText(TimeHelper.getEMMMddTimeFromString(transaction.created_time));

        rlConfettiContainer = findViewById(R.id.rl_confetti_container);
        // Every finger-down inside the container starts a burst centred on the touch point.
        // Returning true consumes the gesture, so the container keeps receiving its touch events.
        rlConfettiContainer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               showConfetti((int) event.getX(), (int) event.getY());
            }

            return true;
        });
    }

    private void generateQRCode() {
        String transactionQR = QRUtil.getTransactionQR(transaction);

        if (StringHelper.isEmpty(transactionQR)) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }

        try {
            Bitmap qrCodeBitmap = ImageUtil.generateQRCode(transactionQR);
            imgQRCode.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();

            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showInitialConfetti() {
        // Measured sizes are zero until the first layout pass, so the initial bursts are placed
        // from a global-layout callback rather than directly in onCreate.
        rlConfettiContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenWidth = rlConfettiContainer.getMeasuredWidth();
                int screenHeight = rlConfettiContainer.getMeasuredHeight();

                // Bursts go at 30%/30% (left), 70%/30% (right) and 50%/60% (centre) of the
                // container. For a 1000x2000 container that gives (300, 600), (700, 600) and (500,
                // 1200).
                int leftY = (int) (screenHeight * 0.3);
                int leftX = (int) (screenWidth * 0.3);

                int rightY = (int) (screenHeight * 0.3);
                int rightX = (int) (screenWidth * 0.7);

                int centerY = (int) (screenHeight * 0.6);
                int centerX = (int) (screenWidth * 0.5);

                showConfetti(leftX, leftY);
                showConfetti(rightX, rightY);
                showConfetti(centerX, centerY);

                // Removing the listener after the first pass stops later layouts from repeating
                // the initial bursts, including the layouts caused by adding confetti children.
                rlConfettiContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Each explosion gets its own 500x500 child layout, so every burst is positioned on its own.
     */
    private void showConfetti(int x, int y) {
        final int size = 500;
        // Shifting by half the size centres the child on (x, y). A tap at (400, 600) puts the
        // child's top-left corner at (150, 350).
        final float px = x - size / 2.0f;
        final float py = y - size / 2.0f;
        final int fetti_radius = 250;

        RelativeLayout relativeLayout = new RelativeLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setX(px);
        relativeLayout.setY(py);
        rlConfettiContainer.addView(relativeLayout);

        // 250 is passed as both explosion coordinates, which is the child's centre, so the burst
        // starts at the requested point. Each call leaves one more child in the container.
        CommonConfetti.explosion(relativeLayout, fetti_radius, fetti_radius, confetti_colors).oneShot();
    }

    @Override
    public void onClick(View v) {
        // Only the continue button's id finishes the activity; clicks from any other registered
        // view fall through.
        if (v.getId() == R.id.btn_continue) {
            finish();
        }
    }
}
