/*
 * Backend stand-in for tests and the start command: the in-memory state of the stand-in server
 * (loaded from stubs/backend/seed.json), with the lookups and rules the routes share.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every entity is a JsonObject whose keys are the field names of the app's model class; keys
 * starting with "_" are the server's own and are never sent. All access is under the store's
 * lock (BackendServer runs each request inside synchronized (store)).
 */
final class Store {

    final SecureRandom random = new SecureRandom();
    final Path imagesDir;
    private final Path seedFile;
    /** The server's own URL, for the {base} of messages it prints. */
    String baseUrl = "";

    // seed
    JsonObject appVersion;
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> eventGroups = new ArrayList<>();
    final List<JsonObject> accessTypes = new ArrayList<>();
    final List<JsonObject> addons = new ArrayList<>();
    final List<JsonObject> tokens = new ArrayList<>();
    final List<JsonObject> reloadAmounts = new ArrayList<>();
    final List<JsonObject> devices = new ArrayList<>();
    final List<JsonObject> notifications = new ArrayList<>();
    JsonArray banks;

    // state
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();          // bearer token -> user id
    final Map<Integer, byte[]> photos = new HashMap<>();
    final Map<String, String> whatsappCodes = new HashMap<>();       // phone -> code
    final Set<String> whatsappVerified = new HashSet<>();            // phones proven by a code
    final Map<String, JsonObject> connections = new HashMap<>();     // "user:event" -> custom fields
    final Map<String, JsonObject> transfers = new LinkedHashMap<>(); // PATransfer by uid
    final Map<String, JsonObject> shares = new LinkedHashMap<>();    // shared balance/tokens/tickets by uid
    final Map<String, JsonObject> transactions = new LinkedHashMap<>(); // chip transactions by uid
    final Map<String, JsonObject> purchases = new LinkedHashMap<>(); // payment intents by id
    final Map<Integer, List<JsonObject>> paymentMethods = new HashMap<>();
    final Map<Integer, String> pendingSetupIntents = new HashMap<>();
    final Map<Integer, String> billingInfo = new HashMap<>();
    final List<JsonObject> refunds = new ArrayList<>();
    final List<JsonObject> invoices = new ArrayList<>();
    final Map<String, JsonObject> checkIns = new LinkedHashMap<>();
    final Map<String, JsonObject> dchipLogs = new HashMap<>();
    final Set<String> redeemed = new HashSet<>();                     // "user:notification"
    final List<String[]> messages = new ArrayList<>();                // {to, text}

    private int nextUserId = 1;
    private int nextId = 1000;
    private int nextNumber = 1;

    Store(Path seedFile) throws IOException, GeneralSecurityException {
        this.seedFile = seedFile;
        imagesDir = seedFile.toAbsolutePath().getParent().resolve("images");
        load();
    }

    /** Forgets all state and loads the seed again. */
    void load() throws IOException, GeneralSecurityException {
        for (List<?> list : List.of(events, eventGroups, accessTypes, addons, tokens, reloadAmounts, devices,
                notifications, refunds, invoices, messages)) list.clear();
        for (Map<?, ?> map : List.of(users, sessions, photos, whatsappCodes, connections, transfers, shares,
                transactions, purchases, paymentMethods, pendingSetupIntents, billingInfo, checkIns, dchipLogs)) map.clear();
        whatsappVerified.clear();
        redeemed.clear();
        nextUserId = 1;
        nextId = 1000;
        nextNumber = 1;

        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        appVersion = seed.getAsJsonObject("app_version");
        addAll(events, seed, "events");
        addAll(eventGroups, seed, "event_groups");
        addAll(accessTypes, seed, "access_types");
        addAll(addons, seed, "addon_accesses");
        addAll(tokens, seed, "tokens");
        addAll(reloadAmounts, seed, "reload_amounts");
        addAll(devices, seed, "devices");
        addAll(notifications, seed, "notifications");
        banks = seed.has("banks") ? seed.getAsJsonArray("banks") : new JsonArray();

        // The event's QR key travels encrypted as the app decrypts it (see BackendServer.optionKey).
        String option = BackendServer.optionKey();
        for (JsonObject event : events) {
            if (event.has("_qr_key") && !event.has("pa_option"))
                event.addProperty("pa_option", aesEncrypt(option, str(event, "_qr_key")));
        }
    }

