/*
 * Keeps one chip's stored value in memory and encrypted in the cache. The value covers balance,
 * reload and promo amounts in cents, a counter, five token counts, three flags, a PIN and an
 * expiry value. init() creates the single static instance. Every instance method reads and writes
 * that static instance, not this. loadData decrypts the cached "ndata" string, using
 * DeviceUtil.getEventDChipId() as the AESCrypt password, and unpacks a fixed 24-byte big-endian
 * record; saveData packs and encrypts the same layout. updateByTransaction applies one transaction
 * and saves. RestoreDB rebuilds all state by replaying stored transactions in order.
 */
package com.talvovik.cardholder.android.model;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.scottyab.aescrypt.AESCrypt;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.SortList;
import com.talvovik.cardholder.android.common.utils.StringHelper;

import java.util.ArrayList;

public class ChipData {
    /**
     * Packed record layout: bytes 0-3 balance, 4-7 reload, 8-10 promo, 11 cnt, 12-16 tokens, 17-19
     * flags, 20-21 PIN, 22-23 expiry. loadData rejects any other length.
     */
    private static final int TOTAL_BYTES = 24;

    /**
     * Shared instance; it stays null until init() runs.
     */
    private static ChipData chipData;

    public long balance;    // Unit: cent
    public long reload;     // Unit: cent
    public long promo;      // Unit: cent
    public int cnt;         // Max 255
    public int token1;      // Max 255
    public int token2;      // Max 255
    public int token3;      // Max 255
    public int token4;      // Max 255
    public int token5;      // Max 255
    public boolean firstReloaded;
    public boolean isParent;
    public boolean openCashless;
    /**
     * Held as a decimal string. saveData packs it into 12 bits and loadData keeps it only when it
     * reads back as exactly three digits.
     */
    public String PIN;
    /**
     * Stored in two bytes, so only 0 to 65535 survives a save and load.
     */
    public long expiredDate;

    /**
     * Must run before getInstance is used. It replaces any earlier instance, so all fields start
     * from Java defaults before loading.
     */
    public static void init() {
        chipData = new ChipData();
        chipData.loadData();
    }

    public static synchronized ChipData getInstance() {
        return chipData;
    }

    /**
     * When nothing is cached, or the decoded record is not 24 bytes long, the method returns
     * without changing any field.
     */
    public void loadData() {
        String eventDChipId = DeviceUtil.getEventDChipId();
        String strData = CachedData.getString("ndata", "");

        boolean bAbnormal = false;
        byte[] byteData;
        String hexData;

        if (StringHelper.isEmpty(strData)) return;
        try {
            // A failed decrypt or hex parse jumps to the catch, which zeros only the amounts and
            // counters.
            hexData = AESCrypt.decrypt(eventDChipId, strData);
            byteData = DeviceUtil.HexStringToByteArray(hexData);

            if (byteData.length != TOTAL_BYTES) return;
            // Each byte is masked with 0xFF so negative Java bytes don't sign-extend. Example:
            // bytes 00 00 27 10 give 0x2710 = 10000 cents.
            chipData.balance = ((long) (byteData[0] & 0xFF) << 24) + ((long) (byteData[1] & 0xFF) << 16) + ((long) (byteData[2] & 0xFF) << 8) + ((long) (byteData[3] & 0xFF));
            chipData.reload = ((long) (byteData[4] & 0xFF) << 24) + ((long) (byteData[5] & 0xFF) << 16) + ((long) (byteData[6] & 0xFF) << 8) + ((long) (byteData[7] & 0xFF));
            // Promo uses only three bytes, so it tops out at 16,777,215 cents.
            chipData.promo = ((long) (byteData[8] & 0xFF) << 16) + ((long) (byteData[9] & 0xFF) << 8) + ((long) (byteData[10] & 0xFF));
            chipData.cnt = byteData[11] & 0xFF;
            chipData.token1 = byteData[12] & 0xFF;
            chipData.token2 = byteData[13] & 0xFF;
            chipData.token3 = byteData[14] & 0xFF;
            chipData.token4 = byteData[15] & 0xFF;
            chipData.token5 = byteData[16] & 0xFF;

            // The cached limits are in whole units and are scaled to cents; 100L keeps the product
            // a long. Example: the default 25000 becomes 2,500,000.
            long maxChipBalance = CachedData.getInt("max_chip_balance", 25000) * 100L;
            long maxChipPromo = CachedData.getInt("max_chip_promo", 10000) * 100L;

            // Values above the configured limits are treated as corrupted and reset below
            if (chipData.balance > maxChipBalance || chipData.promo > maxChipPromo) bAbnormal = true;

            // A flag reads true only when its byte is exactly 1.
            chipData.firstReloaded = (byteData[17] & 0xFF) == 1;
            chipData.isParent = (byteData[18] & 0xFF) == 1;
            chipData.openCashless = (byteData[19] & 0xFF) == 1;

            // The PIN is a 12-bit value built from the low 4 bits of byte 20 and all of byte 21.
            // Example: 0x01 and 0xF4 give 256 + 244 = 500, which becomes "500".
            int pin = (byteData[20] & 0x0F);
            pin = (pin << 8) + (byteData[21] & 0xFF);
            chipData.PIN = String.valueOf(pin);
            // Values under 100 or over 999 fail this check; an empty PIN saved as 0 reads back as
            // "0". In that case the PIN is cleared and openCashless is forced off.
            if (chipData.PIN.length() != 3) {
                chipData.openCashless = false;
                chipData.PIN = "";
            }

            chipData.expiredDate = ((long) (byteData[22] & 0xFF) << 8) + ((long) (byteData[23] & 0xFF));
        } catch (Exception e) {
            // clear() leaves the flags, PIN and expiredDate as far as they were parsed before the
            // failure.
            chipData.clear();
        }
        // Only balance and promo are tested against the limits. When either is over, reload, cnt
        // and the tokens are zeroed with them, while the flags, PIN and expiry are kept.
        if (bAbnormal) {
            chipData.balance = 0L;
            chipData.reload = 0L;
            chipData.promo = 0L;
            chipData.cnt = 0;
            chipData.token1 = 0;
            chipData.token2 = 0;
            chipData.token3 = 0;
            chipData.token4 = 0;
            chipData.token5 = 0;
        }
    }

