/*
 * Builds and shows the app's modal dialogs and bottom sheets from static helpers: messages,
 * confirmations, a QR code, amount, percentage and invoice input, event choice, a transfer notice
 * and share-flow sheets. Each method inflates a fresh layout, wires its buttons, shows the dialog
 * and reports the user's choice through a NotifyConfirm callback. The payload depends on the
 * method: null, a Long, an Integer, a String, a Map, an Event or a List. Cancel buttons, back
 * presses and swipes close without calling back, so callers only hear about confirms and, in
 * QRCodeDialog, about failures. State outside a single dialog is limited to the static countdown
 * field and CachedData values that AskInvoiceDialog and ScanQRAgainDialog read or write.
 */
package com.talvovik.cardholder.android.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.WriterException;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.view.RecyclerViewItemClickListener;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.ShareOptionItem;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.model.TokenInfo;
import com.talvovik.cardholder.android.model.TransferTicketResponse;
import com.talvovik.cardholder.android.view.adapter.ChooseEventAdapter;
import com.talvovik.cardholder.android.view.adapter.ShareOptionAdapter;
import com.talvovik.cardholder.android.view.adapter.ShareTicketAdapter;
import com.talvovik.cardholder.android.view.adapter.ShareTokenAdapter;
import com.talvovik.cardholder.android.view.adapter.TokenInfoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and each call inflates a new view and creates a new dialog; nothing is
 * reused between calls.
 */
