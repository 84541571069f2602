/*
 * Backend stand-in for tests and the start command: the chip (dChip) side. Transaction uploads
 * (idempotent by uid), self-service POS sales, device logs, check-ins, and the refund host's
 * routes: refund requests, card refunds, donations, invoices, the sales list and the bank list.
 * The server's view of a chip's balance is the sum of the transactions it knows (Store.chip).
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ChipApi {

    private ChipApi() {
    }

    static void register(BackendServer server, Store s) {
        // {transactions:[{uid, event_id, dchip_id, transaction_number, type, balance, promo, token_detail,
        //  user_id?, operator_name, operator_dev_mac, status, lat?, lng?, created_time}]}
        server.on("POST", "/api/v2.0/dchip/transaction/sync", req -> {
            if (!req.body.has("transactions") || !req.body.get("transactions").isJsonArray())
                throw new ApiError(422, "The transactions field is required.");
            // one upload lists each transaction once
            Set<String> listed = new HashSet<>();
            for (JsonElement element : req.body.getAsJsonArray("transactions")) {
                String uid = Store.str(element.getAsJsonObject(), "uid");
                if (!Store.empty(uid) && !listed.add(uid)) throw new ApiError(422, "The transaction " + uid + " is listed twice.");
            }
            for (JsonElement element : req.body.getAsJsonArray("transactions")) {
                JsonObject in = element.getAsJsonObject();
                String uid = Store.str(in, "uid");
                if (Store.empty(uid)) continue;
                JsonObject known = s.transactions.get(uid);
                if (known != null) {                       // already here: only its status can change
                    known.addProperty("status", Store.num(in, "status"));
                    continue;
                }
                JsonObject t = new JsonObject();
                t.addProperty("id", s.nextId());
                t.addProperty("uid", uid);
                t.addProperty("trans_number", Store.str(in, "transaction_number"));
                t.addProperty("event_id", Store.num(in, "event_id"));
                t.addProperty("type", Store.num(in, "type"));
                t.addProperty("balance", Store.num(in, "balance"));
                t.addProperty("promo", Store.num(in, "promo"));
                t.addProperty("token_detail", Store.str(in, "token_detail"));
                t.addProperty("nfc_id", Store.str(in, "dchip_id"));
                t.addProperty("user_id", Store.num(in, "user_id"));
                t.addProperty("operator_name", Store.str(in, "operator_name"));
                t.addProperty("dev_mac", Store.str(in, "operator_dev_mac"));
                t.addProperty("status", Store.num(in, "status"));
                if (in.has("lat")) t.add("lat", in.get("lat"));
                if (in.has("lng")) t.add("lng", in.get("lng"));
                t.addProperty("created_time", Store.empty(Store.str(in, "created_time")) ? Store.now() : Store.str(in, "created_time"));
                t.add("items", new JsonArray());
                s.transactions.put(uid, t);
            }
            return new JsonPrimitive("success");
        });

        // a self-service POS sale with its items
        server.on("POST", "/api/v2.0/transactions/sync", req -> {
            String uid = req.required("uid");
            JsonObject event = s.requireEventById(req.num("event_id"));
            if (s.device(Store.eventId(event), req.str("dev_mac")) == null)
                throw new ApiError(404, "This device is not registered for the event.");
            JsonObject t = s.transactions.get(uid);
            if (t == null) {
                t = new JsonObject();
                t.addProperty("id", s.nextId());
                t.addProperty("uid", uid);
                t.addProperty("trans_number", s.nextNumber());
                t.addProperty("event_id", Store.eventId(event));
                t.addProperty("type", 2);
                t.addProperty("payment_type", 6);
                t.addProperty("status", 1);
                t.addProperty("balance", req.num("balance"));
                t.addProperty("tax", req.num("tax"));
                t.addProperty("promo", req.num("promo"));
                t.addProperty("token_detail", req.str("token_detail"));
                t.addProperty("nfc_id", req.str("nfc_id"));
                t.addProperty("dev_mac", req.str("dev_mac"));
                t.addProperty("operator_name", req.str("dev_name"));
                t.addProperty("created_time", Store.empty(req.str("created_time")) ? Store.now() : req.str("created_time"));
                JsonObject user = req.userOrNull();
                t.addProperty("user_id", user == null ? 0 : Store.num(user, "id"));
                s.transactions.put(uid, t);
            }
            t.addProperty("group_uid", req.str("group_uid"));
            t.addProperty("area_name", req.str("area_name"));
            t.add("items", req.body.has("items") && req.body.get("items").isJsonArray() ? req.body.getAsJsonArray("items") : new JsonArray());
            JsonObject result = new JsonObject();
            result.addProperty("uid", uid);
            result.addProperty("status", "success");
            return result;
        });

        server.on("POST", "/api/v2.0/dchip/logs", req -> {
            String dchipId = req.required("dchip_id");
            JsonObject log = req.body.deepCopy();
            log.addProperty("updated_time", Store.now());
            s.dchipLogs.put(dchipId, log);
            return null;
        });

        server.on("POST", "/api/v2.0/fpcheckin", req -> {
            s.requireEventById(req.num("event_id"));
            req.required("nfc_id");
            JsonObject checkIn = req.body.deepCopy();
            String uid = s.uid();
            checkIn.addProperty("check_in_uid", uid);
            checkIn.addProperty("created_time", Store.now());
            s.checkIns.put(uid, checkIn);
            return null;
        });

        server.on("POST", "/api/v2.0/fpcheckin/event/{event_id}/upload", req -> {
            s.requireEventById(req.intParam("event_id"));
            String uid = req.required("check_in_uid");
            JsonObject checkIn = req.body.deepCopy();
            checkIn.addProperty("event_id", req.intParam("event_id"));
            s.checkIns.put(uid, checkIn);
            return null;
        });

        server.on("GET", "/api/v2.0/transactions/event/{event_id}/dchip/{dchip_id}/can-be-refunded-by-stripe", req -> {
            JsonObject event = s.requireEventById(req.intParam("event_id"));
            JsonObject check = cardRefund(s, event, req.param("dchip_id"));
            JsonObject result = new JsonObject();
            result.addProperty("fee", (double) Store.num(check, "fee"));
            result.addProperty("amount_to_transfer", (double) Store.num(check, "amount_to_transfer"));
            result.addProperty("total_balance", (double) Store.num(check, "balance"));
            result.addProperty("refund_validation_by_stripe", Store.empty(Store.str(check, "refusal")));
            return result;
        });

        server.on("POST", "/api/v2.0/refunds/dchip-auto-refund-stripe", req -> {
            JsonObject event = s.requireEvent(req.body);
            String dchipId = req.required("dchip_id");
            JsonObject check = cardRefund(s, event, dchipId);
            if (!Store.empty(Store.str(check, "refusal"))) throw new ApiError(422, Store.str(check, "refusal"));
            JsonObject user = req.userOrNull();
            // The refund is stored as already done (refunded is true). No money goes back to the
            // card through Stripe, which a real card refund would do.
            JsonObject refund = new JsonObject();
            refund.addProperty("id", s.nextId());
            refund.addProperty("workflow_type", req.num("workflow_type"));
            refund.addProperty("event_id", Store.eventId(event));
            refund.addProperty("dchip_id", dchipId);
            refund.addProperty("_nfc_id", dchipId);
            refund.addProperty("created_time", Store.now());
            refund.addProperty("updated_time", Store.now());
            if (user != null) {
                refund.addProperty("name", Store.str(user, "first_name"));
                refund.addProperty("last_name_father", Store.str(user, "last_name"));
                refund.addProperty("email", Store.str(user, "email"));
                refund.addProperty("phone_number", Store.str(user, "phone"));
            }
            refund.addProperty("refunded", true);
            refund.addProperty("fee", Store.num(check, "fee"));
            refund.addProperty("balance", Store.num(check, "balance"));
            refund.addProperty("amount_to_transfer", Store.num(check, "amount_to_transfer"));
            s.refunds.add(refund);
            return Store.publicCopy(refund);
        });

        // refused requests answer a JSON string status (the app's list), accepted ones the request
        server.on("POST", "/api/refunds", req -> {
            JsonObject event = s.requireEvent(req.body);
            String nfcId = req.required("nfc_id");
            req.required("email");
            JsonObject config = config(event);
            if (!Store.bool(config, "is_refund")) throw new ApiError(422, "This event has no refunds.");
            Long start = Store.millis(Store.str(config, "initial_rr")), end = Store.millis(Store.str(config, "final_rr"));
            long now = System.currentTimeMillis();
            if (end != null && now > end) return new JsonPrimitive("expired");
            if (start != null && now < start) throw new ApiError(422, "Refund requests have not started yet.");
            if (refundOf(s, Store.eventId(event), nfcId) != null) return new JsonPrimitive("exist");
            long hours = Store.num(config, "restrict_refund_hours");
            if (hours > 0) {
                for (JsonObject t : s.transactions.values()) {
                    if (Store.num(t, "event_id") != Store.eventId(event) || !nfcId.equals(Store.str(t, "nfc_id")) || Store.num(t, "type") != 2) continue;
                    Long time = Store.millis(Store.str(t, "created_time"));
                    if (time != null && now - time < hours * 3600_000L) return new JsonPrimitive("restrict_refund_hours");
                }
            }
            long balance = req.num("balance");
            if (balance <= 0) throw new ApiError(422, "There is no balance to refund.");
            if (balance > Store.num(s.chip(Store.eventId(event), nfcId), "balance"))
                throw new ApiError(422, "The balance to refund is more than the chip holds.");
            JsonObject refund = req.body.deepCopy();
            refund.addProperty("id", s.nextId());
            refund.addProperty("uid", s.uid());
            refund.addProperty("event_id", Store.eventId(event));
            refund.addProperty("_nfc_id", nfcId);
            refund.addProperty("status", "pending");
            refund.addProperty("created_time", Store.now());
            s.refunds.add(refund);
            s.send(req.str("email"), "Refund request for " + req.str("email") + ": " + balance + " from chip " + nfcId + " (pending)");
            return Store.publicCopy(refund);
        });

        server.on("POST", "/api/donates", req -> {
            JsonObject event = s.requireEvent(req.body);
            String nfcId = req.required("nfc_id");
            long amount = req.num("amount");
            if (Store.empty(Store.str(config(event), "donation_organization_name")))
                throw new ApiError(422, "This event takes no donations.");
            if (amount <= 0) throw new ApiError(422, "The amount must be more than zero.");
            if (amount > Store.num(s.chip(Store.eventId(event), nfcId), "balance"))
                throw new ApiError(422, "The balance is not enough.");
            JsonObject log = s.dchipLogs.get(nfcId);
            int userId = log == null ? 0 : (int) Store.num(log, "user_id");
            JsonObject donation = s.newTransaction(Store.eventId(event), nfcId, userId, 9, 1, 6, amount, 0, "{}");
            return Store.publicCopy(donation);
        });

        server.on("POST", "/api/invoices", req -> {
            JsonObject event = s.requireEvent(req.body);
            String nfcId = req.required("nfc_id");
            String email = req.required("email");
            req.required("tax_id");
            List<String> uids = TransferApi.uids(req.str("sale_uids"));
            if (uids.isEmpty()) throw new ApiError(422, "No sales were chosen.");
            for (String uid : uids) {
                JsonObject t = s.transactions.get(uid);
                if (t == null || !nfcId.equals(Store.str(t, "nfc_id")) || Store.num(t, "event_id") != Store.eventId(event) || Store.num(t, "type") != 2)
                    throw new ApiError(404, "Sale " + uid + " not found.");
                for (JsonObject invoice : s.invoices)
                    if (TransferApi.uids(Store.str(invoice, "sale_uids")).contains(uid)) throw new ApiError(422, "Sale " + uid + " already has an invoice.");
            }
            JsonObject invoice = req.body.deepCopy();
            invoice.addProperty("id", s.nextId());
            invoice.addProperty("uid", s.uid());
            invoice.addProperty("event_id", Store.eventId(event));
            invoice.addProperty("sale_uids", String.join(",", uids));
            invoice.addProperty("status", "requested");
            invoice.addProperty("created_time", Store.now());
            s.invoices.add(invoice);
            s.send(email, "Invoice for " + email + ": sales " + String.join(",", uids) + " to tax id " + req.str("tax_id"));
            return Store.publicCopy(invoice);
        });

        // filter = {"nfc_id": "..."}: the chip's sales (with items) and its invoices
        server.on("GET", "/api/new/landing/nfc", req -> {
            JsonObject result = new JsonObject();
            String nfcId = null;
            try {
                nfcId = Store.str(JsonParser.parseString(req.query.getOrDefault("filter", "{}")).getAsJsonObject(), "nfc_id");
            } catch (RuntimeException ignored) {
                // not JSON: no chip
            }
            if (Store.empty(nfcId)) {
                result.addProperty("error_code", 1);
                return result;
            }
            JsonArray sales = new JsonArray();
            for (JsonObject t : s.transactions.values()) {
                if (nfcId.equals(Store.str(t, "nfc_id")) && Store.num(t, "type") == 2 && Store.num(t, "status") != 7)
                    sales.add(Store.publicCopy(t));
            }
            JsonObject transaction = new JsonObject();
            transaction.add("transactions", sales);
            result.add("transaction", transaction);
            JsonArray invoices = new JsonArray();
            for (JsonObject invoice : s.invoices)
                if (nfcId.equals(Store.str(invoice, "nfc_id"))) invoices.add(Store.publicCopy(invoice));
            result.add("invoices", invoices);
            return result;
        });

        server.on("POST", "/api/banks/clabe", req -> s.banks.deepCopy());
    }

    // ---------------------------------------------------------------------------------------

    private static JsonObject config(JsonObject event) {
        return event.has("config") ? event.getAsJsonObject("config") : new JsonObject();
    }

    private static JsonObject refundOf(Store s, int eventId, String nfcId) {
        for (JsonObject refund : s.refunds)
            if (Store.num(refund, "event_id") == eventId && nfcId.equals(Store.str(refund, "_nfc_id"))) return refund;
        return null;
    }

    /**
     * Whether the chip's balance can go back to the card that paid it: the event has refunds
     * within the request period, the chip was reloaded by card, has a balance and no refund yet.
     * The fee follows the app's rule (a percentage, else a whole-unit amount).
     */
    private static JsonObject cardRefund(Store s, JsonObject event, String nfcId) {
        JsonObject config = config(event);
        int eventId = Store.eventId(event);
        long balance = Store.num(s.chip(eventId, nfcId), "balance");
        long byCard = 0;
        for (JsonObject t : s.transactions.values()) {
            if (Store.num(t, "event_id") == eventId && nfcId.equals(Store.str(t, "nfc_id")) && Store.num(t, "type") == 1
                    && ("card".equals(Store.str(t, "_source")) || "gpay".equals(Store.str(t, "_source"))))
                byCard += Store.num(t, "balance");
        }
        long percent = Store.num(config, "refund_fee_percent");
        long fee = percent > 0 ? balance * percent / 100 : Store.num(config, "refund_fee_amount") * 100;
        String refusal = null;
        Long start = Store.millis(Store.str(config, "initial_rr")), end = Store.millis(Store.str(config, "final_rr"));
        long now = System.currentTimeMillis();
        if (!Store.bool(config, "is_refund")) refusal = "This event has no refunds.";
        else if ((start != null && now < start) || (end != null && now > end)) refusal = "This is not the refund period.";
        else if (refundOf(s, eventId, nfcId) != null) refusal = "This chip already has a refund.";
        else if (byCard <= 0) refusal = "This chip was not reloaded by card.";
        else if (balance - fee <= 0) refusal = "There is no balance to refund.";
        JsonObject check = new JsonObject();
        check.addProperty("balance", balance);
        check.addProperty("fee", fee);
        check.addProperty("amount_to_transfer", Math.max(0, balance - fee));
        if (refusal != null) check.addProperty("refusal", refusal);
        return check;
    }
}
