/*
 * StubServer: a small stand-in for the two web services the app talks to, the "Influence API"
 * (paths api/..., client/data/..., users/{id}/photo) and the "IO server" (paths user..., locate).
 * It is used by the tests and by the README's start command. Both APIs share one HTTP server on
 * 127.0.0.1. The state is loaded from a seed JSON file (see stubs/seed.json), kept in memory in
 * {@link #data} and {@link #photos}, and changed by the calls; nothing is written back to disk.
 * Passwords, bearer tokens and IO keys are checked; searches are filtered, sorted and paged.
 *
 * Group culture rule (POST user/groups/culture): for each drive (verify, authenticate, complete,
 * improvise) take the mean over the given scores that hold a number (or numeric string) for it.
 * use_x = 1 when that mean is >= 7, avoid_x = 1 when it is <= 3, otherwise both 0 (a drive no
 * score has a value for gets 0 and 0). mixed = 1 when none of the eight flags is set.
 *
 * Run: java -cp <classes>:<org.json jar> stubserver.StubServer [port] [seedFile]
 * (defaults 8080 and stubs/seed.json). Handlers run one at a time (default executor).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private static final String[] ARRAYS = {"users", "networks", "connections", "groups", "members", "positions"};
    private static final String[] DRIVES = {"verify", "authenticate", "complete", "improvise"};
    private static final String[] PROFILE_FIELDS = {"gender", "ageRange", "company", "title", "location", "positionTime", "bio"};
    private static final int PAGE_SIZE = 10;

    /** The whole in-memory state: the seed's arrays (plus "positions") and the "reports" object. */
    public final JSONObject data;
    /** userId to the bytes of that user's uploaded photo. */
    public final Map<String, byte[]> photos = new HashMap<>();
    /** Request path (no query) to the number of requests made to it. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    private final Map<String, String> tokens = new HashMap<>();  // access token -> user id
    private final Map<String, String> ioKeys = new HashMap<>();  // IO key -> user id
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /** An HTTP error answer; the message goes into a JSON {"error": ...} body. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private record Reply(int status, String type, byte[] body) { }

    private StubServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static StubServer start(int port, File seed) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            for (String name : ARRAYS) if (!data.has(name)) data.put(name, new JSONArray());
            if (!data.has("reports")) data.put("reports", new JSONObject());
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seed + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http, data);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File seed = new File(args.length > 1 ? args[1] : "stubs/seed.json");
        StubServer stub = start(port, seed);
        System.out.println("StubServer (Influence API + IO server) listening on " + stub.url());
    }

    // ---------------------------------------------------------------- request plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (JSONException e) {
            reply = error(400, "Bad JSON: " + e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        // A picture address is the base address and an imageUrl ("/users/u1/photo"), so its path
        // can start with "//", which URI reads as an authority: the path is cut from the raw text.
        String raw = ex.getRequestURI().getRawSchemeSpecificPart().replaceFirst("\\?.*", "").replaceFirst("^/+", "");
        hits.merge(raw, 1, Integer::sum);
        List<String> parts = new ArrayList<>();
        for (String s : raw.split("/", -1)) parts.add(decode(s));
        if (parts.size() > 1 && parts.get(parts.size() - 1).isEmpty()) parts.remove(parts.size() - 1);
        String[] p = parts.toArray(new String[0]);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();

        switch (p[0]) {
            case "api":
            case "client":
                if (p.length == 2 && p[1].equals("token") && method.equals("POST")) {
                    return token(form(new String(body, StandardCharsets.UTF_8)));
                }
                return influence(method, p, query, body, signedIn(ex, tokens, "access token"));
            case "users":
                if (p.length == 3 && p[2].equals("photo") && method.equals("GET")) {
                    return photo(p[1]);
                }
                break;
            case "user":
            case "locate":
                // The nearby list's rows address a picture as user/image/{id}.
                if (p.length == 3 && p[1].equals("image") && method.equals("GET")) {
                    return photo(p[2]);
                }
                if (p.length == 1 && p[0].equals("user") && method.equals("POST")) {
                    return ioKey(json(body));
                }
                return io(method, p, json(body), signedIn(ex, ioKeys, "IO key"));
            default:
        }
        throw new Fail(404, "Unknown path " + raw);
    }

    private Reply photo(String userId) {
        byte[] photo = photos.get(userId);
        if (photo == null) throw new Fail(404, "No photo for user " + userId);
        return new Reply(200, "image/jpeg", photo);
    }

    /** The user id behind the request's "Authorization: Bearer ..." header, else a 401. */
    private static String signedIn(HttpExchange ex, Map<String, String> valid, String what) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new Fail(401, "Missing " + what);
        }
        String user = valid.get(header.substring(7).trim());
        if (user == null) throw new Fail(401, "Invalid " + what);
        return user;
    }

    // ---------------------------------------------------------------- Influence API

    private Reply token(Map<String, String> form) throws JSONException {
        if (!"password".equals(form.get("grant_type"))) {
            return json(400, new JSONObject().put("error", "unsupported_grant_type")
                    .put("error_description", "grant_type must be password"));
        }
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        JSONObject user = null;
        for (JSONObject u : rows("users")) {
            if (username.equalsIgnoreCase(u.optString("username"))) user = u;
        }
        if (user == null || password.isEmpty() || !password.equals(u(user, "password"))) {
            return json(400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "The user name or password is incorrect."));
        }
        String access = newSecret();
        tokens.put(access, id(user));
        return json(200, new JSONObject().put("as:client_id", id(user)).put("access_token", access)
                .put("refresh_token", newSecret()).put("token_type", "bearer"));
    }

    private Reply influence(String method, String[] p, Map<String, String> query, byte[] body, String me)
            throws JSONException {
        String path = String.join("/", p);
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (p[0].equals("client")) {
            if (get && p.length == 3 && p[1].equals("data") && p[2].endsWith(".json")) {
                String name = p[2].substring(0, p[2].length() - ".json".length());
                JSONObject report = data.getJSONObject("reports").optJSONObject(name);
                if (report == null) throw new Fail(404, "No report " + name);
                return json(200, report);
            }
        } else if (path.equals("api/users") && get) {
            return json(200, userView(user(me)));
        } else if (path.equals("api/users") && post) {
            return json(200, userView(updateUser(user(me), json(body))));
        } else if (path.equals("api/users/photo") && post) {
            photos.put(me, body);
            return json(200, new JSONObject().put("imageUrl", "/users/" + me + "/photo"));
        } else if (p.length >= 3 && p.length <= 4 && p[1].equals("users") && p[2].equals("search") && get) {
            return json(200, search(p.length == 4 ? p[3] : null, query));
        } else if (p.length == 3 && p[1].equals("users") && get) {
            JSONObject u = find("users", "id", p[2]);
            if (u == null) throw new Fail(404, "No user " + p[2]);
            return json(200, userView(u));
        } else if (path.equals("api/connections") && get) {
            JSONArray list = new JSONArray();
            for (JSONObject c : rows("connections")) {
                if (me.equals(u(c, "user")) || me.equals(u(c, "other"))) list.put(connectionView(c, me));
            }
            return new Reply(200, "application/json; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 4 && p[1].equals("connections") && p[2].equals("status") && get) {
            String status = "None";
            for (JSONObject c : rows("connections")) {
                if (between(c, me, p[3])) status = u(c, "status");
            }
            return new Reply(200, "text/plain; charset=UTF-8", status.getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 4 && p[1].equals("connections") && p[2].equals("create") && post) {
            if (find("users", "id", p[3]) == null) throw new Fail(404, "No user " + p[3]);
            if (p[3].equals(me)) throw new Fail(400, "Cannot connect to yourself");
            JSONObject c = new JSONObject().put("id", nextId("connections")).put("user", me)
                    .put("other", p[3]).put("status", "Connected");
            data.getJSONArray("connections").put(c);
            return json(200, connectionView(c, me));
        } else if (p.length == 4 && p[1].equals("connections") && post
                && (p[2].equals("accept") || p[2].equals("reject"))) {
            JSONObject c = find("connections", "id", p[3]);
            if (c == null || !(me.equals(u(c, "user")) || me.equals(u(c, "other")))) {
                throw new Fail(404, "No connection " + p[3]);
            }
            c.put("status", p[2].equals("accept") ? "Connected" : "Rejected");
            return json(200, connectionView(c, me));
        } else if (p.length == 3 && p[1].equals("networks") && get) {
            JSONObject n = find("networks", "id", p[2]);
            if (n == null) throw new Fail(404, "No network " + p[2]);
            int count = 0;
            for (JSONObject u : rows("users")) if (id(n).equals(u(u, "network"))) count++;
            JSONArray tags = new JSONArray();
            JSONArray seedTags = n.optJSONArray("tags");
            for (int i = 0; seedTags != null && i < seedTags.length(); i++) {
                tags.put(new JSONObject().put("name", seedTags.getString(i)));
            }
            return json(200, new JSONObject().put("id", n.get("id")).put("name", n.optString("name"))
                    .put("slug", n.optString("slug")).put("userCount", count).put("tags", tags));
        }
        throw new Fail(404, "Unknown path " + path);
    }

    private JSONObject user(String id) {
        JSONObject u = find("users", "id", id);
        if (u == null) throw new Fail(404, "No user " + id);
        return u;
    }

    /** A user as the API shows it: never the username, password or tags. */
    private JSONObject userView(JSONObject u) throws JSONException {
        String id = id(u);
        JSONObject profile = u.optJSONObject("profile");
        JSONObject prefs = u.optJSONObject("preferences");
        JSONObject score = u.optJSONObject("score");
        JSONObject network = find("networks", "id", u(u, "network"));
        JSONObject view = new JSONObject()
                .put("id", u.get("id"))
                .put("name", u.optString("name"))
                .put("imageUrl", "/users/" + id + "/photo")
                .put("profileUrl", "/profile/" + id)
                .put("scoreToken", u.isNull("scoreToken") ? JSONObject.NULL : u.get("scoreToken"))
                .put("score", score == null ? JSONObject.NULL : copy(score))
                .put("profile", profile == null ? new JSONObject() : copy(profile))
                .put("preferences", new JSONObject().put("hideFromSearchResults",
                        prefs != null && prefs.optBoolean("hideFromSearchResults")));
        view.put("network", network == null ? JSONObject.NULL : new JSONObject().put("id", network.get("id"))
                .put("name", network.optString("name")).put("slug", network.optString("slug")));
        return view;
    }

    private JSONObject updateUser(JSONObject u, JSONObject body) throws JSONException {
        String name = body.optString("name", "").trim();
        if (body.has("name") && !body.isNull("name") && !name.isEmpty()) u.put("name", name);
        JSONObject in = body.optJSONObject("profile");
        if (in != null) {
            JSONObject profile = u.optJSONObject("profile");
            if (profile == null) u.put("profile", profile = new JSONObject());
            for (String f : PROFILE_FIELDS) if (in.has(f)) profile.put(f, in.get(f));
        }
        JSONObject prefsIn = body.optJSONObject("preferences");
        if (prefsIn != null && prefsIn.has("hideFromSearchResults")) {
            JSONObject prefs = u.optJSONObject("preferences");
            if (prefs == null) u.put("preferences", prefs = new JSONObject());
            prefs.put("hideFromSearchResults", truthy(prefsIn.get("hideFromSearchResults")));
        }
        return u;
    }

    private JSONObject search(String slug, Map<String, String> query) throws JSONException {
        String q = query.getOrDefault("q", "");
        String tag = query.getOrDefault("tag", "");
        int page;
        try {
            page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad page " + query.get("page"));
        }
        JSONObject network = slug == null ? null : find("networks", "slug", slug);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject u : rows("users")) {
            JSONObject prefs = u.optJSONObject("preferences");
            if (prefs != null && prefs.optBoolean("hideFromSearchResults")) continue;
            if (!u.optString("name").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
            if (slug != null && (network == null || !id(network).equals(u(u, "network")))) continue;
            if (!tag.isEmpty() && !strings(u.optJSONArray("tags")).contains(tag)) continue;
            hits.add(u);
        }
        hits.sort(Comparator.comparing((JSONObject u) -> u.optString("name"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(u -> u.optString("name")).thenComparing(StubServer::id));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            items.put(userView(hits.get(i)));
        }
        Object next = JSONObject.NULL;
        if (page * PAGE_SIZE < hits.size()) {
            StringBuilder url = new StringBuilder("api/users/search");
            if (slug != null) url.append('/').append(encode(slug));
            url.append('?');
            if (!q.isEmpty()) url.append("q=").append(encode(q)).append('&');
            if (!tag.isEmpty()) url.append("tag=").append(encode(tag)).append('&');
            next = url.append("page=").append(page + 1).toString();
        }
        return new JSONObject().put("items", items).put("nextUrl", next);
    }

    private static boolean between(JSONObject c, String a, String b) {
        return (a.equals(u(c, "user")) && b.equals(u(c, "other"))) || (b.equals(u(c, "user")) && a.equals(u(c, "other")));
    }

    /** A connection seen from {@code me}: connectedUser is the other party. */
    private JSONObject connectionView(JSONObject c, String me) throws JSONException {
        String otherId = me.equals(u(c, "user")) ? u(c, "other") : u(c, "user");
        JSONObject other = find("users", "id", otherId);
        JSONObject score = other == null ? null : other.optJSONObject("score");
        JSONObject connected = new JSONObject().put("id", other == null ? otherId : other.get("id"))
                .put("name", other == null ? "" : other.optString("name"))
                .put("score", score == null ? JSONObject.NULL : copy(score));
        return new JSONObject().put("id", c.get("id")).put("status", u(c, "status"))
                .put("connectedUser", connected).put("imageUrl", "/users/" + otherId + "/photo");
    }

    // ---------------------------------------------------------------- IO server

    private Reply ioKey(JSONObject body) throws JSONException {
        String userId = u(body, "user_id");
        if (userId.isEmpty() || find("users", "id", userId) == null) throw new Fail(401, "Unknown user " + userId);
        String key = newSecret();
        ioKeys.put(key, userId);
        return json(200, new JSONObject().put("data", new JSONObject().put("key", key)));
    }

    private Reply io(String method, String[] p, JSONObject body, String me) throws JSONException {
        String path = String.join("/", p);
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        Object result;
        if (path.equals("locate") && post) {
            result = locate(body);
        } else if (p.length == 2 && p[0].equals("user") && !p[1].equals("groups") && put) {
            double lat = number(body.opt("lat"), "lat"), lng = number(body.opt("lng"), "lng");
            JSONObject pos = new JSONObject().put("id", p[1]).put("user_name", u(body, "user_name"))
                    .put("score", u(body, "score")).put("network", u(body, "network"))
                    .put("lat", body.get("lat")).put("lng", body.get("lng"));
            removeRow("positions", "id", p[1]);
            data.getJSONArray("positions").put(pos);
            result = pos;
        } else if (p.length >= 4 && p.length <= 5 && path.startsWith("user/groups/list/") && get) {
            result = groupsOf(p[3], p.length == 5 ? p[4] : "");
        } else if (path.equals("user/groups/culture") && post) {
            result = culture(body);
        } else if (path.equals("user/groups") && post) {
            String name = u(body, "group_name").trim();
            if (name.isEmpty()) throw new Fail(400, "group_name is required");
            String owner = u(body, "user_id").isEmpty() ? me : u(body, "user_id");
            JSONObject network = find("networks", "id", u(body, "network_id"));
            if (network == null && !u(body, "network_id").isEmpty()) throw new Fail(404, "No network " + u(body, "network_id"));
            JSONObject group = new JSONObject().put("id", nextId("groups")).put("group_name", name)
                    .put("type", groupType(body.opt("type"))).put("user_id", owner)
                    .put("network_id", network == null ? JSONObject.NULL : network.get("id"));
            data.getJSONArray("groups").put(group);
            result = group;
        } else if (p.length == 3 && path.startsWith("user/groups/") && put) {
            JSONObject group = find("groups", "id", p[2]);
            if (group == null) throw new Fail(404, "No group " + p[2]);
            String name = u(body, "group_name").trim();
            if (name.isEmpty()) throw new Fail(400, "group_name is required");
            group.put("group_name", name);
            if (body.has("type")) group.put("type", groupType(body.opt("type")));
            result = group;
        } else if (p.length == 5 && path.startsWith("user/group/members/list/") && get) {
            if (find("groups", "id", p[4]) == null) throw new Fail(404, "No group " + p[4]);
            JSONArray list = new JSONArray();
            for (JSONObject m : rows("members")) if (p[4].equals(u(m, "user_group_id"))) list.put(memberView(m));
            result = list;
        } else if (path.equals("user/group/members") && post) {
            JSONObject group = find("groups", "id", u(body, "user_group_id"));
            String userId = u(body, "user_id");
            if (group == null) throw new Fail(404, "No group " + u(body, "user_group_id"));
            if (find("users", "id", userId) == null) throw new Fail(404, "No user " + userId);
            JSONObject member = null;
            for (JSONObject m : rows("members")) {
                if (id(group).equals(u(m, "user_group_id")) && userId.equals(u(m, "user_id"))) member = m;
            }
            if (member == null) {  // not yet a member (an existing row is answered as it is)
                member = new JSONObject().put("id", nextId("members"))
                        .put("user_group_id", group.get("id")).put("user_id", userId);
                data.getJSONArray("members").put(member);
            }
            result = memberView(member);
        } else if (p.length == 4 && path.startsWith("user/group/members/") && method.equals("DELETE")) {
            JSONObject removed = removeRow("members", "id", p[3]);
            if (removed == null) throw new Fail(404, "No member row " + p[3]);
            result = memberView(removed);
        } else {
            throw new Fail(404, "Unknown path " + path);
        }
        return json(200, new JSONObject().put("data", result));
    }

    private JSONArray locate(JSONObject body) throws JSONException {
        String self = u(body, "id"), network = u(body, "network");
        double lat = number(body.opt("lat"), "lat"), lng = number(body.opt("lng"), "lng");
        Object rawIds = body.opt("ids");
        Set<String> ids = new HashSet<>();
        if (rawIds != null && rawIds != JSONObject.NULL && !String.valueOf(rawIds).trim().isEmpty()) {
            JSONArray arr = rawIds instanceof JSONArray ? (JSONArray) rawIds : new JSONArray(String.valueOf(rawIds));
            for (int i = 0; i < arr.length(); i++) ids.add(String.valueOf(arr.get(i)));
        }
        List<double[]> order = new ArrayList<>();  // {distance, index into found}
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject pos : rows("positions")) {
            String pid = id(pos);
            if (pid.equals(self)) continue;
            if (network.isEmpty() ? !ids.contains(pid) : !network.equals(u(pos, "network"))) continue;
            double d = haversineKm(lat, lng, number(pos.opt("lat"), "lat"), number(pos.opt("lng"), "lng"));
            order.add(new double[] {d, found.size()});
            found.add(pos);
        }
        order.sort(Comparator.comparingDouble(a -> a[0]));
        JSONArray out = new JSONArray();
        for (double[] o : order) {
            JSONObject pos = found.get((int) o[1]);
            out.put(new JSONObject().put("id", pos.get("id")).put("user_name", u(pos, "user_name"))
                    .put("score", u(pos, "score")).put("distance", String.format(Locale.ROOT, "%.1f km", o[0]))
                    .put("place", u(pos, "lat") + ", " + u(pos, "lng")));
        }
        return out;
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Groups the user made or is a member of, plus the network groups (type 1) of networkId. */
    private JSONArray groupsOf(String userId, String networkId) throws JSONException {
        Set<String> memberOf = new HashSet<>();
        for (JSONObject m : rows("members")) if (userId.equals(u(m, "user_id"))) memberOf.add(u(m, "user_group_id"));
        JSONArray out = new JSONArray();
        for (JSONObject g : rows("groups")) {
            boolean networkGroup = !networkId.isEmpty() && groupType(g.opt("type")) == 1
                    && networkId.equals(u(g, "network_id"));
            if (userId.equals(u(g, "user_id")) || memberOf.contains(id(g)) || networkGroup) {
                out.put(new JSONObject().put("id", g.get("id")).put("group_name", u(g, "group_name"))
                        .put("network_id", g.isNull("network_id") ? JSONObject.NULL : g.get("network_id"))
                        .put("type", groupType(g.opt("type"))));
            }
        }
        return out;
    }

    private static JSONObject memberView(JSONObject m) throws JSONException {
        return new JSONObject().put("id", m.get("id")).put("user_id", m.get("user_id"))
                .put("user_group_id", m.get("user_group_id"));
    }

    private static JSONObject culture(JSONObject body) throws JSONException {
        Object raw = body.opt("data");
        JSONArray scores = raw instanceof JSONArray ? (JSONArray) raw
                : raw == null || raw == JSONObject.NULL ? new JSONArray() : new JSONArray(String.valueOf(raw));
        JSONObject out = new JSONObject();
        boolean any = false;
        for (String drive : DRIVES) {
            double sum = 0;
            int n = 0;
            for (int i = 0; i < scores.length(); i++) {
                JSONObject s = scores.optJSONObject(i);
                if (s == null || s.isNull(drive)) continue;
                try {
                    sum += Double.parseDouble(String.valueOf(s.get(drive)).trim());
                    n++;
                } catch (NumberFormatException ignored) {
                    // not a number: this score says nothing about this drive
                }
            }
            boolean use = n > 0 && sum / n >= 7, avoid = n > 0 && sum / n <= 3;
            out.put("use_" + drive, use ? 1 : 0).put("avoid_" + drive, avoid ? 1 : 0);
            any |= use || avoid;
        }
        return out.put("mixed", any ? 0 : 1);
    }

    // ---------------------------------------------------------------- helpers

    /** The rows of one of the state's arrays (the live objects). */
    private List<JSONObject> rows(String array) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = data.optJSONArray(array);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) list.add(o);
        }
        return list;
    }

    /** The last row whose field, compared as a string, equals value; null if none. */
    private JSONObject find(String array, String field, String value) {
        JSONObject hit = null;
        if (value == null || value.isEmpty()) return null;
        for (JSONObject o : rows(array)) if (value.equals(u(o, field))) hit = o;
        return hit;
    }

    private JSONObject removeRow(String array, String field, String value) {
        JSONArray arr = data.optJSONArray(array);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && value.equals(u(o, field))) {
                arr.remove(i);
                return o;
            }
        }
        return null;
    }

    /** One more than the largest numeric id in the array. */
    private int nextId(String array) {
        int max = 0;
        for (JSONObject o : rows(array)) {
            try {
                max = Math.max(max, Integer.parseInt(id(o)));
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not take part
            }
        }
        return max + 1;
    }

    /** A field as a string: "" when missing or JSON null, else String.valueOf the value. */
    private static String u(JSONObject o, String field) {
        Object v = o.opt(field);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private static String id(JSONObject o) {
        return u(o, "id");
    }

    private static double number(Object v, String what) {
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail(400, "Bad " + what + ": " + v);
        }
    }

    private static int groupType(Object v) {
        if (v == null || v == JSONObject.NULL || String.valueOf(v).isEmpty()) return 0;
        int type = (int) number(v, "type");
        if (type != 0 && type != 1) throw new Fail(400, "type must be 0 or 1");
        return type;
    }

    private static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = String.valueOf(v).trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    private static List<String> strings(JSONArray arr) {
        List<String> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) list.add(arr.optString(i));
        return list;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Parses "a=1&b=x%20y" (a query string or a form body); later keys win. */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