public class DialogUtil {
	/**
	 * Shows a message with one button that only closes the dialog; the caller gets no signal when
	 * it closes.
	 */
	public static void AlertDialog(Context context, String text) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_alert, null);
		// The theme wrapper applies DialogTheme to this dialog only. setCancelable(false) stops
		// the back key and outside touches from closing it, so the button is the only way out.
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			// A transparent window background leaves only the inflated layout's own background
			// visible, instead of the default dialog frame.
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) alertDialogView.findViewById(R.id.txt_confirm_msg)).setText(text);
		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Same message dialog as above, but the button also fires the callback with null after
	 * dismissing.
	 */
	public static void AlertDialog(Context context, String text, NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_alert, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) alertDialogView.findViewById(R.id.txt_confirm_msg)).setText(text);
		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				notify.onConfirm(null);
			}
		});
		alertDialog.show();
	}

	/**
	 * Shows HTML rules text in a WebView, with one confirm button that dismisses and calls back
	 * with null.
	 */
	public static void AlertRulesDialog(Context context, String html, NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_rule, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((WebView) alertDialogView.findViewById(R.id.web_confirm_msg)).loadDataWithBaseURL(null,html, "text/html", "utf-8", null);
		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				notify.onConfirm(null);
			}
		});
		alertDialog.show();
	}

	/**
	 * Two-button confirmation where only confirm fires the callback, with null. When disableDirect
	 * is true, confirm starts disabled and grey for five seconds, so the user cannot accept at
	 * once.
	 */
	public static void ConfirmDialog(Context context, String text, NotifyConfirm notify, boolean disableDirect) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_confirm, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		final TextView txtConfirmMsg = ((TextView) alertDialogView.findViewById(R.id.txt_confirm_msg));
		txtConfirmMsg.setText(text);

		final Button btnConfirm = alertDialogView.findViewById(R.id.btn_confirm);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				notify.onConfirm(null);
			}
		});
		((Button) alertDialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss() would also run an OnCancelListener, but none is
				// set here, so the caller simply gets no callback.
				alertDialog.cancel();
			}
		});
		if (disableDirect) {
			btnConfirm.setEnabled(false);
			btnConfirm.setTextColor(ContextCompat.getColor(context, R.color.grey));
			// Five seconds in milliseconds, stored in the static field that the timer's ticks also
			// write.
			remainingTime = 5 * 1000;
			// Ticks every 1000 ms. The label shows whole seconds by integer division, so 4200 ms
			// left reads as "(4s)".
			new CountDownTimer(remainingTime, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					remainingTime = millisUntilFinished;
					btnConfirm.setText(context.getText(R.string.confirm) + " (" + remainingTime / 1000 + "s)");
				}

				@Override
				public void onFinish() {
					// On finish the label drops its seconds suffix, and confirm turns green and
					// becomes clickable.
					remainingTime = 0;
					btnConfirm.setText(R.string.confirm);
					btnConfirm.setTextColor(ContextCompat.getColor(context, R.color.green));
					btnConfirm.setEnabled(true);
				}
			}.start();
		}
		alertDialog.show();
	}

	/**
	 * Exit confirmation with its own layout and no message set here. Confirm dismisses and calls
	 * back with null; cancel just closes.
	 */
	public static void ConfirmExit(Context context, NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_finish, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				notify.onConfirm(null);
			}
		});
		((Button) alertDialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Renders the text as a QR code image. Empty text or an encoding failure shows a toast and
	 * calls back with null without ever showing the dialog. A normal confirm delivers the same
	 * null, so the caller cannot tell the two outcomes apart.
	 */
	public static void QRCodeDialog(Context context, String text, NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_qr_code, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		ImageView imgQrCode = ((ImageView) alertDialogView.findViewById(R.id.img_qr_code));
		if (StringHelper.isEmpty(text)) {
			Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
			// The dialog has not been shown yet, so dismissing here only makes sure it never
			// appears.
			alertDialog.dismiss();
			notify.onConfirm(null);
			return;
		}
		try {
			// generateQRCode throws WriterException when the text cannot be encoded; that path is
			// handled just like empty input.
			imgQrCode.setImageBitmap(ImageUtil.generateQRCode(text));
		} catch (WriterException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
			alertDialog.dismiss();
			notify.onConfirm(null);
			return;
		}
		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				notify.onConfirm(null);
			}
		});
		alertDialog.show();
	}

	/**
	 * Lists token info rows through TokenInfoAdapter with a close button; there is no callback.
	 */
	public static void TokenAmountDialog(Context context, List<TokenInfo> tokenInfos) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_token_amount, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		ListView lstTokens = alertDialogView.findViewById(R.id.lv_tokens);
		TokenInfoAdapter adapter = new TokenInfoAdapter(context, tokenInfos);
		lstTokens.setAdapter(adapter);

		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Asks for a donation amount for the named organization. When the amount lies between 1 and
	 * maxVal, it calls back with a Long in hundredths; maxVal must use the same hundredths unit.
	 */
	public static void InputDonationAmountDialog(final Context context, String organization, final long maxVal, final NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_input_donation_amount, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		final TextView tvOrganization = alertDialogView.findViewById(R.id.tv_organization);
		final EditText edtAmount = alertDialogView.findViewById(R.id.edt_amount);

		tvOrganization.setText(organization);
		// Select-all on focus lets typing replace the whole value rather than append to it.
		edtAmount.setSelectAllOnFocus(true);

		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String amountStr = edtAmount.getText().toString().replace(",", "");
					long amountVal = 0;
					// Converts the entered amount to hundredths, for example "12.34" becomes 1234
					// and "1,000.5" becomes 100050 after commas are dropped. It is read as a double,
					// so large amounts keep their cents; text that is no number throws and shows the
					// invalid-amount alert below. An empty field leaves 0, which the next check rejects.
					if (!amountStr.isEmpty()) amountVal = Math.round(Double.parseDouble(amountStr) * 100.0);
					// Zero or negative amounts, including an empty field, show a toast, clear the
					// input and keep the dialog open.
					if (amountVal <= 0) {
						Toast.makeText(context, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
						edtAmount.setText("");
						return;
					}
					// Both values are in hundredths. With maxVal 5000, entering "60" gives 6000
					// and is rejected, while "50" gives 5000 and passes.
					if (amountVal > maxVal) {
						Toast.makeText(context, R.string.error_donation_amount_large, Toast.LENGTH_SHORT).show();
						edtAmount.setText("");
						return;
					}
					DeviceUtil.closeKeyboard(context, edtAmount);
					alertDialog.dismiss();
					// The callback receives amountVal boxed as a Long, after the keyboard is
					// closed and the dialog dismissed.
					notify.onConfirm(amountVal);
				} catch (Exception e) {
					DialogUtil.AlertDialog(context, context.getString(R.string.error_invalid_amount), new NotifyConfirm() {
						@Override
						public void onConfirm(Object obj) {
							edtAmount.setText("");
						}
					});
				}
			}
		});
		((Button) alertDialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Collects an invoice email and tax data, with the email prefilled from CachedData under
	 * "email" (or empty). It calls back with a map keyed email, tax_id, tax_name and tax_address.
	 */
	public static void AskInvoiceDialog(final Context context, final NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_ask_invoice, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		final EditText edtEmail = alertDialogView.findViewById(R.id.edt_email);
		final EditText edtTaxId = alertDialogView.findViewById(R.id.edt_tax_id);
		final EditText edtTaxName = alertDialogView.findViewById(R.id.edt_tax_name);
		final EditText edtTaxAddress = alertDialogView.findViewById(R.id.edt_tax_address);

		String email = CachedData.getString("email", "");
		edtEmail.setText(email);
		edtEmail.setSelectAllOnFocus(true);
		edtTaxId.setSelectAllOnFocus(true);
		edtTaxName.setSelectAllOnFocus(true);
		edtTaxAddress.setSelectAllOnFocus(true);

		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strEmail = edtEmail.getText().toString();
				String strTaxId = edtTaxId.getText().toString();
				String strTaxName = edtTaxName.getText().toString();
				String strTaxAddress = edtTaxAddress.getText().toString();

				// Fields are checked in order and only the first failing one is reported. Email
				// must be a valid address; the others only non-empty.
				if (!StringHelper.isValidEmail(strEmail)) {
					Toast.makeText(context, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(strTaxId)) {
					Toast.makeText(context, R.string.error_invalid_tax_id, Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(strTaxName)) {
					Toast.makeText(context, R.string.error_invalid_tax_name, Toast.LENGTH_SHORT).show();
				} else if (StringHelper.isEmpty(strTaxAddress)) {
					Toast.makeText(context, R.string.error_invalid_tax_address, Toast.LENGTH_SHORT).show();
				} else {
					DeviceUtil.closeKeyboard(context);
					// These keys are what the caller reads back from the map, so renaming one
					// changes what the caller receives.
					Map<String, String> taxInfo = new HashMap<>();
					taxInfo.put("email", strEmail);
					taxInfo.put("tax_id", strTaxId);
					taxInfo.put("tax_name", strTaxName);
					taxInfo.put("tax_address", strTaxAddress);
					alertDialog.dismiss();
					notify.onConfirm(taxInfo);
				}
			}
		});
		((Button) alertDialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Lets the user pick one event from the list. Selection is read from each Event's is_selected
	 * flag at confirm time; this method never sets that flag. The dialog is cancelable, so back or
	 * an outside touch closes it without a callback.
	 */
	public static void ChooseEventDialog(final Context context, final List<Event> events, final NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_choose_event, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(true).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		ChooseEventAdapter eventAdapter = new ChooseEventAdapter(context, events);
		ListView lstEvents = alertDialogView.findViewById(R.id.lst_events);
		lstEvents.setAdapter(eventAdapter);

		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(view -> {
			Event selectedEvent = null;
			// The first flagged event in list order wins: if items 2 and 4 are flagged, item 2 is
			// returned.
			for (Event eventItem : events) {
				if (eventItem.is_selected) {
					selectedEvent = eventItem;
					break;
				}
			}
			// With nothing flagged, a toast asks the user to choose, and the dialog stays open.
			if (selectedEvent == null) {
				Toast.makeText(context, R.string.choose_event, Toast.LENGTH_SHORT).show();
				return;
			}
			// The callback runs before the dialog is dismissed, so it still sees the dialog open.
			notify.onConfirm(selectedEvent);
			alertDialog.dismiss();
		});
		alertDialog.show();
	}

	/**
	 * Reuses the confirm layout to ask whether to scan again, tracking the attempt count in
	 * CachedData under "dchip_scan_cnt".
	 */
	public static void ScanQRAgainDialog(Context context, int count, NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_confirm, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		final TextView txtConfirmMsg = ((TextView) alertDialogView.findViewById(R.id.txt_confirm_msg));
		final Button btnConfirm = alertDialogView.findViewById(R.id.btn_confirm);
		final Button btnCancel = alertDialogView.findViewById(R.id.btn_cancel);
		txtConfirmMsg.setText(R.string.str_scan_again);
		btnConfirm.setOnClickListener(view -> {
			// Stores the next attempt number before calling back with null, so count 2 is saved as
			// 3.
			CachedData.setInt("dchip_scan_cnt", count + 1);
			alertDialog.dismiss();
			notify.onConfirm(null);
		});
		btnCancel.setOnClickListener(view -> {
			// Declining resets the stored count to 0 and gives no callback.
			CachedData.setInt("dchip_scan_cnt", 0);
			alertDialog.cancel();
		});
		alertDialog.show();
	}

	/**
	 * Shows an incoming ticket transfer: the buyer's name in the message, plus the ticket image,
	 * name, date and transfer balance. It calls back with null on confirm. data, data.buyer,
	 * data.ticket and data.transfer are all dereferenced, so none may be null.
	 */
	public static void ConfirmTransferTicketDialog(final Context context, TransferTicketResponse data, NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_confirm_transfer_ticket, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView txtMsg = alertDialogView.findViewById(R.id.txt_msg);
		ImageView imgTicket = alertDialogView.findViewById(R.id.img_ticket);
		TextView txtTicketName = alertDialogView.findViewById(R.id.txt_ticket_name);
		TextView txtDate = alertDialogView.findViewById(R.id.txt_date);
		TextView txtBalance = alertDialogView.findViewById(R.id.txt_balance);
		// The message format receives one argument, the first and last name joined by a space.
		txtMsg.setText(String.format(context.getString(R.string.str_shared_ticket), data.buyer.first_name + " " + data.buyer.last_name));

		if (!StringHelper.isEmpty(data.ticket.image)) {
			// Glide loads the image asynchronously and center-cropped; the dialog does not wait
			// for it.
			Glide.with(context).load(data.ticket.image).centerCrop().into(imgTicket);
		} else {
			// Without an image, the view gets a light grey background as a placeholder. This
			// getColor overload taking a theme needs API level 23 or higher.
			imgTicket.setBackgroundColor(context.getResources().getColor(R.color.light_grey, context.getTheme()));
		}
		txtTicketName.setText(StringHelper.getNullableString(data.ticket.name));
		txtDate.setText(TimeHelper.getEMMMddTimeFromString(data.ticket.ticket_date));
		txtBalance.setText(StringHelper.getPACurrencySmall(data.transfer.balance));

		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				notify.onConfirm(null);
			}
		});
		alertDialog.show();
	}

	/**
	 * Asks for a percentage, prefilled with the given value, and calls back with an Integer from 0
	 * to 100 inclusive.
	 */
	public static void AskPercentageDialog(final Context context, final int percentage, final NotifyConfirm notify) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView = factory.inflate(R.layout.dlg_input_percentage, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme)).setView(alertDialogView).setCancelable(false).create();
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		final EditText edtPercentage = alertDialogView.findViewById(R.id.edt_percentage);

		edtPercentage.setText(String.valueOf(percentage));
		edtPercentage.setSelectAllOnFocus(true);

		((Button) alertDialogView.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String percentageStr = edtPercentage.getText().toString();
				int percentageVal = 0;

				// An empty field keeps 0, which passes the range check, so clearing the field and
				// confirming returns 0.
				if (!percentageStr.isEmpty()) percentageVal = StringHelper.decodeInt(percentageStr);
				// Out-of-range input such as 150 or -5 shows a toast, clears the field and keeps
				// the dialog open.
				if (percentageVal < 0 || percentageVal > 100) {
					Toast.makeText(context, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
					edtPercentage.setText("");
					return;
				}

				DeviceUtil.closeKeyboard(context);
				alertDialog.dismiss();
				notify.onConfirm(percentageVal);
			}
		});
		((Button) alertDialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Bottom sheet for choosing tickets to share through ShareTicketAdapter. Selection lives in
	 * each AccessType's isSelected and selectedCount fields on the caller's own list objects.
	 */
	public static void ShareTicketDialog(Context context, List<AccessType> tickets, NotifyConfirm notify) {
		BottomSheetDialog modalDialog = new BottomSheetDialog(context, R.style.BottomSheetTheme);
		// Cancelable, so a swipe, back press or outside touch closes the sheet without calling
		// back.
		modalDialog.setCancelable(true);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_overlay_share_ticket, null);
		modalDialog.setContentView(dialogView);

		ListView lstTickets = dialogView.findViewById(R.id.lst_tickets);
		ShareTicketAdapter adapter = new ShareTicketAdapter(context, tickets);
		lstTickets.setAdapter(adapter);

		TextView txtClear = dialogView.findViewById(R.id.txt_clear);
		CardView cardSelect = dialogView.findViewById(R.id.card_select);

		String text = context.getString(R.string.clear);
		SpannableString content = new SpannableString(text);
		// Underlines the whole localized "clear" label, from index 0 to its length, so it reads as
		// a link.
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		txtClear.setText(content);
		txtClear.setOnClickListener(view -> {
			// Clear zeros every selectedCount but leaves isSelected alone. The confirm filter
			// below still drops those entries, because their count is 0.
			for (AccessType ticket : tickets) {
				ticket.selectedCount = 0;
			}
			adapter.notifyDataSetChanged();
		});

		cardSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps only tickets that are selected with selectedCount from 1 up to count: with
				// count 3, a selectedCount of 4 or 0 is dropped. If none qualify, the callback
				// gets an empty list, never null.
				List<AccessType> selectedTickets = new ArrayList<>();
				for (AccessType ticket : tickets) {
					if (!ticket.isSelected) {
						continue;
					}
					if (ticket.selectedCount <= 0 || ticket.selectedCount > ticket.count) {
						continue;
					}
					selectedTickets.add(ticket);
				}
				DeviceUtil.closeKeyboard(context);
				modalDialog.dismiss();
				// The list holds the same AccessType objects as the input, not copies, so the
				// caller reads selectedCount from them.
				notify.onConfirm(selectedTickets);
			}
		});
		// On show, the sheet's container is given the content view's current height and set to
		// expanded, so it opens fully rather than at its peek height.
		modalDialog.setOnShowListener(dialogInterface -> {
			BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
			// design_bottom_sheet is the Material library's id for the frame that hosts the
			// content, so this lookup relies on that library's layout.
			FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
			BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
			int windowHeight = dialogView.getHeight();
			if (layoutParams != null) {
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);

			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		});
		modalDialog.show();
	}

	/**
	 * Same flow as ShareTicketDialog, applied to Token items through ShareTokenAdapter; Clear
	 * resets selectedCount the same way.
	 */
	public static void ShareTokenDialog(Context context, List<Token> tokens, NotifyConfirm notify) {
		BottomSheetDialog modalDialog = new BottomSheetDialog(context, R.style.BottomSheetTheme);
		modalDialog.setCancelable(true);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_overlay_share_token, null);
		modalDialog.setContentView(dialogView);

		ListView lstTokens = dialogView.findViewById(R.id.lst_tokens);
		ShareTokenAdapter adapter = new ShareTokenAdapter(context, tokens);
		lstTokens.setAdapter(adapter);

		TextView txtClear = dialogView.findViewById(R.id.txt_clear);
		CardView cardSelect = dialogView.findViewById(R.id.card_select);

		String text = context.getString(R.string.clear);
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		txtClear.setText(content);
		txtClear.setOnClickListener(view -> {
			for (Token token : tokens) {
				token.selectedCount = 0;
			}
			adapter.notifyDataSetChanged();
		});

		cardSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Token> selectedTokens = new ArrayList<>();
				for (Token token : tokens) {
					if (!token.isSelected) {
						continue;
					}
					// Same bounds rule: a token counts only when selectedCount is from 1 up to its
					// count. An empty result is passed as an empty list.
					if (token.selectedCount <= 0 || token.selectedCount > token.count) {
						continue;
					}
					selectedTokens.add(token);
				}
				DeviceUtil.closeKeyboard(context);
				modalDialog.dismiss();
				notify.onConfirm(selectedTokens);
			}
		});
		modalDialog.setOnShowListener(dialogInterface -> {
			BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
			FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
			BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
			int windowHeight = dialogView.getHeight();
			if (layoutParams != null) {
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);

			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		});
		modalDialog.show();
	}

	/**
	 * Final share step: shows how many items were selected and a horizontal row of share options.
	 * Tapping an option calls back with its adapter position as an Integer; the edit icon just
	 * closes the sheet, with no callback.
	 */
	public static void ShareFinalDialog(Context context, int count, List<ShareOptionItem> items, NotifyConfirm notify) {
		BottomSheetDialog modalDialog = new BottomSheetDialog(context, R.style.BottomSheetTheme);
		modalDialog.setCancelable(true);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_overlay_share_final, null);
		modalDialog.setContentView(dialogView);

		TextView txtSelected = dialogView.findViewById(R.id.txt_send_selected);
		// count fills the send_selected format string, so count 3 puts 3 into that sentence.
		txtSelected.setText(String.format(context.getString(R.string.send_selected), count));

		ImageView imgEdit = dialogView.findViewById(R.id.img_edit);
		imgEdit.setOnClickListener(view -> modalDialog.dismiss());

		ShareOptionAdapter adapter = new ShareOptionAdapter(context, items);
		RecyclerView rvOptions = dialogView.findViewById(R.id.rv_options);
		rvOptions.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
		rvOptions.setAdapter(adapter);
		// RecyclerViewItemClickListener turns touches on a row into a position, which is used here
		// to pick the option.
		rvOptions.addOnItemTouchListener(new RecyclerViewItemClickListener(context, (view, position) -> {
			modalDialog.dismiss();
			// position indexes the items list passed in, so the caller maps it back through that
			// same list.
			notify.onConfirm(position);
		}));

		// Same sizing as the other sheets: full content height, opened expanded.
		modalDialog.setOnShowListener(dialogInterface -> {
			BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
			FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
			BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
			int windowHeight = dialogView.getHeight();
			if (layoutParams != null) {
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		});
		modalDialog.show();
	}

	/**
	 * Bottom sheet asking for a recipient email. A valid address goes to the callback as a String;
	 * an invalid one shows a toast, clears the field and keeps the sheet open.
	 */
	public static void ShareInputEmailDialog(Context context, NotifyConfirm notify) {
		BottomSheetDialog modalDialog = new BottomSheetDialog(context, R.style.BottomSheetTheme);
		modalDialog.setCancelable(true);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_overlay_share_email, null);
		modalDialog.setContentView(dialogView);

		EditText edtEmail = dialogView.findViewById(R.id.edt_email);

		CardView cardSend = dialogView.findViewById(R.id.card_send);
		cardSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email = edtEmail.getText().toString();

				if (!StringHelper.isValidEmail(edtEmail.getText().toString())) {
					Toast.makeText(context, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
					edtEmail.setText("");
					return;
				}

				modalDialog.dismiss();
				notify.onConfirm(email);
			}
		});
		// Sizes the sheet to its content height and expands it on show, so the email field and
		// send card are in view without dragging.
		modalDialog.setOnShowListener(dialogInterface -> {
			BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
			FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
			BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
			int windowHeight = dialogView.getHeight();
			if (layoutParams != null) {
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		});
		modalDialog.show();
	}

	/**
	 * Milliseconds left on the ConfirmDialog countdown, written on each tick and set to 0 on
	 * finish. Because it is static, every ConfirmDialog shares one value, so countdowns running at
	 * the same time write the same field.
	 */
	private static long remainingTime;
}
