/*
 * Shows the event's operation QR code and lets the user share its text. The encoded string is
 * fetched from QRUtil.getOperationQRCode each time it is needed: onResume renders it as a bitmap
 * into the image view found in initUI, and the share card sends the same string as plain text
 * through a chooser.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;

public class ShareOperationQRFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = "ShareOperationQRFragment";
    private MainActivity activity;

    private ImageView imgQRCode;

    public ShareOperationQRFragment (){

    }
    /**
     * The activity stored here is replaced by requireActivity() in onCreateView.
     */
    public ShareOperationQRFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_operation_qr, container, false);
        // A fragment the system rebuilds through the empty constructor gets activity here.
        activity = (MainActivity) requireActivity();
        initVariable();
        initUI(view);
        return view;
    }

    private void initVariable() {
    }

    private void initUI(View view) {
        imgQRCode = view.findViewById(R.id.img_qr_code);

        TextView txtMessage = view.findViewById(R.id.txt_message);

        String eventName = CachedData.getString("event_name", "");
        // The message template is filled with the cached event name.
        txtMessage.setText(String.format(getString(R.string.msg_share_operation_qr), eventName));

        CardView cvShare = view.findViewById(R.id.btn_share);
        cvShare.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The code is regenerated on every resume, so the image follows the current value.
        updateView();
    }

    public void updateView() {
        // Skips the work when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }

        if (activity != null) {
            try {
                String messageToEncode = QRUtil.getOperationQRCode();
                // An empty code shows a toast and keeps any earlier image.
                if (StringHelper.isEmpty(messageToEncode)) {
                    Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }

                Bitmap bitmap = ImageUtil.generateQRCode(messageToEncode);
                imgQRCode.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void shareOperationQR() {
        String messageToEncode = QRUtil.getOperationQRCode();
        if (StringHelper.isEmpty(messageToEncode)) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Shares the encoded text, not the bitmap.
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageToEncode);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_operation_qr));
        startActivity(shareIntent);
    }

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }

        // Only the share card is handled here.
        if (v.getId() == R.id.btn_share) {
            shareOperationQR();
        }
    }
}
