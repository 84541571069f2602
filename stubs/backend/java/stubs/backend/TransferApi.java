/*
 * Backend stand-in for tests and the start command: transfers. Ticket transfers (free tickets,
 * the lists the app syncs, deposit onto a chip, used, sent to a friend by e-mail, moved to another
 * device), balance/promo/token transfers (preloads) turned into chip credits, shares between
 * users, notification rewards and tickets paid with chip balance.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransferApi {

    private TransferApi() {
    }

    static void register(BackendServer server, Store s) {
        server.on("POST", "/api/v2.0/transfers/create-free-ticket-transfers", req -> {
            int userId = req.userId();
            JsonObject event = s.requireEvent(req.body);
            String accessCode = req.str("access_code") == null ? "" : req.str("access_code");
            Map<JsonObject, Integer> order = ticketOrder(s, event, detail(req.body, "reload_detail"), accessCode, userId);
            for (JsonObject type : order.keySet()) {
                if (Store.num(type, "price") != 0) throw new ApiError(422, Store.str(type, "name") + " is not free.");
            }
            String email = req.required("receipt_email");
            List<String> names = new ArrayList<>();
            for (Map.Entry<JsonObject, Integer> line : order.entrySet()) {
                for (int i = 0; i < line.getValue(); i++) {
                    JsonObject ticket = s.newTicket(Store.eventId(event), userId, line.getKey(), "free");
                    if (!Store.empty(req.str("referral_code"))) ticket.addProperty("referral_code", req.str("referral_code"));
                }
                names.add(line.getValue() + " x " + Store.str(line.getKey(), "name"));
            }
            s.send(email, "Receipt for " + email + ": free tickets " + String.join(", ", names));
            return new JsonPrimitive("success");
        });

        server.on("GET", "/api/v2.0/transfers/ticket/active/{event_uid}",
                req -> tickets(s, req, "ACTIVE"));

        // the user's tickets that are not being handed to someone else
        server.on("GET", "/api/v2.0/transfers/ticket/notinprogress/notexpired/{event_uid}",
                req -> tickets(s, req, "ACTIVE", "DEPOSIT", "USED", "CANCELED"));

        server.on("POST", "/api/v2.0/transfers/deposit", req -> {
            int userId = req.userId();
            String nfcId = req.required("nfc_id");
            JsonArray list = new JsonArray();
            for (String uid : uids(req.str("uids"))) {
                JsonObject transfer = ownTransfer(s, uid, userId);
                if (Store.num(transfer, "type") != 4) throw new ApiError(422, "Only tickets can be deposited.");
                String status = Store.str(transfer, "status");
                if (!"ACTIVE".equals(status) && !"DEPOSIT".equals(status)) throw new ApiError(422, "This ticket can not be deposited (" + status + ").");
                transfer.addProperty("status", "DEPOSIT");
                transfer.addProperty("_nfc_id", nfcId);
                transfer.addProperty("deposit_time", Store.now());
                transfer.addProperty("update_time", Store.now());
                list.add(Store.publicCopy(transfer));
            }
            return list;
        });

        server.on("POST", "/api/v2.0/transfers/event/{event_id}/ticket-used", req -> {
            JsonObject transfer = s.transfers.get(req.required("transfer_uid"));
            if (transfer == null || Store.num(transfer, "event_id") != req.intParam("event_id"))
                throw new ApiError(404, "Ticket not found.");
            transfer.addProperty("status", "USED");
            transfer.addProperty("confirm_time", Store.empty(req.str("used_time")) ? Store.now() : req.str("used_time"));
            if (req.str("dev_mac") != null) transfer.addProperty("dev_mac", req.str("dev_mac"));
            transfer.addProperty("update_time", Store.now());
            return null;
        });

        // the ticket waits for the friend, who gets a link with its uid (ticket_invited_qr)
        server.on("POST", "/api/v2.0/transfers/ticket/friend-invite/email", req -> {
            int userId = req.userId();
            JsonObject transfer = ownTransfer(s, req.required("transfer_uid"), userId);
            String email = req.required("friend_email");
            String status = Store.str(transfer, "status");
            if (Store.num(transfer, "type") != 4 || (!"ACTIVE".equals(status) && !"DEPOSIT".equals(status)))
                throw new ApiError(422, "This ticket can not be sent (" + status + ").");
            transfer.addProperty("status", "IN_PROGRESS");
            transfer.addProperty("_invite_email", email);
            transfer.addProperty("_from_user", userId);
            transfer.remove("_nfc_id");
            transfer.addProperty("update_time", Store.now());
            JsonObject event = s.eventById(Store.num(transfer, "event_id"));
            s.send(email, "Ticket invite for " + email + ": {base}/link?ticket_invited_qr=" + Store.str(transfer, "uid")
                    + "&event=" + Store.str(event, "uid"));
            return new JsonPrimitive("Success");
        });

        server.on("POST", "/api/v2.0/transfers/ticket/friend-invite/validate", req -> {
            req.user();
            JsonObject transfer = invitedTicket(s, req.required("transfer_uid"));
            return ticketResponse(s, s.users.get((int) Store.num(transfer, "_from_user")), transfer);
        });

        server.on("POST", "/api/v2.0/transfers/ticket/friend-invite/accept", req -> {
            int userId = req.userId();
            JsonObject transfer = invitedTicket(s, req.required("transfer_uid"));
            transfer.addProperty("user_id", userId);
            transfer.addProperty("status", "ACTIVE");
            transfer.remove("_invite_email");
            transfer.addProperty("update_time", Store.now());
            if (!Store.empty(req.str("receipt_email")))
                s.send(req.str("receipt_email"), "Receipt for " + req.str("receipt_email") + ": ticket " + Store.str(transfer, "ticket_name") + " accepted");
            return new JsonPrimitive("success");
        });

        // off this chip: it becomes ACTIVE again, for the same user's other device
        server.on("POST", "/api/v2.0/transfers/ticket/transfer-ticket-to-another-device", req -> {
            JsonObject user = req.user();
            JsonObject transfer = ownTransfer(s, req.required("transfer_uid"), (int) Store.num(user, "id"));
            if ("USED".equals(Store.str(transfer, "status"))) throw new ApiError(422, "This ticket has been used.");
            transfer.addProperty("status", "ACTIVE");
            transfer.remove("_nfc_id");
            transfer.addProperty("update_time", Store.now());
            return ticketResponse(s, user, transfer);
        });

        server.on("GET", "/api/v2.0/transfers/balance/active/{event_uid}/all", req -> {
            int userId = req.userId();
            int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
            JsonArray list = new JsonArray();
            for (JsonObject transfer : s.transfers.values()) {
                if (Store.num(transfer, "type") == 4 || Store.num(transfer, "user_id") != userId) continue;
                if (Store.num(transfer, "event_id") != eventId || !"ACTIVE".equals(Store.str(transfer, "status"))) continue;
                JsonObject item = new JsonObject();
                item.add("transfer", Store.publicCopy(transfer));
                list.add(item);
            }
            return list;
        });

        // each preload becomes one credit transaction of the chip
        server.on("POST", "/api/v2.0/transfers/use-balance-by-dchip/all", req -> {
            int userId = req.userId();
            String nfcId = req.required("nfc_id");
            JsonArray list = new JsonArray();
            for (String uid : uids(req.str("uids"))) {
                JsonObject transfer = ownTransfer(s, uid, userId);
                if (Store.num(transfer, "type") == 4 || !"ACTIVE".equals(Store.str(transfer, "status"))) continue;
                boolean reward = "notification".equals(Store.str(transfer, "_source"));
                JsonObject credit = s.newTransaction((int) Store.num(transfer, "event_id"), nfcId, userId,
                        reward ? 11 : 1, 1, paymentType(Store.str(transfer, "_source")),
                        Store.num(transfer, "balance"), Store.num(transfer, "promo_balance"), Store.str(transfer, "_token_detail"));
                credit.addProperty("_source", Store.str(transfer, "_source"));
                transfer.addProperty("status", "MERGED");
                transfer.addProperty("_nfc_id", nfcId);
                transfer.addProperty("transaction_ids", Store.str(credit, "uid"));
                transfer.addProperty("confirm_time", Store.now());
                transfer.addProperty("update_time", Store.now());
                list.add(Store.publicCopy(credit));
            }
            return list;
        });

        // designed here (no caller in the app yet), see shareFriend in the report
        server.on("POST", "/api/v2.0/transfers/share/friend-invite/email", req -> share(s, req));

        server.on("POST", "/api/v2.0/transfers/friend-invite/validate", req -> {
            req.user();
            JsonObject share = openShare(s, req.required("transfer_uid"));
            int eventId = (int) Store.num(share, "event_id");
            JsonObject response = new JsonObject();
            response.addProperty("balance", (double) Store.num(share, "balance"));
            response.addProperty("promo_balance", (double) Store.num(share, "promo"));
            JsonArray tokenList = new JsonArray();
            JsonObject tokens = Store.tokenDetail(Store.str(share, "token_detail"));
            for (Map.Entry<String, JsonElement> entry : tokens.entrySet()) {
                if (Store.num(tokens, entry.getKey()) <= 0) continue;
                tokenList.add(item(s.tokenName(eventId, entry.getKey()), Store.num(tokens, entry.getKey())));
            }
            Map<String, Integer> ticketCounts = new LinkedHashMap<>();
            for (JsonElement uid : share.getAsJsonArray("tickets")) {
                JsonObject ticket = s.transfers.get(uid.getAsString());
                if (ticket != null) ticketCounts.merge(Store.str(ticket, "ticket_name"), 1, Integer::sum);
            }
            JsonArray ticketList = new JsonArray();
            for (Map.Entry<String, Integer> entry : ticketCounts.entrySet()) ticketList.add(item(entry.getKey(), entry.getValue()));
            response.add("token_list", tokenList);
            response.add("ticket_list", ticketList);
            return response;
        });

        // the friend's chip is credited; the shared tickets become the friend's
        server.on("POST", "/api/v2.0/transfers/friend-invite/accept", req -> {
            int userId = req.userId();
            JsonObject share = openShare(s, req.required("transfer_uid"));
            String nfcId = req.required("dchip_id");
            if (Store.num(share, "_from_user") == userId) throw new ApiError(422, "You can not accept your own share.");
            int eventId = (int) Store.num(share, "event_id");
            JsonObject credit = null;
            if (Store.num(share, "balance") > 0 || Store.num(share, "promo") > 0
                    || !"{}".equals(Store.tokenText(Store.tokenDetail(Store.str(share, "token_detail"))))) {
                credit = s.newTransaction(eventId, nfcId, userId, 5, 10, 6, Store.num(share, "balance"), Store.num(share, "promo"),
                        Store.tokenText(Store.tokenDetail(Store.str(share, "token_detail"))));
            }
            for (JsonElement uid : share.getAsJsonArray("tickets")) {
                JsonObject old = s.transfers.get(uid.getAsString());
                if (old == null) continue;
                JsonObject type = s.ticketType(eventId, Store.str(old, "online_details"));
                JsonObject ticket = type != null ? s.newTicket(eventId, userId, type, "share") : null;
                if (ticket == null) continue;
                old.addProperty("_shared_to", Store.str(ticket, "uid"));
            }
            share.addProperty("_accepted_by", userId);
            JsonObject response = new JsonObject();
            if (credit != null) response.add("transaction", Store.publicCopy(credit));
            return response;
        });

        server.on("POST", "/api/v2.0/transfers/redeem_promotion", req -> {
            JsonObject user = req.user();
            int userId = (int) Store.num(user, "id");
            long id = req.num("notification_id");
            JsonObject notification = null;
            for (JsonObject n : s.notifications) {
                long owner = Store.num(n, "_user_id");
                if (Store.num(n, "id") == id && (owner == 0 || owner == userId)) notification = n;
            }
            if (notification == null) throw new ApiError(404, "Notification not found.");
            long promo = Store.num(notification, "promo_amount");
            long tokenNumber = Store.num(notification, "token_number"), tokenAmount = Store.num(notification, "token_amount");
            if (promo <= 0 && (tokenNumber <= 0 || tokenAmount <= 0)) throw new ApiError(422, "This notification has no reward.");
            if (!s.redeemed.add(userId + ":" + id)) throw new ApiError(422, "This reward has already been redeemed.");
            int eventId = (int) Store.num(notification, "event_id");
            JsonObject transfer = s.newTransfer(eventId, userId, 0, "notification");
            transfer.addProperty("promo_balance", promo);
            JsonObject tokens = new JsonObject();
            if (tokenNumber > 0 && tokenAmount > 0) tokens.addProperty(String.valueOf(tokenNumber), tokenAmount);
            transfer.addProperty("_token_detail", Store.tokenText(tokens));
            JsonObject response = new JsonObject();
            response.addProperty("transfers", Store.str(transfer, "uid"));
            response.addProperty("user_id", userId);
            response.addProperty("event_id", eventId);
            response.addProperty("is_dchip", false);
            return response;
        });

        // designed here (no caller in the app yet): tickets paid from the chip's balance
        server.on("POST", "/api/v2.0/transfers/dchip/payment-ticket-transfers", req -> {
            int userId = req.userId();
            JsonObject event = s.requireEvent(req.body);
            int eventId = Store.eventId(event);
            String nfcId = Store.empty(req.str("nfc_id")) ? req.required("dchip_id") : req.str("nfc_id");
            Map<JsonObject, Integer> order = ticketOrder(s, event, detail(req.body, "reload_detail"), req.str("access_code"), userId);
            long total = 0;
            for (Map.Entry<JsonObject, Integer> line : order.entrySet()) total += Store.num(line.getKey(), "price") * line.getValue();
            if (Store.num(s.chip(eventId, nfcId), "balance") < total) throw new ApiError(422, "The balance is not enough.");
            JsonObject sale = s.newTransaction(eventId, nfcId, userId, 12, 1, 6, total, 0, "{}");
            List<String> uids = new ArrayList<>();
            for (Map.Entry<JsonObject, Integer> line : order.entrySet()) {
                for (int i = 0; i < line.getValue(); i++) {
                    JsonObject ticket = s.newTicket(eventId, userId, line.getKey(), "balance");
                    ticket.addProperty("transaction_ids", Store.str(sale, "uid"));
                    uids.add(Store.str(ticket, "uid"));
                }
            }
            sale.addProperty("note", String.join(",", uids));
            return Store.publicCopy(sale);
        });
    }

    // ---------------------------------------------------------------------------------------

    /** A JSON value that may come as an object or as JSON text (reload_detail). */
    static JsonObject detail(JsonObject body, String key) throws ApiError {
        if (body.has(key) && body.get(key).isJsonObject()) return body.getAsJsonObject(key);
        String text = Store.str(body, key);
        if (Store.empty(text)) throw new ApiError(422, "The " + key.replace('_', ' ') + " field is required.");
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(422, "The " + key.replace('_', ' ') + " is not valid.");
        }
    }

    /**
     * {"access":{uid:count}} checked against the event's tickets and add-ons, the access code of
     * code tickets (not checked when accessCode is null: a paid order of tickets the list showed)
     * and the seed's limits (not checked when userId is null).
     */
    static Map<JsonObject, Integer> ticketOrder(Store s, JsonObject event, JsonObject detail, String accessCode, Integer userId) throws ApiError {
        JsonObject access = detail.has("access") && detail.get("access").isJsonObject() ? detail.getAsJsonObject("access") : null;
        if (access == null || access.size() == 0) throw new ApiError(422, "No tickets were chosen.");
        Map<JsonObject, Integer> order = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<String, JsonElement> entry : access.entrySet()) total += (int) Store.num(access, entry.getKey());
        for (Map.Entry<String, JsonElement> entry : access.entrySet()) {
            JsonObject type = s.ticketType(Store.eventId(event), entry.getKey());
            if (type == null) throw new ApiError(404, "Ticket not found.");
            int count = (int) Store.num(access, entry.getKey());
            if (count <= 0) continue;
            String code = Store.str(type, "_code");
            if (!Store.empty(code) && accessCode != null && !code.equalsIgnoreCase(accessCode.trim()))
                throw new ApiError(422, "The access code is not valid for " + Store.str(type, "name") + ".");
            String refusal = userId == null ? null : s.checkTicketQuantity(event, type, count, total, userId);
            if (refusal != null) throw new ApiError(422, refusal);
            order.put(type, count);
        }
        if (order.isEmpty()) throw new ApiError(422, "No tickets were chosen.");
        return order;
    }

    /** "u1,u2," (the app's form, trailing comma, maybe empty) as a list. */
    static List<String> uids(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) return list;
        for (String uid : text.split(",")) if (!uid.trim().isEmpty()) list.add(uid.trim());
        return list;
    }

    static JsonObject ownTransfer(Store s, String uid, int userId) throws ApiError {
        JsonObject transfer = s.transfers.get(uid);
        if (transfer == null || Store.num(transfer, "user_id") != userId) throw new ApiError(404, "Transfer not found.");
        return transfer;
    }

    private static JsonObject invitedTicket(Store s, String uid) throws ApiError {
        JsonObject transfer = s.transfers.get(uid);
        if (transfer == null || !"IN_PROGRESS".equals(Store.str(transfer, "status")))
            throw new ApiError(404, "This ticket invitation is no longer available.");
        return transfer;
    }

    private static JsonArray tickets(Store s, BackendServer.Req req, String... statuses) throws ApiError {
        int userId = req.userId();
        int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
        List<String> wanted = List.of(statuses);
        JsonArray list = new JsonArray();
        for (JsonObject transfer : s.transfers.values()) {
            if (Store.num(transfer, "type") != 4 || Store.num(transfer, "user_id") != userId) continue;
            if (Store.num(transfer, "event_id") != eventId || !wanted.contains(Store.str(transfer, "status"))) continue;
            JsonObject item = new JsonObject();
            item.add("details", s.ticketDetails(transfer));
            item.add("transfer", Store.publicCopy(transfer));
            list.add(item);
        }
        return list;
    }

    private static JsonObject ticketResponse(Store s, JsonObject buyer, JsonObject transfer) {
        JsonObject response = new JsonObject();
        response.add("buyer", buyer == null ? new JsonObject() : Store.publicCopy(buyer));
        response.add("transfer", Store.publicCopy(transfer));
        response.add("ticket", s.ticketDetails(transfer));
        return response;
    }

    private static JsonObject item(String name, long count) {
        JsonObject item = new JsonObject();
        item.addProperty("count", count);
        item.addProperty("name", name);
        return item;
    }

    static int paymentType(String source) {
        if ("card".equals(source) || "gpay".equals(source)) return 8;   // credit card
        if ("paypal".equals(source)) return 7;                           // other
        return 4;                                                        // personal account
    }

    private static JsonObject openShare(Store s, String uid) throws ApiError {
        JsonObject share = s.shares.get(uid);
        if (share == null || share.has("_accepted_by")) throw new ApiError(404, "This share is no longer available.");
        return share;
    }

    /**
     * Shares part of the sender's chip: {event_uid or event_id, dchip_id (or nfc_id), balance,
     * promo, token_detail ({"1":2} as text or object), ticket_uids ("u1,u2" or an array),
     * friend_email (optional)}. The chip is debited (a type 5, status 9 transaction), the tickets
     * leave the sender (CANCELED, so the sender's sync drops them), and the friend gets a link
     * with the share's uid (transfer_invited_qr).
     */
    private static JsonObject share(Store s, BackendServer.Req req) throws ApiError {
        int userId = req.userId();
        JsonObject event = s.requireEvent(req.body);
        int eventId = Store.eventId(event);
        String nfcId = Store.empty(req.str("dchip_id")) ? req.required("nfc_id") : req.str("dchip_id");
        long balance = req.num("balance");
        long promo = req.body.has("promo") ? req.num("promo") : req.num("promo_balance");
        JsonObject tokens = req.body.has("token_detail") && req.body.get("token_detail").isJsonObject()
                ? req.body.getAsJsonObject("token_detail") : Store.tokenDetail(req.str("token_detail"));
        List<String> ticketUids = new ArrayList<>();
        if (req.body.has("ticket_uids") && req.body.get("ticket_uids").isJsonArray()) {
            for (JsonElement uid : req.body.getAsJsonArray("ticket_uids")) ticketUids.add(uid.getAsString());
        } else {
            ticketUids.addAll(uids(req.str("ticket_uids")));
        }
        if (balance < 0 || promo < 0) throw new ApiError(422, "Amounts can not be negative.");
        if (balance == 0 && promo == 0 && "{}".equals(Store.tokenText(tokens)) && ticketUids.isEmpty())
            throw new ApiError(422, "Nothing was chosen to share.");

        JsonObject chip = s.chip(eventId, nfcId);
        if (balance > Store.num(chip, "balance")) throw new ApiError(422, "The balance is not enough.");
        if (promo > Store.num(chip, "promo")) throw new ApiError(422, "The promo balance is not enough.");
        JsonObject held = chip.getAsJsonObject("tokens");
        for (Map.Entry<String, JsonElement> entry : tokens.entrySet()) {
            if (Store.num(tokens, entry.getKey()) > Store.num(held, entry.getKey()))
                throw new ApiError(422, "Not enough " + s.tokenName(eventId, entry.getKey()) + ".");
        }
        for (String uid : ticketUids) {
            JsonObject ticket = ownTransfer(s, uid, userId);
            String status = Store.str(ticket, "status");
            if (Store.num(ticket, "type") != 4 || (!"ACTIVE".equals(status) && !"DEPOSIT".equals(status)))
                throw new ApiError(422, "This ticket can not be shared (" + status + ").");
        }

        JsonObject share = new JsonObject();
        String uid = s.uid();
        share.addProperty("uid", uid);
        share.addProperty("event_id", eventId);
        share.addProperty("_from_user", userId);
        share.addProperty("balance", balance);
        share.addProperty("promo", promo);
        share.addProperty("token_detail", Store.tokenText(tokens));
        JsonArray tickets = new JsonArray();
        for (String ticketUid : ticketUids) {
            JsonObject ticket = s.transfers.get(ticketUid);
            ticket.addProperty("status", "CANCELED");
            ticket.addProperty("update_time", Store.now());
            tickets.add(ticketUid);
        }
        share.add("tickets", tickets);
        s.shares.put(uid, share);

        JsonObject response = new JsonObject();
        String link = "{base}/link?transfer_invited_qr=" + uid + "&event=" + Store.str(event, "uid");
        response.addProperty("link", link);
        if (balance > 0 || promo > 0 || !"{}".equals(Store.tokenText(tokens))) {
            JsonObject debit = s.newTransaction(eventId, nfcId, userId, 5, 9, 6, balance, promo, Store.tokenText(tokens));
            share.addProperty("_debit", Store.str(debit, "uid"));
            response.add("transaction", Store.publicCopy(debit));
        }
        String email = req.str("friend_email");
        if (!Store.empty(email)) s.send(email, "Share for " + email + ": " + link);
        return response;
    }
}