    private static void addAll(List<JsonObject> list, JsonObject seed, String key) {
        if (!seed.has(key)) return;
        for (JsonElement element : seed.getAsJsonArray(key)) list.add(element.getAsJsonObject());
    }

    // ---------------------------------------------------------------------------------------
    // small helpers

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null || s.isEmpty()) return 0;
        try {
            return Math.round(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** A copy without the server's own "_" keys, at every depth. */
    static JsonElement publicCopy(JsonElement element) {
        if (element == null) return null;
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().startsWith("_")) continue;
                copy.add(entry.getKey(), publicCopy(entry.getValue()));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) copy.add(publicCopy(item));
            return copy;
        }
        return element;
    }

    static JsonArray publicList(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(publicCopy(o));
        return array;
    }

    /** The app's one time format: UTC with milliseconds ("2025-03-07T18:05:09.123Z"). */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Millis of an ISO time in the seed's format, or null when empty or unreadable. */
    static Long millis(String iso) {
        if (empty(iso)) return null;
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return null;
        }
    }

    String uid() {
        return java.util.UUID.randomUUID().toString();
    }

    int nextId() {
        return nextId++;
    }

    /** Nine-digit transaction number, e.g. "000000042". */
    String nextNumber() {
        return String.format(Locale.US, "%09d", nextNumber++);
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    String randomCode(int n) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Prints a message the server "sends" (WhatsApp code, e-mail) and keeps it for lastMessage. */
    void send(String to, String line) {
        line = line.replace("{base}", baseUrl);
        System.out.println(line);
        messages.add(new String[]{to, line});
    }

    // ---------------------------------------------------------------------------------------
    // crypto

    /** AES-256-CBC, key = SHA-256(password UTF-8), 16 zero bytes IV, PKCS5/7, Base64 without wrap. */
    static String aesEncrypt(String password, String message) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    /** Salted SHA-256 of a password, as hex. */
    static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // lookups

    JsonObject eventByUid(String uid) {
        for (JsonObject e : events) if (uid != null && uid.equals(str(e, "uid"))) return e;
        return null;
    }

    JsonObject eventById(long id) {
        for (JsonObject e : events) if (num(e, "id") == id) return e;
        return null;
    }

    JsonObject requireEventByUid(String uid) throws ApiError {
        JsonObject e = eventByUid(uid);
        if (e == null) throw new ApiError(404, "Event not found.");
        return e;
    }

    JsonObject requireEventById(long id) throws ApiError {
        JsonObject e = eventById(id);
        if (e == null) throw new ApiError(404, "Event not found.");
        return e;
    }

    /** The event named in a body by event_uid or event_id. */
    JsonObject requireEvent(JsonObject body) throws ApiError {
        if (!empty(str(body, "event_uid"))) return requireEventByUid(str(body, "event_uid"));
        return requireEventById(num(body, "event_id"));
    }

    static int eventId(JsonObject event) {
        return (int) num(event, "id");
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) if (phone != null && phone.equals(str(u, "phone"))) return u;
        return null;
    }

    JsonObject userByCode(String code) {
        for (JsonObject u : users.values()) if (code != null && code.equalsIgnoreCase(str(u, "code"))) return u;
        return null;
    }

    int newUserId() {
        return nextUserId++;
    }

    /** An access type or an add-on of the event by uid. */
    JsonObject ticketType(int eventId, String uid) {
        for (JsonObject a : accessTypes)
            if (num(a, "event_id") == eventId && uid != null && uid.equals(str(a, "uid"))) return a;
        for (JsonObject a : addons)
            if (num(a, "event_id") == eventId && uid != null && uid.equals(str(a, "uid"))) return a;
        return null;
    }

    static boolean isAddon(JsonObject type) {
        return type.has("parent_uid");
    }

    /** The AccessType form of an access type or add-on (what transfers carry as details). */
    static JsonObject accessTypeView(JsonObject type) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "event_id", "ticket_date", "name", "uid", "price", "description",
                "description_es", "image", "color", "location"}) {
            if (type.has(key)) view.add(key, type.get(key));
        }
        view.addProperty("count", 0);
        view.addProperty("selectedCount", 0);
        return view;
    }

    JsonObject token(int eventId, long number) {
        for (JsonObject t : tokens) if (num(t, "event_id") == eventId && num(t, "number") == number) return t;
        return null;
    }

    String tokenName(int eventId, String number) {
        JsonObject t = token(eventId, Long.parseLong(number));
        return t == null ? "Token " + number : str(t, "name");
    }

    JsonObject reloadAmount(int eventId, String id) {
        for (JsonObject r : reloadAmounts)
            if (num(r, "_event_id") == eventId && String.valueOf(num(r, "id")).equals(id)) return r;
        return null;
    }

    JsonObject device(int eventId, String devMac) {
        for (JsonObject d : devices)
            if (num(d, "event_id") == eventId && devMac != null && devMac.equals(str(d, "dev_mac"))) return d;
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // limits

    /** Units of a ticket type (access type or add-on) already sold, not counting canceled ones. */
    int soldTickets(String typeUid, Integer userId) {
        int n = 0;
        for (JsonObject t : transfers.values()) {
            if (num(t, "type") != 4 || !typeUid.equals(str(t, "online_details"))) continue;
            if ("CANCELED".equals(str(t, "status"))) continue;
            if (userId != null && num(t, "user_id") != userId) continue;
            n++;
        }
        return n;
    }

    int stock(JsonObject type) {
        return (int) (isAddon(type) ? num(type, "limit") : num(type, "_stock"));
    }

    int personalLimit(JsonObject type) {
        return (int) (isAddon(type) ? num(type, "personal_limit") : num(type, "_personal_limit"));
    }

    /** Null when a user may hold quantity more units of the type, else the refusal text. */
    String checkTicketQuantity(JsonObject event, JsonObject type, int quantity, int total, Integer userId) {
        int max = (int) num(event, "_max_per_order");
        if (max > 0 && total > max)
            return "You can buy at most " + max + " items per order.";
        int stock = stock(type);
        if (stock > 0 && soldTickets(str(type, "uid"), null) + quantity > stock)
            return "Only " + Math.max(0, stock - soldTickets(str(type, "uid"), null)) + " " + str(type, "name") + " left.";
        int personal = personalLimit(type);
        int owned = userId == null ? 0 : soldTickets(str(type, "uid"), userId);
        if (personal > 0 && owned + quantity > personal)
            return "You can have at most " + personal + " " + str(type, "name") + " (you have " + owned + ").";
        return null;
    }

    /** Tokens of a number bought (in purchases fulfilled), by one user or by everyone. */
    int soldTokens(int eventId, String number, Integer userId) {
        int n = 0;
        for (JsonObject t : transfers.values()) {
            if (num(t, "type") == 4 || num(t, "event_id") != eventId) continue;
            if (!"purchase".equals(str(t, "_source_kind"))) continue;
            if (userId != null && num(t, "user_id") != userId) continue;
            JsonObject detail = tokenDetail(str(t, "_token_detail"));
            n += (int) num(detail, number);
        }
        return n;
    }

    String checkTokenQuantity(JsonObject event, JsonObject token, int quantity, int total, Integer userId) {
        int max = (int) num(event, "_max_per_order");
        String number = String.valueOf(num(token, "number"));
        int eventId = eventId(event);
        if (max > 0 && total > max)
            return "You can buy at most " + max + " items per order.";
        int limit = (int) num(token, "token_limit");
        if (limit > 0 && soldTokens(eventId, number, null) + quantity > limit)
            return "Only " + Math.max(0, limit - soldTokens(eventId, number, null)) + " " + str(token, "name") + " left.";
        int personal = (int) num(token, "personal_limit");
        int owned = userId == null ? 0 : soldTokens(eventId, number, userId);
        if (personal > 0 && owned + quantity > personal)
            return "You can have at most " + personal + " " + str(token, "name") + " (you have " + owned + ").";
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // tokens and chips

    /** A token_detail text ({"1":2,...}) as an object; empty on "" or bad text. */
    static JsonObject tokenDetail(String text) {
        if (empty(text)) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception ex) {
            return new JsonObject();
        }
    }

    static void addTokens(JsonObject into, JsonObject add, int sign) {
        for (Map.Entry<String, JsonElement> entry : add.entrySet()) {
            long value = num(into, entry.getKey()) + sign * num(add, entry.getKey());
            into.addProperty(entry.getKey(), value);
        }
    }

    /** Only positive counts, as the app writes token_detail. */
    static String tokenText(JsonObject tokens) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : tokens.entrySet())
            if (num(tokens, entry.getKey()) > 0) out.addProperty(entry.getKey(), num(tokens, entry.getKey()));
        return out.toString();
    }

    /**
     * The chip's balance, promo and tokens, from every transaction of it that the server knows,
     * with the app's rules (ChipData.updateByTransaction; canceled ones, status 7, are skipped).
     */
    JsonObject chip(int eventId, String nfcId) {
        long balance = 0, promo = 0;
        JsonObject tokens = new JsonObject();
        for (JsonObject t : transactions.values()) {
            if (num(t, "event_id") != eventId || nfcId == null || !nfcId.equals(str(t, "nfc_id"))) continue;
            int status = (int) num(t, "status");
            if (status == 7) continue;
            int sign;
            switch ((int) num(t, "type")) {
                case 1: case 11: sign = 1; break;
                case 2: case 3: case 12: case 4: case 9: sign = -1; break;
                case 5: case 6: sign = status == 10 ? 1 : (status == 9 || status == 1 ? -1 : 0); break;
                default: sign = 0;
            }
            if (num(t, "type") != 11) balance += sign * num(t, "balance");
            promo += sign * num(t, "promo");
            addTokens(tokens, tokenDetail(str(t, "token_detail")), sign);
        }
        JsonObject chip = new JsonObject();
        chip.addProperty("balance", balance);
        chip.addProperty("promo", promo);
        chip.add("tokens", tokens);
        return chip;
    }

    /** A transaction the server itself makes for a chip (the app stores it and syncs it back). */
    JsonObject newTransaction(int eventId, String nfcId, int userId, int type, int status, int paymentType,
                              long balance, long promo, String tokenDetail) {
        JsonObject t = new JsonObject();
        String number = nextNumber();
        t.addProperty("id", nextId());
        t.addProperty("uid", uid());
        t.addProperty("trans_number", number);
        t.addProperty("trans_id", number);
        t.addProperty("event_id", eventId);
        t.addProperty("type", type);
        t.addProperty("payment_type", paymentType);
        t.addProperty("balance", balance);
        t.addProperty("tip_balance", 0);
        JsonObject event = eventById(eventId);
        t.addProperty("currency", event == null ? "" : str(event, "currency"));
        t.addProperty("promo", promo);
        t.addProperty("tax", 0);
        t.addProperty("token_detail", tokenDetail == null ? "{}" : tokenDetail);
        t.addProperty("dev_mac", "backend");
        t.addProperty("operator_name", "app_operator");
        t.addProperty("nfc_id", nfcId);
        t.addProperty("status", status);
        t.addProperty("created_time", now());
        t.addProperty("is_synced", false);
        t.addProperty("user_id", userId);
        t.addProperty("lat", 0);
        t.addProperty("lng", 0);
        t.add("items", new JsonArray());
        transactions.put(str(t, "uid"), t);
        return t;
    }

    /** A new PATransfer (type 4 ticket, or 0 balance/promo/tokens), ACTIVE, not yet on a chip. */
    JsonObject newTransfer(int eventId, int userId, int type, String source) {
        JsonObject t = new JsonObject();
        String time = now();
        t.addProperty("id", nextId());
        t.addProperty("uid", uid());
        t.addProperty("type", type);
        t.addProperty("event_id", eventId);
        t.addProperty("user_id", userId);
        t.addProperty("balance", 0);
        t.addProperty("promo_balance", 0);
        t.addProperty("status", "ACTIVE");
        t.addProperty("create_time", time);
        t.addProperty("update_time", time);
        t.addProperty("is_synced", false);
        t.addProperty("_source", source);
        transfers.put(str(t, "uid"), t);
        return t;
    }

    /** A ticket transfer of one unit of an access type or add-on. */
    JsonObject newTicket(int eventId, int userId, JsonObject type, String source) {
        JsonObject t = newTransfer(eventId, userId, 4, source);
        t.addProperty("online_details", str(type, "uid"));
        t.addProperty("ticket_name", str(type, "name"));
        t.addProperty("ticket_color", num(type, "color"));
        t.addProperty("details", accessTypeView(type).toString());
        t.addProperty("balance", num(type, "price"));
        return t;
    }

    /** The AccessType a ticket transfer is for (its details as sent), or a bare one. */
    JsonObject ticketDetails(JsonObject transfer) {
        JsonObject type = ticketType((int) num(transfer, "event_id"), str(transfer, "online_details"));
        if (type != null) return accessTypeView(type);
        JsonObject view = new JsonObject();
        view.addProperty("uid", str(transfer, "online_details"));
        view.addProperty("name", str(transfer, "ticket_name"));
        view.addProperty("color", num(transfer, "ticket_color"));
        return view;
    }
}
