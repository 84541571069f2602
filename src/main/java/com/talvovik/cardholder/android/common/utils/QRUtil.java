/*
 * Builds and reads the pipe-delimited, AES-encrypted strings that the app shows and scans as QR
 * codes for the current event. Every builder except getOperationQRCode reads the event id and
 * profile values from CachedData, DeviceUtil, ChipData or DBManager, joins them with '|' and
 * encrypts the result with the cached event_option string as key. parseQRCode reverses this with
 * the same key, splits on '|' and picks a layout from the second field. Builders return an empty
 * string when no event id is cached, and parseQRCode reports its outcome through QRCode.status
 * instead of throwing.
 */
package com.talvovik.cardholder.android.common.utils;

import android.net.Uri;

import com.scottyab.aescrypt.AESCrypt;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.model.ActivityCode;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.FastPassCode;
import com.talvovik.cardholder.android.model.KidsCode;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.QRCode;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;

import org.json.JSONObject;

public class QRUtil {

    /**
     * Produces the holder's own code, fifteen fields in all: the event id and a literal 0, then
     * the chip id, balance, promo, token detail, cached ndata, first and last name, phone, email,
     * user code, age, access colors and the auto-tip setting, which is last and has no trailing
     * separator.
     */
    public static String getUserQRCode() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id == 0) return "";
        TokenAmount tokenAmount = ChipData.getInstance().tokenAmount();
        String dchip_id = DeviceUtil.getEventDChipId();
        String firstName = CachedData.getString("first name", "");
        String lastName = CachedData.getString("last name", "");
        String phoneNumber = CachedData.getString("phone number", "");
        String eMail = CachedData.getString("email", "");
        int age = DeviceUtil.getUserAge();
        String user_code = CachedData.getString("user code", "");
        String access_colors = DBManager.getInstance().getAccessColors();
        int auto_tip = CachedData.getInt("auto_tip", 0);

        // The order of the appends is the wire format: a reader splitting on '|' finds each value
        // by position, so inserting or reordering a field shifts every later index.
        String qr_code = "";
        qr_code += event_id + "|";
        qr_code += "0|";
        qr_code += dchip_id + "|";
        qr_code += ChipData.getInstance().balance + "|";
        qr_code += ChipData.getInstance().promo + "|";
        qr_code += tokenAmount.tokenDetail() + "|";
        qr_code += CachedData.getString("ndata","") + "|";
        qr_code += firstName + "|";
        qr_code += lastName + "|";
        qr_code += phoneNumber + "|";
        qr_code += eMail + "|";
        qr_code += user_code + "|";
        qr_code += age + "|";
        qr_code += access_colors + "|";
        qr_code += auto_tip;

        // The same cached event_option string is the key for every builder and for parseQRCode, so
        // a scanner must hold the same value to decrypt these codes.
        String key = CachedData.getString("event_option", "");

        try {
            qr_code = AESCrypt.encrypt(key, qr_code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qr_code;

    }

    /**
     * Decrypts and splits a scanned code, then fills part of QRCode according to the second field.
     * Access, CheckIn, CheckOut and Location fill fastPassCode, Activity fills activityCode, Kids
     * fills kidsCode, and any other value is read as a transaction whose second field is its uid.
     * Status 0 is success, 2 is any exception such as failed decryption or a bad number, and 3 is
     * an event id that differs from the cached one. isSave only affects the transaction branch.
     */
    public static QRCode parseQRCode(String qr_code, boolean isSave) {
        String[] fields;
        String key;
        int event_id = CachedData.getInt("event_id", 0);
        key = CachedData.getString("event_option", "");
        QRCode result = new QRCode();
        // Starts at 1 so that every early return on a too-short field list reports 1, unless a
        // branch sets its own code, as Kids does with 9.
        result.status = 1;
        try {
            qr_code = AESCrypt.decrypt(key, qr_code);
            // String.split drops trailing empty strings, so a code ending in empty fields yields
            // fewer entries than it has separators; the length checks below count what remains.
            fields = qr_code.split("\\|");
            if (fields.length < 2) {
                return result;
            }
            String type = fields[1];
            if (type.equals("Access") || type.equals("CheckIn") || type.equals("CheckOut")) {
                // Six fields are read: event id, type, device MAC, area name, operator name and a
                // comma list of access colors. Any further fields are ignored.
                if (fields.length < 6) return result;

                FastPassCode fastPassCode = new FastPassCode();
                int tmp_event_id = Integer.parseInt(fields[0]);
                // A code issued for another event is rejected with status 3 before any of its
                // fields is copied; every branch below repeats this check.
                if (tmp_event_id != event_id) {
                    result.status = 3;
                    return result;
                }
                fastPassCode.event_id = Integer.parseInt(fields[0]);
                fastPassCode.type = type;
                fastPassCode.dev_mac = fields[2];
                fastPassCode.area_name = fields[3];
                fastPassCode.operator_name = fields[4];

                // A color list such as " 1, 3" becomes {1, 3} after trimming; a single non-integer
                // entry rejects the whole code with status 1 rather than 2.
                try {
                    String[] color_strs = fields[5].split(",");
                    int[] colors = new int[color_strs.length];
                    for (int i = 0; i < color_strs.length; i ++) {
                        colors[i] = Integer.parseInt(color_strs[i].trim());
                    }

                    fastPassCode.access_colors = colors;

                } catch (NumberFormatException e) {
                    result.status = 1;
                    return result;
                }

                result.type = type;
                result.fastPassCode = fastPassCode;
                result.status = 0;

            } else if (type.equals("Location")) {
                // Location codes carry the same six fields as Access, plus latitude and longitude
                // in fields 6 and 7.
                if (fields.length < 8) return result;

                FastPassCode fastPassCode = new FastPassCode();
                int tmp_event_id = Integer.parseInt(fields[0]);
                if (tmp_event_id != event_id) {
                    result.status = 3;
                    return result;
                }
                fastPassCode.event_id = Integer.parseInt(fields[0]);
                fastPassCode.type = type;
                fastPassCode.dev_mac = fields[2];
                fastPassCode.area_name = fields[3];
                fastPassCode.operator_name = fields[4];

                try {
                    String[] color_strs = fields[5].split(",");
                    int[] colors = new int[color_strs.length];
                    for (int i = 0; i < color_strs.length; i++) {
                        colors[i] = Integer.parseInt(color_strs[i].trim());
                    }
                    fastPassCode.access_colors = colors;

                } catch (NumberFormatException e) {
                    result.status = 1;
                    return result;
                }

                // Unlike the color list, a malformed coordinate is not caught here and falls
                // through to the outer catch, which gives status 2.
                double lat = Double.parseDouble(fields[6]);
                double lng = Double.parseDouble(fields[7]);
                fastPassCode.lat = lat;
                fastPassCode.lng = lng;

                result.type = type;
                result.fastPassCode = fastPassCode;
                result.status = 0;
            } else if (type.equals("Activity")) {
                if (fields.length < 6) return result;

                ActivityCode activityCode = new ActivityCode();
                int tmp_event_id = Integer.parseInt(fields[0]);
                if (tmp_event_id != event_id) {
                    result.status = 3;
                    return result;
                }
                activityCode.event_id = Integer.parseInt(fields[0]);
                activityCode.dev_mac = fields[2];
                activityCode.area_name = fields[3];
                activityCode.device_name = fields[4];
                // Each comma-separated product entry is kept as a raw string, with no trimming or
                // number check.
                activityCode.productUIDList = fields[5].split(",");

                result.type = "Activity";
                result.activityCode = activityCode;
                result.status = 0;

            } else if (type.equals("Kids")) {
                // Kids is the only branch that demands an exact field count, and it answers a
                // wrong count with status 9 rather than 1, whether the code has 5 fields or 7.
                if (fields.length != 6) {
                    result.status = 9;
                    return result;
                }
                KidsCode kidsCode = new KidsCode();
                int tmp_event_id = Integer.parseInt(fields[0]);
                if (tmp_event_id != event_id) {
                    result.status = 3;
                    return result;
                }
                kidsCode.event_id = Integer.parseInt(fields[0]);
                kidsCode.dev_mac = fields[2];
                kidsCode.area_name = fields[3];
                kidsCode.operator_name = fields[4];
                kidsCode.pin = fields[5];
                result.type = type;
                result.kidsCode = kidsCode;
                result.status = 0;

            } else {
                // Transaction layout: 0 event id, 1 uid, 2 trans number, 3 type, 4 payment type, 5
                // status, 6 balance, 7 promo, 8 token detail, 9 NFC id, 10 device MAC, 11 operator
                // name. Field 12 is not read, and the optional fields 13 to 15 hold tip balance,
                // transferred balance and note. A code with fewer than 13 or more than 16 fields
                // returns status 1.
                if (fields.length < 13 || fields.length > 16) return result;

                // type is set before the event check, so a status 3 result from this branch still
                // names Transaction.
                result.type = "Transaction";
                Transaction tx = new Transaction();
                int tmp_event_id = Integer.parseInt(fields[0]);
                if (tmp_event_id != event_id) {
                    result.status = 3;
                    return result;
                }
                tx.event_id = Integer.parseInt(fields[0]);
                // An empty uid gives status 4, the same code as an NFC id mismatch below.
                if (StringHelper.isEmpty(fields[1])){
                    result.status = 4;
                    return result;
                }
                tx.uid = fields[1];
                tx.trans_number = fields[2];
                tx.type = Integer.parseInt(fields[3]);
                tx.payment_type = Integer.parseInt(fields[4]);
                tx.status = Integer.parseInt(fields[5]);
                tx.balance = Long.parseLong(fields[6]);
                tx.promo = Long.parseLong(fields[7]);
                tx.token_detail = fields[8];
                tx.nfc_id = fields[9];


                // The NFC id must match this device's event chip unless it is SPLIT_PAYMENT, is
                // empty on a type 2 transaction, or belongs to a type 6 transaction with status 9.
                // In those three cases it is replaced by the local chip id; any other mismatch
                // gives status 4.
                if (tx.nfc_id.equals("SPLIT_PAYMENT"))
                    tx.nfc_id = DeviceUtil.getEventDChipId();
                else if (tx.type == 2 && StringHelper.isEmpty(tx.nfc_id))
                    tx.nfc_id = DeviceUtil.getEventDChipId();
                else if (tx.type == 6 && tx.status == 9)
                    tx.nfc_id = DeviceUtil.getEventDChipId();
                else if (!tx.nfc_id.equals(DeviceUtil.getEventDChipId())){
                    result.status = 4;
                    return result;
                }
                tx.dev_mac = fields[10];
                tx.operator_name = fields[11];

                // Each optional field is parsed only when present: a 14-field code sets
                // tip_balance and leaves transferred_balance and note at their defaults.
                if (fields.length > 13)
                    tx.tip_balance = Long.parseLong(fields[13]);
                if (fields.length > 14)
                    tx.transferred_balance = Long.parseLong(fields[14]);
                if (fields.length > 15)
                    tx.note = fields[15];

                // The stored copy, looked up by uid, decides the result together with isSave. When
                // not saving, a transaction that is already stored gives status 6. When saving, it
                // must already be stored (else 7), must not have stored status 7 (else 6), and its
                // uid, trans number, device MAC, type, payment type, balance and promo must equal
                // the scanned values (else 5).
                Transaction stored_tx = DBManager.getInstance().getTransaction(tx.uid);
                if (!isSave){
                    if (stored_tx != null){
                        result.status = 6;
                        return result;
                    }
                }else {
                    if (stored_tx != null) {
                        if (stored_tx.status == 7){
                            result.status = 6;
                            return result;
                        } if (!stored_tx.uid.equals(tx.uid) ||
                                !stored_tx.trans_number.equals(tx.trans_number) ||
                                !stored_tx.dev_mac.equals(tx.dev_mac) ||
                                stored_tx.type != (tx.type) ||
                                stored_tx.payment_type != (tx.payment_type) ||
                                stored_tx.balance != (tx.balance) ||
                                stored_tx.promo != (tx.promo)) {
                            result.status = 5;
                            return result;
                        }

                    }else {
                        result.status = 7;
                        return result;
                    }
                }

                // This is the only point that attaches a transaction to the result; the rejections
                // above return without assigning it.
                result.status = 0;
                result.transaction = tx;

            }

        } catch (Exception e) {
            // Decryption failure, a non-numeric number field or any other runtime error ends here,
            // and status 2 replaces whatever code had been set.
            e.printStackTrace();
            result.status = 2;
        }
        return result;
    }

    /**
     * Encodes a transaction as sixteen fields. The event id comes first. Next come the
     * transaction's uid, trans number, type, payment type, status, balance, promo, token detail,
     * NFC id, device MAC and operator name. Last are the cached user code, age and ndata, and the
     * current ISO 8601 time.
     */
    public static String getTransactionQR(Transaction transaction) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id == 0) return "";
        String ndata = CachedData.getString("ndata", "");
        int age = DeviceUtil.getUserAge();
        String user_code = CachedData.getString("user code", "");

        String qr_code = "";

        qr_code += event_id + "|";
        qr_code += transaction.uid + "|";
        qr_code += transaction.trans_number + "|";
        qr_code += transaction.type + "|";
        qr_code += transaction.payment_type + "|";
        qr_code += transaction.status + "|";
        qr_code += transaction.balance + "|";
        qr_code += transaction.promo + "|";
        qr_code += transaction.token_detail + "|";
        qr_code += transaction.nfc_id + "|";
        qr_code += transaction.dev_mac + "|";
        qr_code += transaction.operator_name + "|";
        qr_code += user_code + "|";
        qr_code += age + "|";
        qr_code += ndata + "|";
        // The time is taken when the code is built, so two codes for the same transaction differ
        // in their last field and therefore in the encrypted output.
        qr_code += TimeHelper.getCurrentISO8601Time();

        String key = CachedData.getString("event_option", "");
        try {
            qr_code = AESCrypt.encrypt(key, qr_code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qr_code;
    }

    /**
     * Builds a thirteen-field code for a ticket transfer: second field 5, the transfer's uid,
     * balance and promo balance, and token detail from a new TokenAmount. These are followed by a
     * JSON object of ticket values, then name, phone, email, user code and age.
     */
    public static String getAccessQRCode(PATransfer accessTransfer) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id == 0) return "";

        String firstName = CachedData.getString("first name", "");
        String lastName = CachedData.getString("last name", "");
        String phoneNumber = CachedData.getString("phone number", "");
        String eMail = CachedData.getString("email", "");
        String user_code = CachedData.getString("user code", "");
        int age = DeviceUtil.getUserAge();

        String qr_code = "";

        TokenAmount tokenAmount = new TokenAmount();
        JSONObject ticket_detail = new JSONObject();
        try {
            ticket_detail.put("ticket_name", accessTransfer.ticket_name);
            // The JSON keys do not mirror the transfer's field names: online_details goes under
            // ticket_uid, and dev_name goes under operator_name.
            ticket_detail.put("ticket_uid", accessTransfer.online_details);
            ticket_detail.put("dev_mac", accessTransfer.dev_mac);
            ticket_detail.put("operator_name", accessTransfer.dev_name);
            ticket_detail.put("nfc_id", DeviceUtil.getEventDChipId());
            ticket_detail.put("check_in_uid", accessTransfer.check_in_uid);
            ticket_detail.put("color", accessTransfer.ticket_color);

        } catch (Exception e) {
            // A failed put is only logged; the object keeps the entries added before it, and the
            // code is still built.
            e.printStackTrace();
        }

        qr_code += event_id + "|";
        qr_code += "5|";
        qr_code += accessTransfer.uid + "|";
        qr_code += accessTransfer.balance + "|";
        qr_code += accessTransfer.promo_balance + "|";
        qr_code += tokenAmount.tokenDetail() + "|";
        qr_code += ticket_detail.toString() + "|";
        qr_code += firstName + "|";
        qr_code += lastName + "|";
        qr_code += phoneNumber + "|";
        qr_code += eMail + "|";
        qr_code += user_code + "|";
        qr_code += age;

        String key = CachedData.getString("event_option", "");

        try {
            qr_code = AESCrypt.encrypt(key, qr_code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qr_code;
    }

    /**
     * Builds a check-in or check-out code for a scanned fast pass in the same thirteen-field
     * layout as getAccessQRCode. check_in_uid fills the uid slot, both balance slots are 0, and
     * the JSON carries the pass's device MAC and operator name, this device's chip id and the
     * given color.
     */
    public static String getCheckInQRCode(String check_in_uid, FastPassCode fastPassCode, int color) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id == 0) return "";

        String firstName = CachedData.getString("first name", "");
        String lastName = CachedData.getString("last name", "");
        String phoneNumber = CachedData.getString("phone number", "");
        String eMail = CachedData.getString("email", "");
        String user_code = CachedData.getString("user code", "");
        int age = DeviceUtil.getUserAge();

        String qr_code = "";

        TokenAmount tokenAmount = new TokenAmount();
        JSONObject ticket_detail = new JSONObject();
        try {
            ticket_detail.put("dev_mac", fastPassCode.dev_mac);
            ticket_detail.put("operator_name", fastPassCode.operator_name);
            ticket_detail.put("nfc_id", DeviceUtil.getEventDChipId());
            ticket_detail.put("color", color);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any pass type other than CheckIn, including Location, gets 8.
        qr_code += event_id + "|";
        if (fastPassCode.type.equals("CheckIn")) {
            qr_code += "7|"; // check in
        } else {
            qr_code += "8|"; // access & check out
        }
        qr_code += check_in_uid + "|";
        qr_code += "0|";
        qr_code += "0|";
        qr_code += tokenAmount.tokenDetail() + "|";
        qr_code += ticket_detail.toString() + "|";
        qr_code += firstName + "|";
        qr_code += lastName + "|";
        qr_code += phoneNumber + "|";
        qr_code += eMail + "|";
        qr_code += user_code + "|";
        qr_code += age;

        String key = CachedData.getString("event_option", "");

        try {
            qr_code = AESCrypt.encrypt(key, qr_code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qr_code;
    }

    /**
     * Builds a thirteen-field code with second field 9 for a kids area. It carries the cached user
     * id and profile, this device's chip id and a wristband flag, which is 1 when isParent is true
     * and 0 otherwise. It ends with the device MAC and PIN taken from the scanned KidsCode.
     */
    public static String getParentQRCode(KidsCode kidsCode, boolean isParent) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id == 0) return "";

        int id = CachedData.getInt("user_id", 0);
        String firstName = CachedData.getString("first name", "");
        String lastName = CachedData.getString("last name", "");
        String phoneNumber = CachedData.getString("phone number", "");
        String eMail = CachedData.getString("email", "");
        String user_code = CachedData.getString("user code", "");
        int age = DeviceUtil.getUserAge();
        String nfc_id = DeviceUtil.getEventDChipId();

        String wristband = isParent ? "1" : "0";

        String qr_code = "";
        qr_code += event_id + "|";
        qr_code += "9|";
        qr_code += id + "|";
        qr_code += firstName + "|";
        qr_code += lastName + "|";
        qr_code += phoneNumber + "|";
        qr_code += eMail + "|";
        qr_code += user_code + "|";
        qr_code += age + "|";
        qr_code += nfc_id + "|";
        qr_code += wristband + "|";
        qr_code += kidsCode.dev_mac + "|";
        qr_code += kidsCode.pin;

        String key = CachedData.getString("event_option", "");

        try {
            qr_code = AESCrypt.encrypt(key, qr_code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qr_code;
    }

    /**
     * Unlike the other builders, this returns an unencrypted link: the cached event name,
     * URI-encoded, is the title and the current event uid is the event parameter. It does not
     * check for a cached event id.
     */
    public static String getOperationQRCode() {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        return "https://eventlink.example/?$canonical_url=eventsite.example&$og_title=" +
                Uri.encode(CachedData.getString("event_name","")) +
                "&$og_description=''&event=" + current_event_uid;
    }
}
