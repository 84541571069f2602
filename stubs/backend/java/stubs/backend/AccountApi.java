/*
 * Backend stand-in for tests and the start command: accounts. Phone verification (WhatsApp codes
 * printed to the log, or the Firebase stand-in's ID token), registration, login, passwords,
 * profile, photos, account deletion and the user's connection to an event (custom fields).
 */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

final class AccountApi {

    private AccountApi() {
    }

    static void register(BackendServer server, Store s) {
        server.on("POST", "/api/v2.0/verify/whatsapp/start", req -> {
            String phone = req.required("phone");
            String code = s.digits(6);
            s.whatsappCodes.put(phone, code);
            s.send(phone, "WhatsApp code for " + phone + ": " + code);
            return new JsonPrimitive(true);
        });

        server.on("POST", "/api/v2.0/verify/whatsapp/check", req -> {
            String phone = req.required("phone");
            String code = req.required("code");
            if (!code.equals(s.whatsappCodes.get(phone)))
                throw new ApiError(400, "The verification code is not valid.");
            s.whatsappCodes.remove(phone);
            s.whatsappVerified.add(phone);
            return new JsonPrimitive(true);
        });

        server.on("GET", "/api/v2.0/users/is_exist/phone/{phoneNumber}",
                req -> new JsonPrimitive(s.userByPhone(req.param("phoneNumber")) != null));

        // true: a user with this phone exists (and accepted the terms when registering)
        server.on("POST", "/api/v2.0/auth/term/check",
                req -> new JsonPrimitive(s.userByPhone(req.required("phone")) != null));

        server.on("POST", "/api/v2.0/auth/register", req -> registerUser(s, req, null));

        server.on("POST", "/api/v2.0/auth/register/code/{code}/event/{eventId}", req -> {
            JsonObject inviter = s.userByCode(req.param("code"));
            JsonObject response = registerUser(s, req, inviter);
            // the invitation is credited to the inviter for that event
            JsonObject user = s.users.get((int) Store.num(response.getAsJsonObject("user"), "id"));
            if (inviter != null) {
                user.addProperty("_invited_by", Store.num(inviter, "id"));
                user.addProperty("_invited_event", req.intParam("eventId"));
            }
            return response;
        });

        server.on("POST", "/api/v2.0/auth/login", req -> {
            String phone = req.required("phone");
            String password = req.required("password");
            JsonObject user = s.userByPhone(phone);
            if (user == null || !Store.hash(Store.str(user, "_salt"), password).equals(Store.str(user, "_password")))
                throw new ApiError(401, "The phone number or password is incorrect.");
            return session(s, user);
        });

        server.on("POST", "/api/v2.0/auth/set/password", req -> {
            String phone = req.required("phone");
            String password = req.required("password");
            JsonObject user = s.userByPhone(phone);
            if (user == null) throw new ApiError(404, "No account has this phone number.");
            verifyPhone(s, req, phone);
            setPassword(s, user, password);
            return Store.publicCopy(user);
        });

        server.on("GET", "/api/v2.0/users/code/{usercode}", req -> {
            JsonObject user = s.userByCode(req.param("usercode"));
            if (user == null) throw new ApiError(404, "No user has this code.");
            return Store.publicCopy(user);
        });

        server.on("PUT", "/api/v2.0/users", req -> {
            JsonObject user = req.user();
            for (String key : new String[]{"first_name", "last_name", "email", "gender", "birthday"}) {
                if (req.body.has(key)) user.add(key, req.body.get(key));
            }
            if (!Store.empty(req.str("email")) && !req.str("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new ApiError(422, "The email must be a valid email address.");
            fillProfile(user);
            savePhoto(s, user, req.str("photo"));
            return Store.publicCopy(user);
        });

        server.on("DELETE", "/api/v2.0/users/delete/me", req -> {
            int id = req.userId();
            s.users.remove(id);
            s.photos.remove(id);
            s.sessions.values().removeIf(userId -> userId == id);
            return null;
        });

        server.on("GET", "/photos/{file}", req -> {
            String file = req.param("file");
            byte[] bytes = null;
            try {
                bytes = s.photos.get(Integer.parseInt(file.replaceAll("\\..*", "")));
            } catch (NumberFormatException ignored) {
            }
            if (bytes == null) throw new ApiError(404, "No such photo.");
            boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            return new BackendServer.Raw(bytes, png ? "image/png" : "image/jpeg");
        });

        server.on("GET", "/images/{file}", req -> {
            String file = req.param("file");
            Path path = s.imagesDir.resolve(file).normalize();
            if (!path.startsWith(s.imagesDir) || !Files.isRegularFile(path)) throw new ApiError(404, "No such image.");
            try {
                return new BackendServer.Raw(Files.readAllBytes(path), "image/png");
            } catch (IOException e) {
                throw new ApiError(404, "No such image.");
            }
        });

        // the user's connection to an event: joins the user to it
        server.on("GET", "/api/v2.0/connections/event/{event_uid}", req -> {
            JsonObject user = req.user();
            JsonObject event = s.requireEventByUid(req.param("event_uid"));
            return connection(s, user, event);
        });

        server.on("POST", "/api/v2.0/connections/{event_uid}/custom-fields", req -> {
            JsonObject user = req.user();
            JsonObject event = s.requireEventByUid(req.param("event_uid"));
            JsonObject fields = fields(s, user, event);
            for (Map.Entry<String, JsonElement> entry : req.body.entrySet()) fields.add(entry.getKey(), entry.getValue());
            return connection(s, user, event);
        });
    }

    // ---------------------------------------------------------------------------------------

    private static JsonObject registerUser(Store s, BackendServer.Req req, JsonObject inviter) throws ApiError {
        String phone = req.required("phone");
        String password = req.required("password");
        if (s.userByPhone(phone) != null) throw new ApiError(422, "The phone number has already been taken.");
        verifyPhone(s, req, phone);

        JsonObject user = new JsonObject();
        int id = s.newUserId();
        user.addProperty("id", id);
        String code;
        do {
            code = s.randomCode(6);
        } while (s.userByCode(code) != null);
        user.addProperty("code", code);
        user.addProperty("phone", phone);
        for (String key : new String[]{"first_name", "last_name", "email", "gender"}) {
            if (!Store.empty(req.str(key))) user.addProperty(key, req.str(key));
        }
        user.addProperty("phone_verified", true);
        user.addProperty("email_verified", false);
        user.addProperty("language", "en");
        setPassword(s, user, password);
        fillProfile(user);
        s.users.put(id, user);
        savePhoto(s, user, req.str("photo"));
        return session(s, user);
    }

    /**
     * The phone must be proven: type FIREBASE with the sign-in stand-in's ID token
     * ("phone:" + the number, FirebaseUser.getIdToken), or a WhatsApp code checked before.
     */
    private static void verifyPhone(Store s, BackendServer.Req req, String phone) throws ApiError {
        String type = req.query.get("type");
        if ("FIREBASE".equalsIgnoreCase(type)) {
            String token = req.query.get("firebaseUserIDToken");
            if (Store.empty(token)) throw new ApiError(401, "The phone number has not been verified.");
            String named = token.startsWith("phone:") ? token.substring(6) : token;
            if (!digits(named).equals(digits(phone)))
                throw new ApiError(401, "The verification does not match this phone number.");
            return;
        }
        if (!s.whatsappVerified.remove(phone)) throw new ApiError(401, "The phone number has not been verified.");
    }

    private static String digits(String text) {
        return text.replaceAll("\\D", "");
    }

    private static void setPassword(Store s, JsonObject user, String password) {
        String salt = s.randomCode(16);
        user.addProperty("_salt", salt);
        user.addProperty("_password", Store.hash(salt, password));
    }

    /** name, age and complete_profile follow the other fields. */
    private static void fillProfile(JsonObject user) {
        String first = Store.str(user, "first_name"), last = Store.str(user, "last_name");
        user.addProperty("name", ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        Long birthday = Store.millis(Store.str(user, "birthday"));
        if (birthday != null) {
            java.time.LocalDate born = java.time.Instant.ofEpochMilli(birthday).atZone(java.time.ZoneOffset.UTC).toLocalDate();
            user.addProperty("age", java.time.Period.between(born, java.time.LocalDate.now(java.time.ZoneOffset.UTC)).getYears());
        }
        user.addProperty("complete_profile", !Store.empty(first) && !Store.empty(last) && !Store.empty(Store.str(user, "email")));
    }

    /** A Base64 photo (possibly a data: URL) becomes the user's photo_url on this server. */
    private static void savePhoto(Store s, JsonObject user, String base64) throws ApiError {
        if (Store.empty(base64)) return;
        String data = base64.contains(",") && base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new ApiError(422, "The photo is not valid Base64.");
        }
        int id = (int) Store.num(user, "id");
        s.photos.put(id, bytes);
        user.addProperty("photo_url", "{base}/photos/" + id + ".jpg?v=" + s.nextId());
    }

    private static JsonObject session(Store s, JsonObject user) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "") + s.randomCode(8);
        s.sessions.put(token, (int) Store.num(user, "id"));
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        response.add("user", Store.publicCopy(user));
        return response;
    }

