/*
 * Backend stand-in for tests and the start command: what an event offers. Events (by uid, code
 * and group), tickets and add-ons, tokens, reload amounts, a vendor device's products, the app's
 * latest version, notifications, and the quantity checks against the seed's limits.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class CatalogApi {

    private CatalogApi() {
    }

    static void register(BackendServer server, Store s) {
        server.on("GET", "/api/v2.0/events/{event_uid}", req -> Store.publicCopy(s.requireEventByUid(req.param("event_uid"))));

        server.on("GET", "/api/v2.0/events/nickname/{nickname}", req -> {
            for (JsonObject event : s.events) {
                if (req.param("nickname").trim().equalsIgnoreCase(Store.str(event, "_nickname")))
                    return Store.publicCopy(event);
            }
            throw new ApiError(404, "No event has this code.");
        });

        // the group and its two latest events
        server.on("GET", "/api/v2.0/events/last_two_events/{nick_name}", req -> {
            for (JsonObject group : s.eventGroups) {
                if (!req.param("nick_name").equalsIgnoreCase(Store.str(group, "nick_name"))) continue;
                List<JsonObject> events = new ArrayList<>();
                for (JsonElement id : group.getAsJsonArray("_event_ids")) {
                    JsonObject event = s.eventById(id.getAsLong());
                    if (event != null) events.add(event);
                }
                events.sort((a, b) -> String.valueOf(Store.str(b, "date_start")).compareTo(String.valueOf(Store.str(a, "date_start"))));
                JsonObject response = new JsonObject();
                response.add("group", Store.publicCopy(group));
                response.add("events", Store.publicList(events.subList(0, Math.min(2, events.size()))));
                return response;
            }
            throw new ApiError(404, "No event group has this name.");
        });

        server.on("GET", "/api/v2.0/dchip/current", req -> {
            JsonObject version = s.appVersion.deepCopy();
            if (req.query.containsKey("appid")) version.addProperty("appid", req.query.get("appid"));
            return version;
        });

        server.on("GET", "/api/v2.0/accesses/all/event/{event_uid}", req -> {
            int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
            JsonArray list = new JsonArray();
            for (JsonObject type : s.accessTypes) if (Store.num(type, "event_id") == eventId) list.add(Store.publicCopy(type));
            return list;
        });

        // tickets on sale; code_tickets are those the filter's access code unlocks
        server.on("POST", "/api/v2.0/accesses/list/event/{event_uid}", req -> {
            int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
            JsonObject filter = req.body.has("filter") && req.body.get("filter").isJsonObject() ? req.body.getAsJsonObject("filter") : new JsonObject();
            String code = Store.str(filter, "code");
            JsonArray tickets = new JsonArray(), codeTickets = new JsonArray();
            for (JsonObject type : s.accessTypes) {
                if (Store.num(type, "event_id") != eventId) continue;
                String typeCode = Store.str(type, "_code");
                if (Store.empty(typeCode)) tickets.add(Store.publicCopy(type));
                else if (code != null && typeCode.equalsIgnoreCase(code.trim())) codeTickets.add(Store.publicCopy(type));
            }
            if (!Store.empty(code) && codeTickets.size() == 0) throw new ApiError(404, "The access code is not valid.");
            JsonObject response = new JsonObject();
            response.add("tickets", tickets);
            response.add("code_tickets", codeTickets);
            return response;
        });

        server.on("POST", "/api/v2.0/addon-accesses/list/event/{event_uid}", req -> {
            int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
            List<String> uids = new ArrayList<>();
            if (req.body.has("access_uids") && req.body.get("access_uids").isJsonArray())
                for (JsonElement uid : req.body.getAsJsonArray("access_uids")) uids.add(uid.getAsString());
            JsonArray list = new JsonArray();
            for (JsonObject addon : s.addons) {
                if (Store.num(addon, "event_id") == eventId && Store.bool(addon, "is_show") && uids.contains(Store.str(addon, "parent_uid")))
                    list.add(Store.publicCopy(addon));
            }
            return list;
        });

        // allowed: 204 (the app reads a null body); refused: the reason as a JSON string
        server.on("GET", "/api/v2.0/accesses/{access_type_uid}/event/{event_uid}/validate/quantity/{quantity}/totalquantity/{total_quantity}", req -> {
            JsonObject event = s.requireEventByUid(req.param("event_uid"));
            JsonObject type = s.ticketType(Store.eventId(event), req.param("access_type_uid"));
            if (type == null) throw new ApiError(404, "Ticket not found.");
            JsonObject user = req.userOrNull();
            String refusal = s.checkTicketQuantity(event, type, req.intParam("quantity"), req.intParam("total_quantity"),
                    user == null ? null : (int) Store.num(user, "id"));
            return refusal == null ? null : new JsonPrimitive(refusal);
        });

        server.on("GET", "/api/v2.0/tokens/{token_number}/event/{event_uid}/validate/quantity/{quantity}/total_quantity/{total_quantity}", req -> {
            JsonObject event = s.requireEventByUid(req.param("event_uid"));
            JsonObject token = s.token(Store.eventId(event), req.intParam("token_number"));
            if (token == null) throw new ApiError(404, "Token not found.");
            JsonObject user = req.userOrNull();
            String refusal = s.checkTokenQuantity(event, token, req.intParam("quantity"), req.intParam("total_quantity"),
                    user == null ? null : (int) Store.num(user, "id"));
            return refusal == null ? null : new JsonPrimitive(refusal);
        });

        server.on("GET", "/api/v2.0/tokens/event/{event_uid}", req -> tokens(s, req.param("event_uid"), null));

        // the literal "null" (what the app sends) means no code
        server.on("GET", "/api/v2.0/events/{event_uid}/tokens/code/{token_code}", req -> {
            String code = req.param("token_code");
            if ("null".equals(code)) code = null;
            JsonArray list = tokens(s, req.param("event_uid"), code);
            if (code != null && list.size() == tokens(s, req.param("event_uid"), null).size())
                throw new ApiError(404, "The token code is not valid.");
            JsonObject response = new JsonObject();
            response.add("tokens", list);
            if (code != null) response.addProperty("code_token", code);
            return response;
        });

        server.on("GET", "/api/v2.0/events/{event_uid}/balances", req -> {
            int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
            JsonArray list = new JsonArray();
            for (JsonObject amount : s.reloadAmounts) if (Store.num(amount, "_event_id") == eventId) list.add(Store.publicCopy(amount));
            return list;
        });

        server.on("GET", "/api/v3.0/virualdevice/event/{event_uid}/device/{device_uid}/products", req -> {
            int eventId = Store.eventId(s.requireEventByUid(req.param("event_uid")));
            JsonObject device = s.device(eventId, req.param("device_uid"));
            if (device == null) throw new ApiError(404, "This device is not registered for the event.");
            JsonArray list = new JsonArray();
            for (JsonElement product : device.getAsJsonArray("products")) {
                if (Store.num(product.getAsJsonObject(), "status") == 1) list.add(Store.publicCopy(product));
            }
            return list;
        });

        server.on("GET", "/api/v2.0/notifications", req -> notifications(s, (int) Store.num(req.user(), "id"), 0));

        server.on("GET", "/api/v2.0/notifications/event/{event_id}", req -> {
            JsonObject user = req.userOrNull();
            return notifications(s, user == null ? 0 : (int) Store.num(user, "id"), req.intParam("event_id"));
        });
    }

    /** The event's tokens: those without a code, plus those the code unlocks. */
    private static JsonArray tokens(Store s, String eventUid, String code) throws ApiError {
        int eventId = Store.eventId(s.requireEventByUid(eventUid));
        JsonArray list = new JsonArray();
        for (JsonObject token : s.tokens) {
            if (Store.num(token, "event_id") != eventId || !Store.bool(token, "enabled")) continue;
            String tokenCode = Store.str(token, "_code");
            if (Store.empty(tokenCode) || (code != null && tokenCode.equalsIgnoreCase(code))) list.add(Store.publicCopy(token));
        }
        return list;
    }

    /** Notifications for everyone (no _user_id) or for the user, of one event (or all: 0), newest first. */
    private static JsonArray notifications(Store s, int userId, int eventId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : s.notifications) {
            long owner = Store.num(n, "_user_id");
            if (owner != 0 && owner != userId) continue;
            if (eventId != 0 && Store.num(n, "event_id") != eventId) continue;
            JsonObject copy = n.deepCopy();
            copy.addProperty("is_read", false);
            copy.addProperty("is_redeemed", s.redeemed.contains(userId + ":" + Store.num(n, "id")));
            list.add(copy);
        }
        list.sort((a, b) -> String.valueOf(Store.str(b, "created_at")).compareTo(String.valueOf(Store.str(a, "created_at"))));
        return Store.publicList(list);
    }
}