    /**
     * Zeros the numeric counters of the shared instance only. The flags, PIN and expiredDate are
     * untouched, and nothing is saved.
     */
    public void clear() {
        chipData.balance = 0L;
        chipData.reload = 0L;
        chipData.promo = 0L;
        chipData.cnt = 0;
        chipData.token1 = 0;
        chipData.token2 = 0;
        chipData.token3 = 0;
        chipData.token4 = 0;
        chipData.token5 = 0;
    }

    /**
     * Each field is masked to its byte width, so balance and reload keep their low 32 bits, promo
     * its low 24 and each counter its low 8. A token count of 256 is written as 0. A balance of -1
     * is written as FF FF FF FF and reads back as 4,294,967,295.
     */
    public void saveData() {
        String eventDChipId = DeviceUtil.getEventDChipId();
        String hexStr = "";
        byte[] data = new byte[TOTAL_BYTES];

        data[0] = (byte) ((chipData.balance >> 24) & 0xFF);
        data[1] = (byte) ((chipData.balance >> 16) & 0xFF);
        data[2] = (byte) ((chipData.balance >> 8) & 0xFF);
        data[3] = (byte) ((chipData.balance) & 0xFF);
        data[4] = (byte) ((chipData.reload >> 24) & 0xFF);
        data[5] = (byte) ((chipData.reload >> 16) & 0xFF);
        data[6] = (byte) ((chipData.reload >> 8) & 0xFF);
        data[7] = (byte) ((chipData.reload) & 0xFF);
        data[8] = (byte) ((chipData.promo >> 16) & 0xFF);
        data[9] = (byte) ((chipData.promo >> 8) & 0xFF);
        data[10] = (byte) ((chipData.promo) & 0xFF);
        data[11] = (byte) ((chipData.cnt) & 0xFF);
        data[12] = (byte) ((chipData.token1) & 0xFF);
        data[13] = (byte) ((chipData.token2) & 0xFF);
        data[14] = (byte) ((chipData.token3) & 0xFF);
        data[15] = (byte) ((chipData.token4) & 0xFF);
        data[16] = (byte) ((chipData.token5) & 0xFF);

        data[17] = (byte) ((chipData.firstReloaded ? 1 : 0) & 0xFF);
        data[18] = (byte) ((chipData.isParent ? 1 : 0) & 0xFF);
        data[19] = (byte) ((chipData.openCashless ? 1 : 0) & 0xFF);

        // PIN must be empty or a decimal integer, because parseInt throws otherwise and this
        // method doesn't catch it. An empty PIN is written as 0.
        int pin = StringHelper.isEmpty(chipData.PIN) ? 0 : Integer.parseInt(chipData.PIN);
        // Only 12 bits are kept. Example: 500 becomes bH 0x01 and bL 0xF4.
        byte bH = (byte) ((pin >> 8) & 0x0F);
        byte bL = (byte) (pin & 0xFF);
        data[20] = bH;
        data[21] = bL;

        data[22] = (byte) ((chipData.expiredDate >> 8) & 0xFF);
        data[23] = (byte) ((chipData.expiredDate) & 0xFF);
        // If encryption throws, hexStr stays empty and that empty value is still cached. The next
        // loadData then returns early.
        try {
            hexStr = AESCrypt.encrypt(eventDChipId, DeviceUtil.ByteArrayToHexString(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        CachedData.setString("ndata", hexStr);
    }

    /**
     * cnt always rises by one, even for types missing from the switch, which change nothing else.
     * isVoid is read only for types 1, 2, 3 and 12, where it flips the direction. Example: a type
     * 2 with balance 500 takes 2000 to 1500, and the same transaction voided takes it to 2500.
     * State is saved after every call.
     */
    public void updateByTransaction(Transaction transaction, boolean isVoid) {
        chipData.cnt++;
        TokenAmount tokenAmount = new TokenAmount(transaction.token_detail);
        switch (transaction.type) {
            case 1:
                if (!isVoid) {
                    chipData.balance += transaction.balance;
                    chipData.reload += transaction.balance;
                    chipData.promo += transaction.promo;
                    chipData.token1 += tokenAmount.token1;
                    chipData.token2 += tokenAmount.token2;
                    chipData.token3 += tokenAmount.token3;
                    chipData.token4 += tokenAmount.token4;
                    chipData.token5 += tokenAmount.token5;
                    // Set the first time a non-void type 1 carries a positive balance; nothing
                    // here clears it.
                    if (transaction.balance > 0 && !chipData.firstReloaded) chipData.firstReloaded = true;
                } else {
                    chipData.balance -= transaction.balance;
                    chipData.reload -= transaction.balance;
                    chipData.promo -= transaction.promo;
                    chipData.token1 -= tokenAmount.token1;
                    chipData.token2 -= tokenAmount.token2;
                    chipData.token3 -= tokenAmount.token3;
                    chipData.token4 -= tokenAmount.token4;
                    chipData.token5 -= tokenAmount.token5;
                }
                break;
            // Types 2, 3 and 12 move balance, promo and tokens together and leave reload
            // unchanged.
            case 2:
            case 3:
            case 12:
                if (!isVoid) {
                    chipData.balance -= transaction.balance;
                    chipData.promo -= transaction.promo;
                    chipData.token1 -= tokenAmount.token1;
                    chipData.token2 -= tokenAmount.token2;
                    chipData.token3 -= tokenAmount.token3;
                    chipData.token4 -= tokenAmount.token4;
                    chipData.token5 -= tokenAmount.token5;
                } else {
                    chipData.balance += transaction.balance;
                    chipData.promo += transaction.promo;
                    chipData.token1 += tokenAmount.token1;
                    chipData.token2 += tokenAmount.token2;
                    chipData.token3 += tokenAmount.token3;
                    chipData.token4 += tokenAmount.token4;
                    chipData.token5 += tokenAmount.token5;
                }
                break;
            case 5:
            case 6:
                // For types 5 and 6 the status decides the direction: 10 adds, 9 or 1 subtracts,
                // and any other status changes only cnt.
                if (transaction.status == 10) {
                    chipData.balance += transaction.balance;
                    chipData.promo += transaction.promo;
                    chipData.token1 += tokenAmount.token1;
                    chipData.token2 += tokenAmount.token2;
                    chipData.token3 += tokenAmount.token3;
                    chipData.token4 += tokenAmount.token4;
                    chipData.token5 += tokenAmount.token5;
                } else if (transaction.status == 9
                        || transaction.status == 1) {
                    chipData.balance -= transaction.balance;
                    chipData.promo -= transaction.promo;
                    chipData.token1 -= tokenAmount.token1;
                    chipData.token2 -= tokenAmount.token2;
                    chipData.token3 -= tokenAmount.token3;
                    chipData.token4 -= tokenAmount.token4;
                    chipData.token5 -= tokenAmount.token5;
                }
                break;
            // Type 11 adds promo and tokens only; balance and reload stay the same.
            case 11:
                chipData.promo += transaction.promo;
                chipData.token1 += tokenAmount.token1;
                chipData.token2 += tokenAmount.token2;
                chipData.token3 += tokenAmount.token3;
                chipData.token4 += tokenAmount.token4;
                chipData.token5 += tokenAmount.token5;
                break;
            // Types 4 and 9 subtract like types 2, 3 and 12, and also set reload to zero whatever
            // it held.
            case 4:
                chipData.balance -= transaction.balance;
                chipData.promo -= transaction.promo;
                chipData.reload = 0;
                chipData.token1 -= tokenAmount.token1;
                chipData.token2 -= tokenAmount.token2;
                chipData.token3 -= tokenAmount.token3;
                chipData.token4 -= tokenAmount.token4;
                chipData.token5 -= tokenAmount.token5;
                break;
            case 9:
                chipData.balance -= transaction.balance;
                chipData.promo -= transaction.promo;
                chipData.reload = 0;
                chipData.token1 -= tokenAmount.token1;
                chipData.token2 -= tokenAmount.token2;
                chipData.token3 -= tokenAmount.token3;
                chipData.token4 -= tokenAmount.token4;
                chipData.token5 -= tokenAmount.token5;
                break;
        }

        saveData();
    }

    /**
     * Starts from cleared counters and replays every stored transaction, sorted by
     * SortList.sortTransactionASC, saving once at the end. The per-type rules match the non-void
     * path of updateByTransaction, but there is no void handling and firstReloaded is never
     * changed. Order matters because types 4 and 9 zero reload. Example: a type 1 for 1000
     * followed by a type 4 leaves reload at 0, while the reverse order leaves 1000.
     */
    public void RestoreDB() {
        chipData.clear();
        ArrayList<Transaction> listTransaction = new ArrayList<>();
        DBManager.getInstance().getTransactions(listTransaction);
        SortList.sortTransactionASC(listTransaction);

        for (Transaction transaction : listTransaction) {
            TokenAmount tokenAmount;

            // A status 7 transaction adds two to cnt and contributes no amounts.
            if(transaction.status == 7){
                chipData.cnt += 2;
                continue;
            }
            chipData.cnt++;
            tokenAmount = new TokenAmount(transaction.token_detail);
            switch (transaction.type) {
                case 1:
                    chipData.balance += transaction.balance;
                    chipData.promo += transaction.promo;
                    chipData.reload += transaction.balance;
                    chipData.token1 += tokenAmount.token1;
                    chipData.token2 += tokenAmount.token2;
                    chipData.token3 += tokenAmount.token3;
                    chipData.token4 += tokenAmount.token4;
                    chipData.token5 += tokenAmount.token5;
                    break;
                case 2:
                case 3:
                case 12:
                    chipData.balance -= transaction.balance;
                    chipData.promo -= transaction.promo;
                    chipData.token1 -= tokenAmount.token1;
                    chipData.token2 -= tokenAmount.token2;
                    chipData.token3 -= tokenAmount.token3;
                    chipData.token4 -= tokenAmount.token4;
                    chipData.token5 -= tokenAmount.token5;
                    break;
                case 5:
                case 6:
                    if (transaction.status == 10) {
                        chipData.balance += transaction.balance;
                        chipData.promo += transaction.promo;
                        chipData.token1 += tokenAmount.token1;
                        chipData.token2 += tokenAmount.token2;
                        chipData.token3 += tokenAmount.token3;
                        chipData.token4 += tokenAmount.token4;
                        chipData.token5 += tokenAmount.token5;
                    } else if (transaction.status == 9
                            || transaction.status == 1) {
                        chipData.balance -= transaction.balance;
                        chipData.promo -= transaction.promo;
                        chipData.token1 -= tokenAmount.token1;
                        chipData.token2 -= tokenAmount.token2;
                        chipData.token3 -= tokenAmount.token3;
                        chipData.token4 -= tokenAmount.token4;
                        chipData.token5 -= tokenAmount.token5;
                    }
                    break;
                case 11:
                    chipData.promo += transaction.promo;
                    chipData.token1 += tokenAmount.token1;
                    chipData.token2 += tokenAmount.token2;
                    chipData.token3 += tokenAmount.token3;
                    chipData.token4 += tokenAmount.token4;
                    chipData.token5 += tokenAmount.token5;
                    break;
                case 4:
                    chipData.balance -= transaction.balance;
                    chipData.promo -= transaction.promo;
                    chipData.reload = 0;
                    chipData.token1 -= tokenAmount.token1;
                    chipData.token2 -= tokenAmount.token2;
                    chipData.token3 -= tokenAmount.token3;
                    chipData.token4 -= tokenAmount.token4;
                    chipData.token5 -= tokenAmount.token5;
                    break;
                case 9:
                    chipData.balance -= transaction.balance;
                    chipData.promo -= transaction.promo;
                    chipData.reload = 0;
                    chipData.token1 -= tokenAmount.token1;
                    chipData.token2 -= tokenAmount.token2;
                    chipData.token3 -= tokenAmount.token3;
                    chipData.token4 -= tokenAmount.token4;
                    chipData.token5 -= tokenAmount.token5;
                    break;
            }
        }
        saveData();
    }

    /**
     * Sums the five in-memory token counters, which may exceed 255 each until saveData masks them.
     */
    public int getTokenCount() {
        return chipData.token1 + chipData.token2 + chipData.token3 + chipData.token4 + chipData.token5;
    }

    /**
     * The counts are passed as primitive ints, so changing the returned object doesn't alter this
     * state.
     */
    public TokenAmount tokenAmount() {
        return new TokenAmount(chipData.token1, chipData.token2, chipData.token3, chipData.token4, chipData.token5);
    }
}