    private static JsonObject fields(Store s, JsonObject user, JsonObject event) {
        return s.connections.computeIfAbsent(Store.num(user, "id") + ":" + Store.eventId(event), k -> new JsonObject());
    }

    /** EventConnection: the event, the user and 1 when every required custom field has a value. */
    private static JsonObject connection(Store s, JsonObject user, JsonObject event) {
        JsonObject fields = fields(s, user, event);
        int complete = 1;
        JsonObject config = event.getAsJsonObject("config");
        String custom = config == null ? null : Store.str(config, "pa_custom_fields");
        if (!Store.empty(custom)) {
            try {
                for (Iterator<JsonElement> it = JsonParser.parseString(custom).getAsJsonArray().iterator(); it.hasNext(); ) {
                    JsonObject field = it.next().getAsJsonObject();
                    if (!Store.bool(field, "required")) continue;
                    String value = Store.str(fields, Store.str(field, "key"));
                    if (Store.empty(value)) complete = 0;
                }
            } catch (RuntimeException ignored) {
                // unreadable field list: nothing can be required
            }
        }
        JsonObject conn = new JsonObject();
        conn.add("event", Store.publicCopy(event));
        conn.add("user", Store.publicCopy(user));
        conn.addProperty("is_complete_info", complete);
        return conn;
    }
}
