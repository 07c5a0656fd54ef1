/*
 * STAND-IN for the cloud server the app's APIs call: the account server (users), the weight and
 * step log server, the Wi-Fi scale server and the news server. The real server is not rebuilt
 * here; this is a small working replacement that keeps its state in memory and answers from it,
 * so the app can be run against it (set the system property eclear.server to baseUrl(), which
 * points both the account base URL and the news base URL here).
 *
 * Wire format (as the app's EclearApi sends and reads it):
 *   request:  POST, JSON object body (the API class's Param.buildParam())
 *   response: HTTP 200, {"result": true/false, "error_code": N, "error_text": "...", "content": ...}
 *             "content" only where the call returns data (a JSON object, or a JSON array of logs).
 *
 * Endpoints (paths below the base URL):
 *   hello/insertv2/            user_name, mailaddress+pass | facebook_id+token_f | twitter_id+token_t
 *                              | line_id+token_l, jp                          -> content {user_id}
 *   hello/loginv2/             mailaddress+pass | facebook_id | twitter_id | line_id -> content {user...}
 *   hello/userupdatev2/        user_id + any user field (sent as strings)     -> content {user...}
 *   hello/accountdelete/       user_id (also drops the user's logs and scale registrations)
 *   helloBodyWeightV3/bodyweightuploadv3/           user_id, bodyweight_log [items]; an item with
 *                              bodyweight_lb null removes that log_date; the server sets update_date
 *   helloBodyWeightV3/bodyweightdownloadv3/         user_id, start_time?, end_time? (log_date range)
 *                                                                              -> content [items]
 *   helloBodyWeightV3/bodyweightdownloadforudtimev3/ user_id, update_time (update_date >= it)
 *                                                                              -> content [items]
 *   helloBodyWeight/bodyweigthlastdate/             user_id -> content {log_last_date} (0 = none)
 *   helloBodyWeight/bodyweigthdelete/               user_id
 *   helloLog/loglastdate/      user_id -> content {log_last_date} (0 = none)
 *   helloLog/logdelete/        user_id
 *   helloScale/scaleregister/  user_id, user_no, mac_address, force
 *   helloScale/scaledelete/    user_id, user_no, mac_address
 *   helloScale/scaleregisterstatus/ user_id, user_no, mac_address -> content {activated_date}
 *                              (the date of that registration, epoch seconds as a string)
 *   helloScale/scaleactivatestatus/ mac_address -> content {activated_date} (epoch seconds as a
 *                              string; absent while the scale is known but not activated)
 *   news/lastdate/             -> content {last_date} (epoch seconds)
 * All dates are epoch seconds. User ids are numeric strings. MAC addresses compare case-insensitively.
 *
 * Error codes (error_code; result is false whenever it is not 0):
 *   0    no error
 *   404  unknown endpoint (also HTTP 404)
 *   800  request body is not a JSON object
 *   801  a required parameter is missing
 *   802  login failed (unknown mail address or service id, or wrong password)
 *   803  unknown user_id
 *   805  already registered (mail address or facebook/twitter/line id in use by a user)
 *   901  scale not registered (delete / register status of a registration that does not exist,
 *        activate status of a scale the server does not know)
 *   902  the scale's user number is used by another user (register without force)
 *
 * Scale activation and the news date come from the start arguments or the public methods, not a
 * fixed answer:  java cloudserver.CloudServer [port] [--activated MAC=epochSeconds]...
 * [--news-last-date epochSeconds]; port 0 (default) = any free port. Only 127.0.0.1 is bound.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    public static final int ErrorNone = 0;
    public static final int ErrorUnknownEndpoint = 404;
    public static final int ErrorBadRequest = 800;
    public static final int ErrorMissingParam = 801;
    public static final int ErrorLoginFailed = 802;
    public static final int ErrorUnknownUser = 803;
    public static final int ErrorAlreadyRegistered = 805;
    public static final int ErrorScaleNotRegistered = 901;
    public static final int ErrorScaleUserNoInUse = 902;

    /** An answer: error code, text and optional content. */
    private static class Reply {
        final int code;
        final String text;
        final Object content;

        Reply(int code, String text, Object content) {
            this.code = code;
            this.text = text;
            this.content = content;
        }
    }

    private static Reply ok(Object content) {
        return new Reply(ErrorNone, "", content);
    }

    private static Reply error(int code, String text) {
        return new Reply(code, text, null);
    }

    /** A scale: when it activated itself and who is registered on which user number. */
    private static class Scale {
        Long activatedDate;
        final Map<String, String> userIdByUserNo = new HashMap<>();
        final Map<String, Long> registeredDateByUserNo = new HashMap<>();
    }

    private static final String[] ServiceIdKeys = {"facebook_id", "twitter_id", "line_id"};
    private static final String[] BooleanKeys = {"timeline_step", "timeline_sleep", "timeline_cose", "jp"};
    private static final String[] DoubleKeys = {"height", "weight"};
    private static final String[] IntKeys = {"h_unit_type", "w_unit_type", "gender"};
    private static final String[] LongKeys = {"date_of_birth"};

    private final HttpServer mServer;

    // state
    private int mNextUserId = 1;
    private final Map<String, JSONObject> mUsers = new TreeMap<>();
    private final Map<String, TreeMap<Long, JSONObject>> mWeightLogs = new HashMap<>();
    private final Map<String, TreeSet<Long>> mStepLogs = new HashMap<>();
    private final Map<String, Scale> mScales = new HashMap<>();
    private long mNewsLastDate = now();
    private int mUserUpdates;

    private CloudServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
    }

    //region public API

    /** Starts a server on 127.0.0.1; port 0 = any free port. */
    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer(port);
        server.mServer.start();
        return server;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080/ (the value for the eclear.server system property) */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The scale with this MAC address activated itself at this time. */
    public synchronized void activate(String mac, long epochSeconds) {
        scale(mac, true).activatedDate = epochSeconds;
    }

    /** The date news/lastdate/ answers (default: the server's start time). */
    public synchronized void setNewsLastDate(long epochSeconds) {
        mNewsLastDate = epochSeconds;
    }

    /** Adds a step log for a user (the app only reads the last date and deletes them). */
    public synchronized void addStepLog(String userId, long logDate) {
        mStepLogs.computeIfAbsent(userId, k -> new TreeSet<>()).add(logDate);
    }

    /** How many hello/userupdatev2/ requests arrived. */
    public synchronized int userUpdates() {
        return mUserUpdates;
    }

    /** A copy of a user's record (with pass), or null. */
    public synchronized JSONObject user(String userId) {
        JSONObject user = mUsers.get(userId);
        return user != null ? copy(user) : null;
    }

    /** A copy of a user's weight logs, by log_date. */
    public synchronized JSONArray weightLogs(String userId) {
        JSONArray logs = new JSONArray();
        TreeMap<Long, JSONObject> map = mWeightLogs.get(userId);
        if (map != null) {
            for (JSONObject item : map.values()) {
                logs.put(copy(item));
            }
        }
        return logs;
    }

    /** The user id registered on this scale's user number, or null. */
    public synchronized String scaleUser(String mac, String userNo) {
        Scale scale = scale(mac, false);
        return scale != null ? scale.userIdByUserNo.get(userNo) : null;
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        Map<String, Long> activated = new HashMap<>();
        Long newsLastDate = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--activated") && i + 1 < args.length) {
                String[] pair = args[++i].split("=", 2);
                activated.put(pair[0], pair.length > 1 ? Long.parseLong(pair[1]) : now());
            } else if (arg.equals("--news-last-date") && i + 1 < args.length) {
                newsLastDate = Long.parseLong(args[++i]);
            } else if (arg.equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                port = Integer.parseInt(arg);
            }
        }

        CloudServer server = start(port);
        for (Map.Entry<String, Long> entry : activated.entrySet()) {
            server.activate(entry.getKey(), entry.getValue());
        }
        if (newsLastDate != null) {
            server.setNewsLastDate(newsLastDate);
        }
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    //endregion

    //region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            Reply reply;
            int status = 200;
            JSONObject params = null;
            try {
                String body = readBody(exchange.getRequestBody()).trim();
                params = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                params = null;
            }

            if (params == null) {
                reply = error(ErrorBadRequest, "request body is not a JSON object");
            } else {
                try {
                    synchronized (this) {
                        reply = dispatch(path, params);
                    }
                } catch (RuntimeException e) {
                    reply = error(ErrorBadRequest, String.valueOf(e));
                }
                if (reply == null) {
                    status = 404;
                    reply = error(ErrorUnknownEndpoint, "unknown endpoint: " + path);
                }
            }

            JSONObject json = new JSONObject();
            try {
                json.put("result", reply.code == ErrorNone);
                json.put("error_code", reply.code);
                json.put("error_text", reply.text);
                if (reply.content != null) {
                    json.put("content", reply.content);
                }
            } catch (JSONException ignore) {
            }

            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** @return the reply, or null for an unknown path */
    private Reply dispatch(String path, JSONObject p) {
        switch (path) {
            case "hello/insertv2/":
                return userInsert(p);
            case "hello/loginv2/":
                return userLogin(p);
            case "hello/userupdatev2/":
                mUserUpdates++;
                return userUpdate(p);
            case "hello/accountdelete/":
                return userDelete(p);
            case "helloBodyWeightV3/bodyweightuploadv3/":
                return weightUpload(p);
            case "helloBodyWeightV3/bodyweightdownloadv3/":
                return weightDownload(p);
            case "helloBodyWeightV3/bodyweightdownloadforudtimev3/":
                return weightDownloadFromDate(p);
            case "helloBodyWeight/bodyweigthlastdate/":
                return weightLastDate(p);
            case "helloBodyWeight/bodyweigthdelete/":
                return weightDelete(p);
            case "helloLog/loglastdate/":
                return stepLastDate(p);
            case "helloLog/logdelete/":
                return stepDelete(p);
            case "helloScale/scaleregister/":
                return scaleRegister(p);
            case "helloScale/scaledelete/":
                return scaleDelete(p);
            case "helloScale/scaleregisterstatus/":
                return scaleRegisterStatus(p);
            case "helloScale/scaleactivatestatus/":
                return scaleActivateStatus(p);
            case "news/lastdate/":
                return newsLastDate();
            default:
                return null;
        }
    }

    //endregion

    //region users

    private Reply userInsert(JSONObject p) {
        JSONObject user = new JSONObject();
        try {
            String email = text(p, "mailaddress").toLowerCase(Locale.US);
            String serviceKey = serviceKey(p);
            if (!email.isEmpty()) {
                String pass = text(p, "pass");
                if (pass.isEmpty()) {
                    return error(ErrorMissingParam, "pass is missing");
                }
                if (findUser("mailaddress", email) != null) {
                    return error(ErrorAlreadyRegistered, "mail address already registered");
                }
                user.put("mailaddress", email);
                user.put("pass", pass);
            } else if (serviceKey != null) {
                String serviceId = text(p, serviceKey);
                if (findUser(serviceKey, serviceId) != null) {
                    return error(ErrorAlreadyRegistered, serviceKey + " already registered");
                }
                String tokenKey = "token_" + serviceKey.charAt(0);
                user.put(serviceKey, serviceId);
                user.put(tokenKey, text(p, tokenKey));
            } else {
                return error(ErrorMissingParam, "mailaddress or a service id is missing");
            }

            String userId = String.valueOf(mNextUserId++);
            user.put("user_id", userId);
            user.put("user_name", text(p, "user_name"));
            user.put("jp", p.optBoolean("jp", false));
            user.put("insert_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            mUsers.put(userId, user);

            return ok(new JSONObject().put("user_id", userId));
        } catch (JSONException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
    }

    private Reply userLogin(JSONObject p) {
        JSONObject user;
        String email = text(p, "mailaddress").toLowerCase(Locale.US);
        String serviceKey = serviceKey(p);
        if (!email.isEmpty()) {
            user = findUser("mailaddress", email);
            if (user == null || !user.optString("pass").equals(text(p, "pass"))) {
                return error(ErrorLoginFailed, "wrong mail address or password");
            }
        } else if (serviceKey != null) {
            user = findUser(serviceKey, text(p, serviceKey));
            if (user == null) {
                return error(ErrorLoginFailed, "unknown " + serviceKey);
            }
        } else {
            return error(ErrorMissingParam, "mailaddress or a service id is missing");
        }
        return ok(publicUser(user));
    }

    private Reply userUpdate(JSONObject p) {
        JSONObject user = mUsers.get(text(p, "user_id"));
        if (user == null) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        try {
            // mail address and service ids must stay unique
            for (String key : new String[]{"mailaddress", "facebook_id", "twitter_id", "line_id"}) {
                if (p.has(key)) {
                    String value = text(p, key);
                    if (key.equals("mailaddress")) {
                        value = value.toLowerCase(Locale.US);
                    }
                    JSONObject other = value.isEmpty() ? null : findUser(key, value);
                    if (other != null && other != user) {
                        return error(ErrorAlreadyRegistered, key + " already registered");
                    }
                }
            }

            Iterator<String> keys = p.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("user_id") || key.equals("insert_date")) {
                    continue;
                }
                user.put(key, typed(key, p.opt(key)));
            }
            if (user.has("mailaddress")) {
                user.put("mailaddress", user.optString("mailaddress").toLowerCase(Locale.US));
            }
            return ok(publicUser(user));
        } catch (JSONException | NumberFormatException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
    }

    private Reply userDelete(JSONObject p) {
        String userId = text(p, "user_id");
        if (mUsers.remove(userId) == null) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        mWeightLogs.remove(userId);
        mStepLogs.remove(userId);
        for (Scale scale : mScales.values()) {
            Iterator<Map.Entry<String, String>> it = scale.userIdByUserNo.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getValue().equals(userId)) {
                    scale.registeredDateByUserNo.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return ok(null);
    }

    /** The first service id key present and non-empty in the params, or null. */
    private static String serviceKey(JSONObject p) {
        for (String key : ServiceIdKeys) {
            if (!text(p, key).isEmpty()) {
                return key;
            }
        }
        return null;
    }

    private JSONObject findUser(String key, String value) {
        for (JSONObject user : mUsers.values()) {
            if (value.equals(user.optString(key, null))) {
                return user;
            }
        }
        return null;
    }

    /** The user as login returns it (without pass). */
    private static JSONObject publicUser(JSONObject user) {
        JSONObject copy = copy(user);
        copy.remove("pass");
        return copy;
    }

    /** Update values arrive as strings ("true", "170.0", "1"): store them typed. */
    private static Object typed(String key, Object value) {
        String s = String.valueOf(value);
        for (String k : BooleanKeys) {
            if (k.equals(key)) {
                return Boolean.parseBoolean(s);
            }
        }
        for (String k : DoubleKeys) {
            if (k.equals(key)) {
                return Double.parseDouble(s);
            }
        }
        for (String k : IntKeys) {
            if (k.equals(key)) {
                return (int) Double.parseDouble(s);
            }
        }
        for (String k : LongKeys) {
            if (k.equals(key)) {
                return (long) Double.parseDouble(s);
            }
        }
        return value;
    }

    //endregion

    //region weight and step logs

    private Reply weightUpload(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        JSONArray items = p.optJSONArray("bodyweight_log");
        if (items == null) {
            return error(ErrorMissingParam, "bodyweight_log is missing");
        }
        TreeMap<Long, JSONObject> logs = mWeightLogs.computeIfAbsent(userId, k -> new TreeMap<>());
        long now = now();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                long logDate = item != null ? item.optLong("log_date", 0) : 0;
                if (logDate <= 0) {
                    continue;
                }
                if (item.isNull("bodyweight_lb")) {
                    logs.remove(logDate);
                    continue;
                }
                JSONObject stored = copy(item);
                stored.put("log_date", logDate);
                stored.put("update_date", now);
                logs.put(logDate, stored);
            }
        } catch (JSONException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
        return ok(null);
    }

    private Reply weightDownload(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        long start = number(p, "start_time", Long.MIN_VALUE);
        long end = number(p, "end_time", Long.MAX_VALUE);
        JSONArray content = new JSONArray();
        TreeMap<Long, JSONObject> logs = mWeightLogs.get(userId);
        if (logs != null) {
            for (JSONObject item : logs.values()) {
                long logDate = item.optLong("log_date");
                if (logDate >= start && logDate <= end) {
                    content.put(copy(item));
                }
            }
        }
        return ok(content);
    }

    private Reply weightDownloadFromDate(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        long updateTime = number(p, "update_time", 0);
        JSONArray content = new JSONArray();
        TreeMap<Long, JSONObject> logs = mWeightLogs.get(userId);
        if (logs != null) {
            for (JSONObject item : logs.values()) {
                if (item.optLong("update_date") >= updateTime) {
                    content.put(copy(item));
                }
            }
        }
        return ok(content);
    }

    private Reply weightLastDate(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        TreeMap<Long, JSONObject> logs = mWeightLogs.get(userId);
        return lastDate(logs == null || logs.isEmpty() ? 0 : logs.lastKey());
    }

    private Reply weightDelete(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        mWeightLogs.remove(userId);
        return ok(null);
    }

    private Reply stepLastDate(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        TreeSet<Long> logs = mStepLogs.get(userId);
        return lastDate(logs == null || logs.isEmpty() ? 0 : logs.last());
    }

    private Reply stepDelete(JSONObject p) {
        String userId = text(p, "user_id");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        mStepLogs.remove(userId);
        return ok(null);
    }

    private static Reply lastDate(long logLastDate) {
        try {
            return ok(new JSONObject().put("log_last_date", logLastDate));
        } catch (JSONException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
    }

    //endregion

    //region scales

    private Scale scale(String mac, boolean create) {
        String key = mac == null ? "" : mac.trim().toUpperCase(Locale.US);
        Scale scale = mScales.get(key);
        if (scale == null && create) {
            scale = new Scale();
            mScales.put(key, scale);
        }
        return scale;
    }

    private Reply scaleRegister(JSONObject p) {
        String userId = text(p, "user_id");
        String userNo = text(p, "user_no");
        String mac = text(p, "mac_address");
        if (!mUsers.containsKey(userId)) {
            return error(ErrorUnknownUser, "unknown user_id");
        }
        if (userNo.isEmpty() || mac.isEmpty()) {
            return error(ErrorMissingParam, "user_no or mac_address is missing");
        }
        Scale scale = scale(mac, true);
        String holder = scale.userIdByUserNo.get(userNo);
        if (holder != null && !holder.equals(userId) && !p.optBoolean("force", false)) {
            return error(ErrorScaleUserNoInUse, "user_no is used by another user");
        }
        // one user number per user on a scale: a new number replaces the old one
        scale.userIdByUserNo.values().remove(userId);
        scale.registeredDateByUserNo.keySet().retainAll(scale.userIdByUserNo.keySet());
        scale.userIdByUserNo.put(userNo, userId);
        scale.registeredDateByUserNo.put(userNo, now());
        return ok(null);
    }

    private Reply scaleDelete(JSONObject p) {
        String userNo = text(p, "user_no");
        Scale scale = registeredScale(p);
        if (scale == null) {
            return error(ErrorScaleNotRegistered, "scale not registered");
        }
        scale.userIdByUserNo.remove(userNo);
        scale.registeredDateByUserNo.remove(userNo);
        return ok(null);
    }

    private Reply scaleRegisterStatus(JSONObject p) {
        Scale scale = registeredScale(p);
        if (scale == null) {
            return error(ErrorScaleNotRegistered, "scale not registered");
        }
        try {
            long registered = scale.registeredDateByUserNo.get(text(p, "user_no"));
            return ok(new JSONObject().put("activated_date", String.valueOf(registered)));
        } catch (JSONException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
    }

    /** The scale on which (user_id, user_no) is registered, or null. */
    private Scale registeredScale(JSONObject p) {
        Scale scale = scale(text(p, "mac_address"), false);
        if (scale == null || !text(p, "user_id").equals(scale.userIdByUserNo.get(text(p, "user_no")))) {
            return null;
        }
        return scale;
    }

    private Reply scaleActivateStatus(JSONObject p) {
        Scale scale = scale(text(p, "mac_address"), false);
        if (scale == null) {
            return error(ErrorScaleNotRegistered, "unknown scale");
        }
        JSONObject content = new JSONObject();
        try {
            if (scale.activatedDate != null) {
                content.put("activated_date", String.valueOf(scale.activatedDate));
            }
        } catch (JSONException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
        return ok(content);
    }

    //endregion

    //region news

    private Reply newsLastDate() {
        try {
            return ok(new JSONObject().put("last_date", mNewsLastDate));
        } catch (JSONException e) {
            return error(ErrorBadRequest, e.getMessage());
        }
    }

    //endregion

    //region helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A parameter as trimmed text ("" when missing or null). */
    private static String text(JSONObject p, String key) {
        return p.isNull(key) ? "" : p.optString(key, "").trim();
    }

    /** A parameter as a number of seconds (numbers may arrive as strings). */
    private static long number(JSONObject p, String key, long fallback) {
        String s = text(p, key);
        if (s.isEmpty()) {
            return fallback;
        }
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    //endregion
}
