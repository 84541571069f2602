/*
 * Holds counts for five numbered token slots and converts them to and from a JSON object keyed "1"
 * to "5". The int constructor caps each count at 255, while the string constructor and addToken
 * store values as given. count, isEmpty and isInsufficient total or compare the slots. tokenDetail
 * writes only slots above zero, so when no count is negative, the string constructor reads its
 * output back into the same counts.
 */
package com.talvovik.cardholder.android.model;

import com.talvovik.cardholder.android.common.utils.StringHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TokenAmount implements Serializable {
    public int token1;
    public int token2;
    public int token3;
    public int token4;
    public int token5;

    public TokenAmount() {
    }

    /**
     * Each argument above 255 is cut to 255, so 300 stores 255; values at or below 255, including
     * negatives, pass through unchanged.
     */
    public TokenAmount(int one, int two, int three, int four, int five) {
        this.token1 = Math.min(one, 255);
        this.token2 = Math.min(two, 255);
        this.token3 = Math.min(three, 255);
        this.token4 = Math.min(four, 255);
        this.token5 = Math.min(five, 255);
    }

    public boolean isEmpty() {
        return count() == 0;
    }

    /**
     * Only positive slots are written, so all-zero counts give "{}". Key order comes from the
     * HashMap and is not fixed: token1 2 and token3 5 give the keys "1":2 and "3":5 in either
     * order.
     */
    public String tokenDetail() {
        Map<String, Integer> map = new HashMap<>();

        if (token1 > 0)
            map.put("1", token1);

        if (token2 > 0)
            map.put("2", token2);

        if (token3 > 0)
            map.put("3", token3);

        if (token4 > 0)
            map.put("4", token4);

        if (token5 > 0)
            map.put("5", token5);

        return new JSONObject(map).toString();

    }

    public int count() {
        return token1 + token2 + token3 + token4 + token5;
    }


    /**
     * A missing key leaves its slot at 0, and no 255 cap applies here. On a parse or type error
     * the exception is printed, and slots read before the error keep their values.
     */
    public TokenAmount(String tokenAmount_string) {
        token1 = 0;
        token2 = 0;
        token3 = 0;
        token4 = 0;
        token5 = 0;

        if (StringHelper.isEmpty(tokenAmount_string)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(tokenAmount_string);

            if (json.has("1")) {
                token1 = json.getInt("1");
            }

            if (json.has("2")) {
                token2 = json.getInt("2");
            }

            if (json.has("3")) {
                token3 = json.getInt("3");
            }

            if (json.has("4")) {
                token4 = json.getInt("4");
            }

            if (json.has("5")) {
                token5 = json.getInt("5");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any slot here is smaller than the same slot in the argument, which
     * must not be null. Holding 3,0,0,0,0 against 2,1,0,0,0 is insufficient because slot 2 holds 0
     * where 1 is needed.
     */
    public boolean isInsufficient(TokenAmount tokenAmount) {
        if (this.token1 < tokenAmount.token1) {
            return true;
        }

        if (this.token2 < tokenAmount.token2) {
            return true;
        }

        if (this.token3 < tokenAmount.token3) {
            return true;
        }

        if (this.token4 < tokenAmount.token4) {
            return true;
        }

        if (this.token5 < tokenAmount.token5) {
            return true;
        }

        return false;
    }


    /**
     * Token numbers outside 1 to 5 are ignored, and the new sum is not capped at 255.
     */
    public void addToken(int token_number, int token_quantity) {
        switch (token_number) {
            case 1:
                token1 += token_quantity;
                break;
            case 2:
                token2 += token_quantity;
                break;
            case 3:
                token3 += token_quantity;
                break;
            case 4:
                token4 += token_quantity;
                break;
            case 5:
                token5 += token_quantity;
                break;
        }
    }
}
