/*
 * Backend stand-in for tests and the start command: payments. A payment intent (card, Google Pay)
 * records a pending purchase that is fulfilled only when the app confirms it after a paid billing
 * result; a PayPal (Braintree) purchase is fulfilled when it carries a payment nonce. Fulfilled
 * purchases become ACTIVE ticket transfers or balance/token preloads that the app then syncs.
 * Also saved cards (setup intents, list, detach) and the billing address.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PaymentApi {

    private PaymentApi() {
    }

    static void register(BackendServer server, Store s) {
        // {event_id, amount (cents), reload_detail, purchase_type[, receipt_email, payment_method]}
        server.on("POST", "/api/v2.0/stripe/create-payment-intent", req -> {
            JsonObject purchase = newPurchase(s, req, "card");
            // The intent id and client secret are only random codes kept in the store. Stripe
            // creates no payment intent here, so a client that hands this secret to Stripe's own
            // SDK gets no real intent back.
            String id = "pi_" + s.randomCode(16).toLowerCase();
            purchase.addProperty("id", id);
            purchase.addProperty("status", "requires_payment_method");
            s.purchases.put(id, purchase);
            JsonObject result = new JsonObject();
            result.addProperty("clientSecret", id + "_secret_" + s.randomCode(12).toLowerCase());
            result.addProperty("paymentIntentStatus", "requires_payment_method");
            result.addProperty("connectedAccountId", "acct_event_" + Store.num(purchase, "event_id"));
            result.addProperty("connectCustomerId", customer(req.userId()));
            return result;
        });

        // {event_id, pi_id}: pi_id is the intent id or its client secret
        server.on("POST", "/api/v3.0/stripe/confirm-payment-intent", req -> {
            int userId = req.userId();
            String id = req.required("pi_id");
            if (id.contains("_secret_")) id = id.substring(0, id.indexOf("_secret_"));
            JsonObject purchase = s.purchases.get(id);
            if (purchase == null || Store.num(purchase, "user_id") != userId) throw new ApiError(404, "Payment not found.");
            if (!"succeeded".equals(Store.str(purchase, "status"))) {
                fulfil(s, purchase, false);
                purchase.addProperty("status", "succeeded");
            }
            return new JsonObject();
        });

        server.on("GET", "/api/v3.0/braintree/getclienttoken/{event_id}", req -> {
            req.user();
            s.requireEventById(req.intParam("event_id"));
            JsonObject token = new JsonObject();
            // The client token is just a made-up string. It is not one issued by Braintree, so
            // Braintree's client SDK cannot start a payment with it.
            token.addProperty("token", "bt_client_" + req.intParam("event_id") + "_" + s.randomCode(16).toLowerCase());
            return token;
        });

        // {event_id, amount, reload_detail, purchase_type, nonce (or payment_method_nonce)}
        server.on("POST", "/api/v3.0/braintree/createpurchase", req -> {
            JsonObject purchase = newPurchase(s, req, "paypal");
            String nonce = Store.empty(req.str("nonce")) ? req.str("payment_method_nonce") : req.str("nonce");
            if (Store.empty(nonce)) throw new ApiError(402, "The payment was not completed.");
            String id = "bt_" + s.randomCode(16).toLowerCase();
            purchase.addProperty("id", id);
            s.purchases.put(id, purchase);
            fulfil(s, purchase, false);
            purchase.addProperty("status", "succeeded");
            return new JsonPrimitive("success");
        });

        server.on("GET", "/api/v2.0/me/billinginfo", req -> {
            String info = s.billingInfo.get(req.userId());
            JsonObject result = new JsonObject();
            result.addProperty("stripe_billing_info", info == null ? "" : info);
            return result;
        });

        // saved after a completed card setup: that setup's card joins the saved cards
        server.on("POST", "/api/v2.0/billinginfo/stripe", req -> {
            JsonObject user = req.user();
            int userId = (int) Store.num(user, "id");
            String info = req.required("billing_info");
            s.billingInfo.put(userId, info);
            if (s.pendingSetupIntents.remove(userId) != null) {
                JsonObject method = new JsonObject();
                method.addProperty("id", "pm_" + s.randomCode(14).toLowerCase());
                method.addProperty("customer", customer(userId));
                // The stub always saves the same made-up card (visa, 4242, 12/2030), whatever card
                // was entered during setup. Stripe, by contrast, attaches the card the customer
                // actually gave.
                JsonObject card = new JsonObject();
                card.addProperty("brand", "visa");
                card.addProperty("country", "US");
                card.addProperty("exp_month", 12);
                card.addProperty("exp_year", 2030);
                card.addProperty("last4", "4242");
                method.add("card", card);
                JsonObject details = new JsonObject();
                try {
                    details.add("address", JsonParser.parseString(info).getAsJsonObject());
                } catch (RuntimeException ignored) {
                    // an address that is not JSON text is kept as the billing info only
                }
                details.addProperty("email", Store.str(user, "email"));
                details.addProperty("name", Store.str(user, "name"));
                details.addProperty("phone", Store.str(user, "phone"));
                method.add("billing_details", details);
                s.paymentMethods.computeIfAbsent(userId, k -> new ArrayList<>()).add(method);
            }
            return null;
        });

        server.on("POST", "/api/v2.0/stripe/create-setup-intent", req -> {
            int userId = req.userId();
            s.requireEventById(req.num("event_id"));
            String id = "seti_" + s.randomCode(16).toLowerCase();
            s.pendingSetupIntents.put(userId, id);
            JsonObject result = new JsonObject();
            result.addProperty("clientSecret", id + "_secret_" + s.randomCode(12).toLowerCase());
            result.addProperty("customer_id", customer(userId));
            return result;
        });

        server.on("GET", "/api/v2.0/stripe/payment_methods/{event_id}", req -> {
            int userId = req.userId();
            s.requireEventById(req.intParam("event_id"));
            return methods(s, userId);
        });

        server.on("POST", "/api/v2.0/stripe/payment_methods/{event_id}/detach", req -> {
            int userId = req.userId();
            String id = req.required("payment_method_id");
            List<JsonObject> list = s.paymentMethods.getOrDefault(userId, new ArrayList<>());
            if (!list.removeIf(m -> id.equals(Store.str(m, "id")))) throw new ApiError(404, "Payment method not found.");
            return methods(s, userId);
        });
    }

    // ---------------------------------------------------------------------------------------

    private static String customer(int userId) {
        return "cus_" + userId;
    }

    private static JsonObject methods(Store s, int userId) {
        JsonObject result = new JsonObject();
        result.addProperty("customerId", customer(userId));
        JsonArray list = new JsonArray();
        for (JsonObject m : s.paymentMethods.getOrDefault(userId, new ArrayList<>())) list.add(m);
        result.add("paymentMethods", list);
        return result;
    }

    /** A purchase from the body, checked (limits, amount) but not yet fulfilled. */
    private static JsonObject newPurchase(Store s, BackendServer.Req req, String method) throws ApiError {
        int userId = req.userId();
        JsonObject event = s.requireEvent(req.body);
        JsonObject purchase = new JsonObject();
        purchase.addProperty("user_id", userId);
        purchase.addProperty("event_id", Store.eventId(event));
        String type = first(req, "purchase_type", "purchaseType");
        if (Store.empty(type)) throw new ApiError(422, "The purchase type field is required.");
        purchase.addProperty("purchase_type", type);
        JsonObject detail = req.body.has("reload_detail") || !req.body.has("reloadDetail")
                ? TransferApi.detail(req.body, "reload_detail") : TransferApi.detail(req.body, "reloadDetail");
        purchase.add("reload_detail", detail);
        String payment = first(req, "payment_method", "payment_type");
        purchase.addProperty("method", "gpay".equalsIgnoreCase(payment) || "google_pay".equalsIgnoreCase(payment) ? "gpay" : method);
        purchase.addProperty("receipt_email", first(req, "receipt_email", "email"));
        purchase.addProperty("created_time", Store.now());

        long price = fulfil(s, purchase, true);
        String amountKey = req.body.has("amount") ? "amount" : "payAmount";
        long amount = req.body.has(amountKey) ? req.num(amountKey) : price;
        if (amount < price) throw new ApiError(422, "The amount does not cover the order.");
        purchase.addProperty("amount", amount);
        return purchase;
    }

    private static String first(BackendServer.Req req, String... keys) {
        for (String key : keys) if (!Store.empty(req.str(key))) return req.str(key);
        return null;
    }

    /**
     * The order's price in cents; unless dryRun, also creates what was bought: ticket transfers,
     * or one balance transfer (balance, promo, tokens) that the app turns into chip credit.
     */
    static long fulfil(Store s, JsonObject purchase, boolean dryRun) throws ApiError {
        int userId = (int) Store.num(purchase, "user_id");
        int eventId = (int) Store.num(purchase, "event_id");
        JsonObject event = s.requireEventById(eventId);
        JsonObject detail = purchase.getAsJsonObject("reload_detail");
        String type = Store.str(purchase, "purchase_type");
        String source = Store.str(purchase, "method");
        long price = 0;

        if ("PURCHASE_TICKET".equals(type)) {
            Map<JsonObject, Integer> order = TransferApi.ticketOrder(s, event, detail, null, dryRun ? userId : null);
            for (Map.Entry<JsonObject, Integer> line : order.entrySet()) price += Store.num(line.getKey(), "price") * line.getValue();
            if (!dryRun) {
                for (Map.Entry<JsonObject, Integer> line : order.entrySet()) {
                    for (int i = 0; i < line.getValue(); i++) {
                        JsonObject ticket = s.newTicket(eventId, userId, line.getKey(), source);
                        ticket.addProperty("_source_kind", "purchase");
                        ticket.addProperty("transaction_ids", Store.str(purchase, "id"));
                    }
                }
                receipt(s, purchase, order.size() + " ticket type(s)");
            }
            return price;
        }

        long balance = 0, promo = 0;
        JsonObject tokens = new JsonObject();
        if ("PURCHASE_TOKEN".equals(type)) {
            JsonObject lines = detail.has("token") && detail.get("token").isJsonObject() ? detail.getAsJsonObject("token") : new JsonObject();
            int total = 0;
            for (Map.Entry<String, JsonElement> line : lines.entrySet()) total += (int) Store.num(lines, line.getKey());
            for (Map.Entry<String, JsonElement> line : lines.entrySet()) {
                int count = (int) Store.num(lines, line.getKey());
                if (count <= 0) continue;
                JsonObject token = s.token(eventId, Long.parseLong(line.getKey()));
                if (token == null) throw new ApiError(404, "Token not found.");
                String refusal = dryRun ? s.checkTokenQuantity(event, token, count, total, userId) : null;
                if (refusal != null) throw new ApiError(422, refusal);
                price += Store.num(token, "price") * count;
                tokens.addProperty(line.getKey(), count);
            }
        } else if ("PURCHASE_BALANCE".equals(type)) {
            JsonObject lines = detail.has("balance") && detail.get("balance").isJsonObject() ? detail.getAsJsonObject("balance") : new JsonObject();
            for (Map.Entry<String, JsonElement> line : lines.entrySet()) {
                long value = Store.num(lines, line.getKey());
                if (value <= 0) continue;
                JsonObject amount = s.reloadAmount(eventId, line.getKey());
                // id 0: the amount the app asks for when the event has no preset amounts
                if (amount == null && !line.getKey().equals("0")) throw new ApiError(404, "Reload amount not found.");
                if (amount == null || Store.bool(amount, "is_other")) {
                    balance += value;                      // the chosen amount, in cents
                } else {                                   // how many times the preset was chosen
                    balance += Store.num(amount, "amount") * 100 * value;
                    promo += Store.num(amount, "promo") * 100 * value;
                    if (autoTokens(amount)) {
                        String number = String.valueOf(Store.num(amount, "auto_token_number"));
                        tokens.addProperty(number, Store.num(tokens, number) + Store.num(amount, "auto_token_quantity") * value);
                    }
                }
            }
            price = balance;
            JsonObject config = event.getAsJsonObject("config");
            long max = config == null ? 0 : Store.num(config, "max_dchip_balance") * 100;
            if (dryRun && max > 0 && balance > max) throw new ApiError(422, "The most a chip can hold is " + max / 100 + ".");
        } else {
            throw new ApiError(422, "Unknown purchase type " + type + ".");
        }
        if (price <= 0 && balance == 0 && "{}".equals(Store.tokenText(tokens))) throw new ApiError(422, "Nothing was chosen.");
        if (!dryRun) {
            JsonObject transfer = s.newTransfer(eventId, userId, 0, source);
            transfer.addProperty("balance", balance);
            transfer.addProperty("promo_balance", promo);
            transfer.addProperty("_token_detail", Store.tokenText(tokens));
            transfer.addProperty("_source_kind", "purchase");
            transfer.addProperty("transaction_ids", Store.str(purchase, "id"));
            receipt(s, purchase, "balance " + balance + ", promo " + promo + ", tokens " + Store.tokenText(tokens));
        }
        return price;
    }

    /** Same rule as ReloadAmount.isAutoTokenAvailable. */
    private static boolean autoTokens(JsonObject amount) {
        if (Store.num(amount, "auto_token_global_limit") > 0 && !Store.bool(amount, "available_auto_tokens")) return false;
        return Store.num(amount, "auto_token_number") > 0 && Store.num(amount, "auto_token_quantity") > 0;
    }

    private static void receipt(Store s, JsonObject purchase, String what) {
        String email = Store.str(purchase, "receipt_email");
        if (Store.empty(email)) return;
        s.send(email, "Receipt for " + email + ": " + Store.str(purchase, "purchase_type") + " " + what
                + ", paid " + Store.num(purchase, "amount") + " (" + Store.str(purchase, "method") + ")");
    }
}
