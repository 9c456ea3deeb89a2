/*
 * Runs an HTTPS server (MockWebServer, with a certificate generated at start) and an in-process
 * MQTT broker (moquette), and answers each request from a Gson tree parsed from standin-seed.json,
 * which reset() rebuilds and the handlers change in place while holding the instance lock.
 * dispatch picks the school from the first path segment, then sends the request to one of several
 * handlers. Requests under /api and /rest must carry MD5 key headers. /oauth/token issues bearer
 * tokens. Uploads, images and /files return bytes. The other paths are HTML pages that need a
 * token issued earlier, except calendar/view. Handlers number new rows and uploads from the shared
 * nextID counter, and pushTo and publish send JSON payloads to the "/messages/<udid>" and
 * "/chatMessages/..." topics. start() creates one shared instance per JVM, later calls to it reset
 * that instance, and stop() shuts down both servers.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the school's server, which is not rebuilt here: its REST API ({@code /api/...},
 * {@code /rest/...}), its OAuth token and web pages, served over HTTPS on localhost with a
 * certificate made at start, and its MQTT broker (moquette) for push and chat. Every answer is
 * computed from the request and from the seed data (standin-seed.json); what the app posts is kept
 * in memory until {@link #reset()}. {@link StandInSetup} makes the JVM trust it and points the app
 * at it.
 */
public final class StandInServer extends Dispatcher {

    /** Messages per page of the message lists: small, so that the seed's lists take several pages. */
    public static final int PAGE_SIZE = 2;
    static final List<String> LOCALES = Arrays.asList("en", "zh_tw", "zh_cn");
    static final List<String> REST_TABLES = Arrays.asList("appMenuItems", "messageQuestions", "messageReplies", "bookingResources",
            "SLPSections", "SLPCategories", "SLPCategoryMap", "SLPRoles", "SLPActivities");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The placeholder of every image (icons, logos, photos): a white disc ringed in dark grey, a 48-pixel PNG. */
    static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAABLUlEQVR42u1awRGEIAy8pwXYhU8fdGEBlkEBdmQBFkBdXJzJ64YDoiBsxp3Zjzc6u0oSSO7zeaEI8zwPRENciZa4MS1fO38behM9sUhH9Jl0fM/UUvhCPASi//F8xvKkcFNIeMiIqS1+qyD8l1ut4NxzBKSQaWIvFuz0oDEVoFeREehjiTfvSgsXGHG3vkRs2ZRGbDkVDdjaKBLYnCofF58wYSQGjg4NHJIK20x8wsRy6e23gvgr8MbMd2zARzeAoczTGqKMFCpaHRpwsarrAQz4YHUO5f5ekFUT+MiHYmANGbBABixEBhJlIg0G4JcQfBDDp1HsQga/ldCymcPeTsMfaFQcKeEP9SraKvCNLRWtRRXNXfj2uooBh4oRk5ohn4oxq5pBt5q/Gry4iS9f4byE+kvE0wAAAABJRU5ErkJggg==";
    private static StandInServer shared;

    /** The certificate the HTTPS server shows, made at start, for host "localhost". */
    public final HeldCertificate certificate;
    /** The API and OAuth domain ("localhost:port") of the first school; the sub-school's is "localhost:port/kg". */
    public final String hostPort;
    /** The MQTT broker ("tcp://localhost:port"). */
    public final String brokerUri;
    /** The topics that clients subscribed to since the last reset, for a test to wait for an app's subscription. */
    public final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final MockWebServer web = new MockWebServer();
    private final Server broker = new Server();
    private final String seedText;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private JsonObject db;
    private int nextID;
    private LocalDateTime lastStamp = LocalDateTime.MIN;

    record Page(String title, JsonElement data, String actions) {}

    /** The stand-in of this JVM on free ports, started on the first call; later calls reset its data to the seed. */
    public static synchronized StandInServer start() throws IOException {
        if (shared == null) {
            shared = new StandInServer(0, 0);
        } else {
            shared.reset();
        }
        return shared;
    }

    /** A new stand-in on the given ports (0 for a free one). */
    public static StandInServer start(int httpsPort, int mqttPort) throws IOException {
        return new StandInServer(httpsPort, mqttPort);
    }

    /** Starts the stand-in alone: https on 8443 and MQTT on 1883 (the manifest's settings), or on -Dstandin.httpsPort and -Dstandin.mqttPort. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.getInteger("standin.httpsPort", 8443), Integer.getInteger("standin.mqttPort", 1883));
        File pem = new File("target/standin-certificate.pem");
        pem.getParentFile().mkdirs();
        Files.write(pem.toPath(), server.certificate.certificatePem().getBytes(UTF_8));
        System.out.println("School server stand-in: https://" + server.hostPort + " (sub-school https://" + server.hostPort
                + "/kg), MQTT " + server.brokerUri + ", certificate " + pem.getPath() + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    private StandInServer(int httpsPort, int mqttPort) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin-seed.json")) {
            seedText = new String(in.readAllBytes(), UTF_8);
        }
        certificate = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build();
        web.setDispatcher(this);
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        web.start(httpsPort);
        hostPort = "localhost:" + web.getPort();
        if (mqttPort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                mqttPort = socket.getLocalPort();
            }
        }
        Properties config = new Properties();
        config.setProperty("host", "localhost");
        config.setProperty("port", Integer.toString(mqttPort));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("netty.epoll", "false");
        broker.startServer(new MemoryConfig(config), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stand-in";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscribed.add(message.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        brokerUri = "tcp://localhost:" + mqttPort;
        reset();
    }

    /** Puts the data back to the seed and forgets tokens, uploads and subscribed topics; each school's domain becomes this server. */
    public synchronized void reset() {
        subscribed.clear();
        db = JsonParser.parseString(seedText).getAsJsonObject();
        for (JsonElement c : t("customers")) {
            JsonObject customer = c.getAsJsonObject();
            customer.addProperty("domainName", str(customer, "domainName").replaceFirst("^localhost:8443", hostPort));
        }
        tokens.clear();
        uploads.clear();
        nextID = 100000;
    }

    public synchronized void stop() {
        try {
            web.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broker.stopServer();
        synchronized (StandInServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    /** The data a web page shows and hands to the app's bridge, e.g. "/selectCustomer/index" gives the schools to pick from. */
    public synchronized JsonElement pageData(String pathAndQuery) {
        HttpUrl url = HttpUrl.get("https://" + hostPort + pathAndQuery);
        Params p = new Params();
        for (String name : url.queryParameterNames()) {
            for (String value : url.queryParameterValues(name)) p.add(name, value);
        }
        Page page = page(segments(url), p, "GET");
        return page == null || page.data() == null ? JsonNull.INSTANCE : page.data();
    }

    /** A copy of a table's rows as they are now (e.g. "devices", "enquiries"), for a test to check what the app sent. */
    public synchronized JsonArray table(String name) {
        return t(name).deepCopy();
    }

    /** Publishes a push payload to each device the user registered, on "/messages/<udid>". */
    public synchronized void pushTo(int userID, JsonObject payload) {
        for (JsonElement d : t("devices")) {
            if (contains(d.getAsJsonObject().get("userIDs"), userID)) publish("/messages/" + str(d.getAsJsonObject(), "udid"), payload);
        }
    }

    static JsonObject emergencyPush(JsonObject record) {
        return obj("emergency", "1", "recordID", str(record, "recordID"), "title", str(record, "situationName"), "content", str(record, "locationName"));
    }

    public void publish(String topic, JsonObject payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .messageId(1).payload(Unpooled.copiedBuffer(payload.toString(), UTF_8)).build(), "stand-in");
    }

    // ---------------------------------------------------------------- requests

    static final class Params extends LinkedHashMap<String, List<String>> {
        void add(String key, String value) {
            computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        /** The last value: a form value wins over the query's. */
        String s(String key) {
            List<String> v = get(key);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        int i(String key) {
            try {
                // Leading digits, as the server's language reads a number.
                return Integer.parseInt(s(key).trim().replaceFirst("^(-?\\d+).*$", "$1"));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        List<String> all(String key) {
            return getOrDefault(key, new ArrayList<>());
        }
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            List<String> path = segments(url);
            JsonObject school = null;
            for (JsonElement c : t("customers")) {
                String prefix = str(c.getAsJsonObject(), "domainName").substring(hostPort.length()).replace("/", "");
                if (school == null && prefix.isEmpty() || !prefix.isEmpty() && !path.isEmpty() && path.get(0).equals(prefix)) {
                    school = c.getAsJsonObject();
                }
            }
            if (!path.isEmpty() && !str(school, "domainName").equals(hostPort)) path.remove(0);
            Params p = params(request, url);
            String head = path.isEmpty() ? "" : path.get(0);
            String domain = str(school, "domainName");
            if (head.equals("api")) {
                boolean keyOK = request.getHeader("ApiVersion") != null && md5(reverse(domain)).equals(request.getHeader("SchooLinkKey"));
                return keyOK ? api(path.size() > 1 ? path.get(1) : "", p, school) : json(401, fail("Wrong SchooLinkKey or ApiVersion"));
            }
            if (head.equals("rest")) {
                boolean keyOK = request.getHeader("HTTP_X_REST_VERSION") != null && domain.equals(request.getHeader("HTTP_X_REST_USERNAME"))
                        && md5(reverse(domain)).equals(request.getHeader("HTTP_X_REST_PASSWORD"));
                return keyOK ? rest(request.getMethod(), path, p, num(school, "customerID")) : json(401, fail("Wrong REST user or password"));
            }
            if (path.equals(Arrays.asList("oauth", "token"))) return token(request, p);
            if (head.equals("uploads") || head.equals("images") || head.equals("downloads")) {
                byte[] bytes = !head.equals("uploads") ? Base64.getDecoder().decode(PIXEL) : uploads.get(url.encodedPath());
                return bytes == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(bytes));
            }
            if (head.equals("files") && path.size() == 2) return file(path.get(1));
            // The web calendar is public: the school's calendar content links it without a token.
            if (!path.equals(Arrays.asList("calendar", "view")) && !tokens.contains(String.valueOf(p.s("access_token")))) return html(401, new Page("Unauthorized", new JsonPrimitive("This page needs a valid access_token."), ""));
            Page page = page(path, p, request.getMethod());
            return page == null ? html(404, new Page("Not found", new JsonPrimitive(url.encodedPath()), "")) : html(200, page);
        } catch (Exception e) {
            e.printStackTrace();
            return json(500, fail(String.valueOf(e)));
        }
    }

    static List<String> segments(HttpUrl url) {
        List<String> path = new ArrayList<>(url.pathSegments());
        path.removeIf(String::isEmpty);
        if (!path.isEmpty() && LOCALES.contains(path.get(0))) path.remove(0);
        return path;
    }

    private Params params(RecordedRequest request, HttpUrl url) {
        Params p = new Params();
        for (String name : url.queryParameterNames()) {
            for (String value : url.queryParameterValues(name)) p.add(name, value);
        }
        String type = String.valueOf(request.getHeader("Content-Type"));
        byte[] body = request.getBody().readByteArray();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) p.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        } else if (type.startsWith("multipart/")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find()) continue;
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                if (file.find() && file.start() < split) {
                    String stored = "/uploads/" + (nextID++) + "/" + file.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
                    uploads.put(stored, value.getBytes(ISO_8859_1));
                    p.add(name.group(1), stored);
                } else {
                    p.add(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
                }
            }
        }
        return p;
    }

    /** POST /oauth/token: client_credentials, Basic auth with a school's API domain and the sha1 hex of it. */
    private MockResponse token(RecordedRequest request, Params p) {
        String auth = String.valueOf(request.getHeader("Authorization"));
        if ("POST".equals(request.getMethod()) && "client_credentials".equals(p.s("grant_type")) && auth.startsWith("Basic ")) {
            String basic = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8);
            int colon = basic.lastIndexOf(':');
            for (JsonElement c : t("customers")) {
                if (colon > 0 && basic.substring(0, colon).equals(str(c.getAsJsonObject(), "domainName")) && basic.substring(colon + 1).equals(sha1(basic.substring(0, colon)))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.add(token);
                    return json(200, obj("access_token", token, "token_type", "Bearer", "expires_in", 3600));
                }
            }
        }
        return json(401, obj("error", "invalid_client"));
    }

    // ---------------------------------------------------------------- /api

    private MockResponse api(String name, Params p, JsonObject school) {
        int uid = p.i("userID");
        JsonObject u = user(uid);
        int sid = num(school, "customerID");
        JsonArray a = new JsonArray();
        String time;
        switch (name) {
            case "getCustomerInfo":
                return done(customerJson(school));
            case "getAppInfo":
                return new MockResponse().setBody(str(school, "aboutSchool"));
            case "grantLoginPageAccess":
                return sha1(str(school, "loginPagePassword")).equals(p.s("loginPagePassword")) ? done(new JsonObject()) : fail200("Wrong password");
            case "login":
                for (JsonObject x : rows("users")) {
                    if (num(x, "customerID") == sid && str(x, "username").equals(p.s("username")) && md5(str(x, "password")).equals(p.s("password"))) return done(pub(x));
                }
                return json(401, fail("Wrong user name or password"));
            case "validatePassword":
                return json(200, obj("success", u != null && md5(str(u, "password")).equals(p.s("password"))));
            case "getUserInfo":
                return u == null ? json(404, fail("No such user")) : done(pub(u));
            case "getRelatedUsers":
                if (u == null) return json(404, fail("No such user"));
                for (JsonElement id : u.getAsJsonArray("relatedUserIDs")) a.add(pub(user(id.getAsInt())));
                return done(a);
            case "getMessageTypes":
                return done(t("messageTypes"));
            case "getMobileSideMenu":
                return done(where("sideMenu", "customerID", sid));
            case "getStartupPages":
                return done(where("startupPages", "customerID", sid));
            case "getPages":
                for (JsonObject page : rows("pages")) {
                    if (num(page, "customerID") == sid && (u != null || num(page, "isPublic") == 1)) a.add(page);
                }
                return done(a);
            case "getAppPolicies":
                return done(where("appPolicies", "customerID", sid));
            case "checkUpdates": {
                JsonObject v = db.getAsJsonObject("appVersion").deepCopy();
                if (str(v, "downloadLink").startsWith("/")) v.addProperty("downloadLink", "https://" + hostPort + str(v, "downloadLink"));
                return done(v);
            }
            case "getWebViewNotificationCount": {
                int count = 0;
                for (JsonObject c : where("notificationCounts", "userID", uid)) {
                    if (String.valueOf(p.s("path")).contains(str(c, "path"))) count += num(c, "count");
                }
                return done(obj("count", count));
            }
            case "registerUserDevice": {
                if (u == null) return fail200("No such user");
                String udid = UUID.randomUUID().toString();
                t("devices").add(obj("udid", udid, "userIDs", ints(uid), "deviceType", p.s("deviceType"), "deviceToken", udid));
                return done(obj("udid", udid));
            }
            case "verifyUserDevice": {
                JsonObject d = find("devices", "udid", p.s("udid"));
                return json(200, obj("success", d != null && contains(d.get("userIDs"), uid)));
            }
            case "updateUserDevice": {
                JsonObject d = find("devices", "udid", p.s("udid"));
                if (d == null || p.s("userID") == null) return fail200("Unknown device");
                JsonArray ids = new JsonArray();
                for (String id : String.valueOf(p.s("userID")).split(",")) ids.add(Integer.parseInt(id.trim()));
                d.add("userIDs", ids);
                for (String k : Arrays.asList("deviceType", "deviceModel", "enableSound", "enableVibration", "deviceToken")) {
                    if (p.s(k) != null) d.addProperty(k, p.s(k));
                }
                return done(d);
            }
            case "unRegisterUserDevice": {
                JsonObject d = find("devices", "udid", p.s("udid"));
                if (d != null) t("devices").remove(d);
                return json(200, obj("success", d != null));
            }
            case "updateLastLoginTime":
                if (u == null) return fail200("No such user");
                u.addProperty("lastLoginTime", p.s("lastLoginTime"));
                return done(new JsonObject());
            case "getMessageList":
            case "getUpdatedMessageList":
                return messageList(p, name.equals("getUpdatedMessageList") ? p.s("lastUpdateTime") : null);
            case "getMessageDetail": {
                JsonObject m = find("messages", "messageID", p.i("messageID"));
                if (m == null) return fail200("No such message");
                Set<String> ids = new HashSet<>();
                for (String k : p.keySet()) {
                    if (k.startsWith("userID")) ids.addAll(p.all(k));
                }
                for (JsonElement st : m.getAsJsonArray("statuses")) {
                    if (ids.contains(str(st.getAsJsonObject(), "appUserID"))) a.add(st);
                }
                return done(messageItem(m, a));
            }
            case "replyMessage":
            case "createPaymentReply":
                return reply(p, u, name.equals("createPaymentReply"));
            case "getChatContacts":
                for (JsonObject x : rows("users")) {
                    if (u != null && num(x, "customerID") == num(u, "customerID") && can(x, "canChatMessage")) {
                        a.add(obj("userID", num(x, "userID"), "username", str(x, "username"), "nameEng", str(x, "nameEng"), "nameChi", str(x, "nameChi"),
                                "nameSChi", str(x, "nameSChi"), "userTypeID", num(x, "userTypeID"), "userPic", str(x, "userPic"), "isAdmin", num(x, "chatAdmin")));
                    }
                }
                return done(a);
            case "getChatGroups":
                for (JsonObject g : rows("chatGroups")) {
                    if (contains(g.get("memberIDs"), uid)) a.add(chatGroup(g, uid));
                }
                return done(a);
            case "getChatMessages":
                for (JsonObject m : rows("chatMessages")) {
                    JsonObject g = find("chatGroups", "groupID", num(m, "groupID"));
                    if (g != null && contains(g.get("memberIDs"), uid) && (p.s("groupID") == null || p.i("groupID") == num(g, "groupID"))
                            && str(m, "lastUpdateTime").compareTo(String.valueOf(p.s("lastUpdateTime"))) > 0) a.add(chatMessage(m, uid));
                }
                return done(a);
            case "updateChatGroupStatus":
                for (String id : p.all("messageIDs[]")) {
                    JsonObject m = find("chatMessages", "messageID", id);
                    if (m != null && num(m, "groupID") == p.i("groupID") && !contains(m.get("readBy"), uid)) m.getAsJsonArray("readBy").add(uid);
                }
                return json(200, obj("success", find("chatGroups", "groupID", p.i("groupID")) != null));
            case "createChatMessage":
                return createChatMessage(p, uid);
            case "getFolders":
                return done(where("albumFolders", "customerID", sid));
            case "getAlbumPhotos":
                return done(where("photos", "albumID", p.i("albumID")));
            case "getCalendars":
                return done(where("calendars", "customerID", sid));
            case "contactGetRecords":
                for (JsonObject r : rows("contactRecords")) {
                    boolean own = num(r, "submitUserID") == uid || num(r, "relatedUserID") == uid;
                    if (own || can(u, "canViewContactRecord") && !can(u, "canCreateContactRecord")) a.add(contactRecord(r));
                }
                return done(a);
            case "contactSubmitRecord":
                return contactSubmit(p);
            case "contactMarkRecord": {
                JsonObject r = find("contactRecords", "recordID", p.i("recordID"));
                if (r == null) return fail200("No such record");
                time = now();
                r.addProperty("readTime", time);
                r.addProperty("readUserID", uid);
                r.addProperty("lastUpdateTime", time);
                pushTo(num(r, "submitUserID"), obj("contactRecordID", str(r, "recordID"), "title", "Contact record read", "content", str(r, "content"), "contactAction", "read"));
                return done(obj("readTime", time, "readUserID", uid));
            }
            case "contactCustomer": {
                JsonObject enquiry = obj("enquiryID", nextID++, "customerID", sid, "createTime", now());
                for (String k : p.keySet()) enquiry.addProperty(k, p.s(k));
                t("enquiries").add(enquiry);
                return done(enquiry);
            }
            case "getBookableResourceTypes":
                return can(u, "canBookResources") ? done(t("bookingResourceTypes")) : fail200("Not allowed to book");
            case "getBookingPages":
                return done(t("bookingPages"));
            case "getBookingSemester":
                return done(bookingSemester());
            case "getBookingTimetableDays":
                return done(t("bookingTimetableDays"));
            case "getBookingPeriods":
                for (JsonObject period : rows("bookingPeriods")) {
                    JsonObject wanted = obj("calendarDate", p.s("calendarDate"), "startPeriodID", num(period, "periodID"), "endPeriodID", num(period, "periodID"));
                    if (p.s("resourceID") == null || booker(p.i("resourceID"), wanted) == null) a.add(period);
                }
                return done(a);
            case "getBookableResources":
                return bookableResources(JsonParser.parseString(p.s("data")).getAsJsonObject(), uid);
            case "saveBookingRequests":
                return saveBookings(JsonParser.parseString(p.s("form")).getAsJsonObject(), JsonParser.parseString(p.s("data")).getAsJsonObject(), uid);
            case "getPendingBookings":
                if (can(u, "canBookResources")) {
                    for (JsonObject b : where("bookings", "status", "pending")) a.add(b);
                }
                return done(a);
            case "getEmergencyFloorsSituations":
                return done(obj("floors", t("emergencyFloors"), "situations", t("emergencySituations")));
            case "getEmergencyLocations":
                return done(where("emergencyLocations", "floorID", p.i("floorID")));
            case "insertEmergencyRecord": {
                JsonObject location = find("emergencyLocations", "locationID", p.i("locationID"));
                JsonObject situation = find("emergencySituations", "situationID", p.i("situationID"));
                if (!can(u, "canSendEmergency") || location == null || situation == null) return fail200("Not allowed, or no such location or situation");
                JsonObject r = obj("recordID", nextID++, "userID", uid, "locationID", num(location, "locationID"), "locationName", str(location, "locationName"),
                        "situationID", num(situation, "situationID"), "situationName", str(situation, "situationName"), "createTime", now(), "acknowledgedUserIDs", new JsonArray());
                t("emergencyRecords").add(r);
                for (JsonObject x : rows("users")) {
                    if (num(x, "customerID") == num(u, "customerID") && num(x, "userID") != uid) {
                        pushTo(num(x, "userID"), emergencyPush(r));
                    }
                }
                return done(r);
            }
            case "acknowledgeEmergencyRecord": {
                JsonObject r = find("emergencyRecords", "recordID", p.i("recordID"));
                if (r == null || u == null) return json(404, fail("No such record or user"));
                if (!contains(r.get("acknowledgedUserIDs"), uid)) r.getAsJsonArray("acknowledgedUserIDs").add(uid);
                // A record still being sent out ("queuedUserIDs", whose pushes are yet to go): the stand-in has no
                // sending job, each acknowledgement sends the next push; until the last is out the acknowledgement
                // is kept but only accepted (202).
                JsonArray queued = r.getAsJsonArray("queuedUserIDs");
                if (queued != null && queued.size() > 0) {
                    pushTo(queued.remove(0).getAsInt(), emergencyPush(r));
                    return json(202, ok(r));
                }
                return done(r);
            }
            case "courseGetActiveSemester":
                return done(db.get("activeSemester"));
            case "getAllCourses":
                return done(t("courses"));
            case "getCourseSchedules": {
                List<String> ids = p.all("scheduleIDs[]");
                for (JsonObject map : rows("courseScheduleMaps")) {
                    boolean teacher = num(map, "teacherUserID") == uid, student = contains(map.get("studentUserIDs"), uid);
                    if (!teacher && !student || !ids.isEmpty() && !ids.contains(str(map, "courseScheduleID"))) continue;
                    JsonObject o = map.deepCopy();
                    o.remove("studentUserIDs");
                    o.addProperty("markAllowed", teacher);
                    JsonObject att = attendance(num(map, "mapID"), p.i("calendarID"), uid);
                    if (student && att != null) o.addProperty("attendance", num(att, "attendanceFlag"));
                    a.add(o);
                }
                return done(a);
            }
            case "getCourseAttendances": {
                JsonObject map = find("courseScheduleMaps", "mapID", p.i("courseScheduleMapID"));
                if (map == null) return fail200("No such lesson");
                for (JsonElement id : map.getAsJsonArray("studentUserIDs")) {
                    JsonObject st = user(id.getAsInt()), att = attendance(num(map, "mapID"), p.i("calendarID"), id.getAsInt());
                    a.add(obj("userID", id.getAsInt(), "classNumber", num(st, "classNumber"), "nameEng", str(st, "nameEng"), "nameChi", str(st, "nameChi"),
                            "nameSChi", str(st, "nameSChi"), "attendanceFlag", att == null ? 0 : num(att, "attendanceFlag")));
                }
                return done(a);
            }
            case "saveCourseAttendances": {
                JsonObject map = find("courseScheduleMaps", "mapID", p.i("courseScheduleMapID"));
                if (map == null || num(map, "teacherUserID") != p.i("teacherUserID")) return fail200("Not this teacher's lesson");
                for (String k : p.keySet()) {
                    if (!k.startsWith("participants[")) continue;
                    int student = Integer.parseInt(k.substring(13, k.indexOf(']')));
                    JsonObject att = attendance(num(map, "mapID"), p.i("calendarID"), student);
                    if (att == null) t("courseAttendances").add(att = obj("mapID", num(map, "mapID"), "calendarID", p.i("calendarID"), "userID", student));
                    att.addProperty("attendanceFlag", p.i(k));
                }
                return done(new JsonObject());
            }
            case "getCheckInRecords":
                for (JsonObject r : where("checkInRecords", "userID", uid)) {
                    if (str(r, "checkInDate").compareTo(String.valueOf(p.s("startDate"))) >= 0 && str(r, "checkInDate").compareTo(String.valueOf(p.s("endDate"))) <= 0) a.add(r);
                }
                return done(a);
            case "getAwayOptions":
                return done(t("awayOptions"));
            case "getAttendanceSetting":
                return done(db.get("attendanceSetting"));
            case "getMentorGroups":
                for (JsonObject g : where("mentorGroups", "mentorUserID", uid)) {
                    if (p.s("courseSemesterID") != null && num(g, "courseSemesterID") != p.i("courseSemesterID")) continue;
                    JsonObject o = g.deepCopy();
                    JsonArray students = new JsonArray();
                    for (JsonElement id : o.remove("studentIDs").getAsJsonArray()) students.add(pub(user(id.getAsInt())));
                    o.add("students", students);
                    a.add(o);
                }
                return done(obj("mentorGroups", a));
            case "getClasses":
                for (JsonObject c : rows("classes")) {
                    if (contains(c.get("teacherUserIDs"), uid)) a.add(obj("classID", num(c, "classID"), "className", str(c, "className")));
                }
                return done(a);
            case "getClassStudents":
                for (JsonObject x : where("users", "classID", p.i("classID"))) {
                    a.add(obj("userID", num(x, "userID"), "classNumber", num(x, "classNumber"), "nameEng", str(x, "nameEng"), "nameChi", str(x, "nameChi"), "nameSChi", str(x, "nameSChi")));
                }
                return done(a);
            case "getAttendanceReport":
                return done(attendanceReport(uid, false));
            case "getAttendanceReportTeacher":
                return done(attendanceReport(uid, true));
            case "getLessonsList":
                for (JsonObject l : where("lessons", "teacherUserID", uid)) {
                    if (str(l, "date").equals(p.s("date"))) a.add(l);
                }
                return done(a);
            case "getPortfolioActivities":
                for (JsonObject r : where("SLPActivities", "userID", uid)) {
                    if (p.s("year") == null || num(r, "year") == p.i("year")) a.add(r);
                }
                return done(a);
            case "getPortfolioTemplates":
                return done(t("portfolioTemplates"));
            case "getPortfolioPages":
                return done(t("portfolioPages"));
            case "getPortfolioYears": {
                TreeSet<Integer> years = new TreeSet<>(Comparator.reverseOrder());
                years.add(Integer.parseInt(str(db.getAsJsonObject("activeSemester"), "startDate").substring(0, 4)));
                for (JsonObject r : where("SLPActivities", "userID", uid)) years.add(num(r, "year"));
                for (int y : years) a.add(obj("year", y, "startYear", y, "yearName", y + "-" + (y + 1)));
                return done(a);
            }
            case "getPortfolioApprovalTeachers":
                for (JsonObject x : rows("portfolioApprovalTeachers")) {
                    if (contains(x.get("sectionIDs"), p.i("sectionID"))) a.add(obj("teacherID", num(x, "teacherID"), "teacherName", str(x, "teacherName"), "teacherNameChi", str(x, "teacherNameChi")));
                }
                return done(a);
            case "getPortfolioRecordCount": {
                int pending = 0;
                for (JsonObject r : where("SLPActivities", "approvalTeacherID", uid)) pending += str(r, "approvalStatus").equals("pendingApproval") ? 1 : 0;
                return done(obj("isApprovalTeacher", find("portfolioApprovalTeachers", "teacherID", uid) != null, "pendingApprovalRecordCount", pending,
                        "recordCount", where("SLPActivities", "userID", uid).size()));
            }
            case "createPortfolioActivity":
            case "updatePortfolioActivity": {
                JsonObject r = name.startsWith("create") ? null : find("SLPActivities", "activityID", p.i("activityID"));
                if (r == null && name.startsWith("update")) return fail200("No such activity");
                if (r == null) t("SLPActivities").add(r = obj("activityID", nextID++, "approvalStatus", "pendingApproval", "attachments", new JsonArray()));
                for (String k : p.keySet()) {
                    if (k.endsWith("[]")) r.add(k.substring(0, k.length() - 2), strings(p.all(k)));
                    else if (!k.equals("activityID")) r.add(k, p.s(k).matches("-?\\d+") ? new JsonPrimitive(Long.parseLong(p.s(k))) : new JsonPrimitive(p.s(k)));
                }
                r.addProperty("year", num(r, "startYear"));
                return done(r);
            }
            default:
                return json(404, fail("No such API: " + name));
        }
    }

    private MockResponse messageList(Params p, String since) {
        JsonObject def = user(p.i("defaultUserID"));
        int uid = p.i("userID");
        if (def == null || uid != num(def, "userID") && !contains(def.get("relatedUserIDs"), uid)) return fail200("Not this user's messages");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject m : rows("messages")) {
            for (JsonElement st : m.getAsJsonArray("statuses")) {
                String stamp = str(st.getAsJsonObject(), "lastUpdateTime");
                if (num(st, "appUserID") == uid && (since == null || stamp.compareTo(since) > 0)) {
                    JsonObject item = messageItem(m, new JsonArray());
                    item.getAsJsonArray("messageStatus").add(st);
                    items.add(item);
                }
            }
        }
        items.sort(Comparator.comparing((JsonObject o) -> str(o.getAsJsonObject("message"), "completionTime")).reversed());
        int page = p.i("page");
        JsonArray data = new JsonArray();
        for (int k = page * PAGE_SIZE; k < Math.min(items.size(), (page + 1) * PAGE_SIZE); k++) data.add(items.get(k));
        JsonObject answer = ok(data);
        answer.addProperty("total", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return json(200, answer);
    }

    private static JsonObject messageItem(JsonObject m, JsonArray statuses) {
        JsonObject message = m.deepCopy();
        message.remove("statuses");
        JsonElement sender = message.remove("sender");
        JsonObject item = obj("message", message, "messageStatus", statuses);
        if (sender != null) item.add("sender", sender);
        return item;
    }

    /** A reply (simple, classic or to questions) for the status's own user, with the password when one is sent or the type asks for it. */
    private MockResponse reply(Params p, JsonObject u, boolean payment) {
        JsonObject m = find("messages", "messageID", p.i("messageID")), st = null;
        if (m != null) {
            for (JsonObject s : rows(m.getAsJsonArray("statuses"))) {
                if (num(s, "statusID") == p.i("statusID")) st = s;
            }
        }
        if (st == null || u == null || num(st, "appUserID") != num(u, "userID")) return fail200("No such message for this user");
        JsonObject type = find("messageTypes", "messageTypeID", num(m, "messageTypeID"));
        String password = p.s("password");
        // The password of the recipient, or of a user who replies for them (a parent for a child).
        boolean passwordOK = md5(str(u, "password")).equals(password);
        for (JsonObject x : rows("users")) passwordOK |= contains(x.get("relatedUserIDs"), num(u, "userID")) && md5(str(x, "password")).equals(password);
        if ((password != null || num(type, "enablePasswordValidation") == 1) && !passwordOK) return fail200("Wrong password");
        String time = now();
        for (String k : Arrays.asList("userReply", "userReply2", "userReply3", "userReply4", "userReply5")) {
            if (p.s(k) != null) st.addProperty(k, p.s(k));
        }
        // A payment reply's rows replace the status's unpaid ones: the amounts its questions' payment configurations set for the answers chosen.
        if (payment) where("payments", "statusID", num(st, "statusID")).stream().filter(x -> str(x, "status").equals("unpaid")).forEach(t("payments")::remove);
        if (p.s("messageReplies") != null) {
            for (JsonObject answer : rows(JsonParser.parseString(p.s("messageReplies")).getAsJsonArray())) {
                JsonObject row = null, question = find("messageQuestions", "questionID", num(answer, "questionID"));
                for (JsonObject r : where("messageReplies", "statusID", num(st, "statusID"))) {
                    if (num(r, "questionID") == num(answer, "questionID")) row = r;
                }
                if (row == null) t("messageReplies").add(row = obj("replyID", nextID++, "questionID", num(answer, "questionID"), "statusID", num(st, "statusID"), "filePath", ""));
                row.addProperty("replyValue", str(answer, "replyValue"));
                row.addProperty("lastUpdateTime", time);
                String file = question == null ? null : p.s("attachments[q_" + num(question, "questionNumber") + "]");
                if (file != null) row.addProperty("filePath", file);
                for (JsonObject c : payment && question != null && question.has("paymentConfig") ? rows(question.getAsJsonArray("paymentConfig")) : new ArrayList<JsonObject>()) {
                    if (!Arrays.asList(str(answer, "replyValue").split("--;;--")).contains(str(c, "answer"))) continue;
                    t("payments").add(obj("paymentID", nextID++, "userID", num(st, "appUserID"), "item", str(question, "questionTitle") + ": " + str(c, "answer"),
                            "amount", c.get("amount"), "status", "unpaid", "statusID", num(st, "statusID")));
                }
            }
        }
        st.addProperty("replyTime", time);
        st.addProperty("lastUpdateTime", time);
        st.addProperty("read", 1);
        if (payment) st.addProperty("paymentStatus", "unpaid");
        return done(st);
    }

    private MockResponse createChatMessage(Params p, int uid) {
        JsonObject g = find("chatGroups", "groupID", p.i("groupID"));
        if (g == null || !contains(g.get("memberIDs"), uid)) return fail200("Not a member of this group");
        String time = now(), file = p.s("attachment");
        JsonObject m = obj("messageID", nextID++, "groupID", num(g, "groupID"), "userID", uid, "content", String.valueOf(p.s("content")),
                "attachmentName", file == null ? "" : file.substring(file.lastIndexOf('/') + 1), "attachmentType", "", "attachmentPath", file == null ? "" : file,
                "attachmentThumbPath", "", "createTime", time, "lastUpdateTime", time, "status", "sent", "localMessageID", p.s("localMessageID"), "readBy", ints(uid));
        t("chatMessages").add(m);
        g.addProperty("lastUpdateTime", time);
        for (JsonElement member : g.getAsJsonArray("memberIDs")) {
            publish("/chatMessages/" + str(user(member.getAsInt()), "apiToken") + "/" + num(g, "groupID"), chatMessage(m, member.getAsInt()));
            if (member.getAsInt() != uid) {
                pushTo(member.getAsInt(), obj("chat", "1", "chatMessageID", str(m, "messageID"), "groupID", str(m, "groupID"), "userID", str(m, "userID"),
                        "title", str(g, "groupName"), "content", str(m, "content"), "attachmentName", str(m, "attachmentName"), "attachmentType", "",
                        "attachmentPath", str(m, "attachmentPath"), "attachmentThumbPath", "", "lastUpdateTime", time, "status", "sent"));
            }
        }
        return done(chatMessage(m, uid));
    }

    private JsonObject chatGroup(JsonObject g, int uid) {
        int unread = 0;
        for (JsonObject m : where("chatMessages", "groupID", num(g, "groupID"))) unread += contains(m.get("readBy"), uid) ? 0 : 1;
        return obj("groupID", num(g, "groupID"), "groupName", str(g, "groupName"), "groupImage", str(g, "groupImage"), "isAdmin", contains(g.get("adminIDs"), uid) ? 1 : 0,
                "memberCount", g.getAsJsonArray("memberIDs").size(), "unreadCount", unread, "lastUpdateTime", str(g, "lastUpdateTime"));
    }

    private JsonObject chatMessage(JsonObject m, int uid) {
        JsonObject o = m.deepCopy(), sender = user(num(m, "userID"));
        o.remove("readBy");
        o.addProperty("senderNameEng", str(sender, "nameEng"));
        o.addProperty("senderNameChi", str(sender, "nameChi"));
        o.addProperty("senderNameSChi", str(sender, "nameSChi"));
        o.addProperty("isRead", contains(m.get("readBy"), uid) ? 1 : 0);
        return o;
    }

    private MockResponse contactSubmit(Params p) {
        JsonObject submitter = user(p.i("ContactRecords[submitUserID]"));
        if (!can(submitter, "canCreateContactRecord")) return fail200("Not allowed to create contact records");
        if (!md5(str(submitter, "password")).equals(p.s("password"))) return fail200("Wrong password");
        if (String.valueOf(p.s("ContactRecords[content]")).trim().isEmpty()) return fail200("Content cannot be blank");
        String time = now();
        JsonObject r = obj("recordID", nextID++, "submitUserID", num(submitter, "userID"), "relatedUserID", p.i("ContactRecords[relatedUserID]"),
                "content", String.valueOf(p.s("ContactRecords[content]")), "attachmentFile", p.s("ContactRecords[attachmentFile]") == null ? "" : p.s("ContactRecords[attachmentFile]"),
                "createTime", time, "lastUpdateTime", time, "readTime", "", "readUserID", 0);
        t("contactRecords").add(r);
        for (JsonObject x : rows("users")) {
            if (num(x, "customerID") == num(submitter, "customerID") && can(x, "canViewContactRecord") && !can(x, "canCreateContactRecord")) {
                pushTo(num(x, "userID"), obj("contactRecordID", str(r, "recordID"), "title", "New contact record", "content", str(r, "content"), "contactAction", "new"));
            }
        }
        return done(contactRecord(r));
    }

    private JsonObject contactRecord(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.addProperty("relatedUser", str(user(num(r, "relatedUserID")), "nameEng"));
        return o;
    }

    /**
     * The dates a booking form asks for: one day; consecutiveDays days in a row; or, repeating, each day until repeatEndDate
     * ("specificDate") or the semester's end that falls on one of its weekDayTypes ("Mon,Wed") or cycleDays ("D1,D3": school
     * days Monday to Friday from the semester's start take the cycle's days in turn), the start date's weekday when none is chosen.
     */
    private List<String> bookingDates(JsonObject form) {
        List<String> dates = new ArrayList<>();
        JsonObject semester = bookingSemester();
        LocalDate start = LocalDate.parse(str(form, "calendarDate").substring(0, 10)), day = start;
        boolean recurring = truthy(form, "isRecurring"), consecutive = truthy(form, "isConsecutive");
        String until = str(form, "repeatUntil").equals("specificDate") ? str(form, "repeatEndDate") : str(semester, "endDate");
        LocalDate end = recurring ? LocalDate.parse(until.substring(0, 10)) : day.plusDays(consecutive ? Math.max(1, num(form, "consecutiveDays")) - 1 : 0);
        List<String> weekDays = Arrays.asList(str(form, "weekDayTypes").split(",")), cycleDays = Arrays.asList(str(form, "cycleDays").split(","));
        JsonArray cycle = semester.getAsJsonArray("cycleDays");
        int schoolDay = 0;
        for (LocalDate d = LocalDate.parse(str(semester, "startDate")); d.isBefore(day); d = d.plusDays(1)) schoolDay += d.getDayOfWeek().getValue() <= 5 ? 1 : 0;
        for (; !day.isAfter(end) && dates.size() < 60; day = day.plusDays(1)) {
            String cycleDay = day.getDayOfWeek().getValue() <= 5 ? str(cycle.get(schoolDay++ % cycle.size()).getAsJsonObject(), "cycleDayKey") : "";
            boolean wanted = !recurring || (!str(form, "weekDayTypes").isEmpty() ? weekDays.contains(day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
                    : !str(form, "cycleDays").isEmpty() ? cycleDays.contains(cycleDay) : day.getDayOfWeek() == start.getDayOfWeek());
            if (wanted) dates.add(day.toString());
        }
        return dates;
    }

    /** The school's current booking semester: the seed's one, moved on by whole years until it has not ended. */
    private JsonObject bookingSemester() {
        JsonObject semester = db.getAsJsonObject("bookingSemester").deepCopy();
        while (LocalDate.parse(str(semester, "endDate")).isBefore(LocalDate.now())) {
            for (String k : new String[]{"startDate", "endDate"}) semester.addProperty(k, LocalDate.parse(str(semester, k)).plusYears(1).toString());
        }
        return semester;
    }

    private MockResponse bookableResources(JsonObject form, int uid) {
        JsonArray answer = new JsonArray();
        for (String date : bookingDates(form)) {
            JsonObject wanted = form.deepCopy(), booked = null;
            wanted.addProperty("calendarDate", date);
            JsonArray free = new JsonArray();
            for (JsonObject r : where("bookingResources", "resourceTypeID", num(form, "resourceTypeID"))) {
                if (!str(r, "restricted").equals("0") || num(form, "resourceID") > 0 && num(form, "resourceID") != num(r, "resourceID")) continue;
                JsonObject b = booker(num(r, "resourceID"), wanted);
                if (b == null) free.add(r);
                else if (booked == null || num(b, "userID") == uid) booked = b;
            }
            answer.add(obj("calendarDate", date, "availableResources", free, "bookedBefore", booked != null && num(form, "resourceID") > 0,
                    "bookedPerson", booked == null ? "" : str(user(num(booked, "userID")), "nameEng")));
        }
        return done(answer);
    }

    private MockResponse saveBookings(JsonObject form, JsonObject dates, int uid) {
        JsonObject type = find("bookingResourceTypes", "resourceTypeID", num(form, "resourceTypeID"));
        if (!can(user(uid), "canBookResources") || type == null) return fail200("Not allowed to book, or no such resource type");
        boolean approval = type.get("needApproval").getAsBoolean();
        JsonArray ids = new JsonArray();
        for (String date : dates.keySet()) {
            JsonObject b = form.deepCopy();
            b.addProperty("calendarDate", date);
            b.addProperty("resourceID", num(dates.getAsJsonObject(date), "resourceID"));
            if (booker(num(b, "resourceID"), b) != null) return fail200("Already booked on " + date);
            b.addProperty("bookingID", nextID++);
            b.addProperty("userID", uid);
            b.addProperty("status", approval ? "pending" : "confirmed");
            t("bookings").add(b);
            ids.add(num(b, "bookingID"));
        }
        pushTo(uid, obj("booking", "1", "bookingAction", approval ? "pending" : "confirmed", "title", "Booking", "content", ids.size() + " booking(s)"));
        return done(obj("resultCode", approval ? 1 : 0, "bookingIDs", ids));
    }

    /** The booking that holds the resource at the wanted date and time or periods, or null. */
    private JsonObject booker(int resourceID, JsonObject wanted) {
        for (JsonObject b : where("bookings", "resourceID", resourceID)) {
            if (!str(b, "calendarDate").equals(str(wanted, "calendarDate")) || str(b, "status").equals("rejected")) continue;
            boolean periods = num(b, "startPeriodID") > 0 && num(wanted, "startPeriodID") > 0, times = !str(b, "startTime").isEmpty() && !str(wanted, "startTime").isEmpty();
            if (periods ? num(b, "startPeriodID") <= num(wanted, "endPeriodID") && num(wanted, "startPeriodID") <= num(b, "endPeriodID")
                    : !times || str(b, "startTime").compareTo(str(wanted, "endTime")) < 0 && str(wanted, "startTime").compareTo(str(b, "endTime")) < 0) return b;
        }
        return null;
    }

    private JsonObject attendance(int mapID, int calendarID, int userID) {
        for (JsonObject a : where("courseAttendances", "mapID", mapID)) {
            if (num(a, "calendarID") == calendarID && num(a, "userID") == userID) return a;
        }
        return null;
    }

    /**
     * Attendance per course group, counted from the marks kept with the app's flags (0 on time,
     * 1 late, 2 absent, 3 early leave; on time and late count as attended): a student gets each
     * marked lesson, a teacher each lesson held with the share of its students who attended.
     */
    private JsonObject attendanceReport(int uid, boolean teacher) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonObject map : rows("courseScheduleMaps")) {
            if (teacher ? num(map, "teacherUserID") != uid : !contains(map.get("studentUserIDs"), uid)) continue;
            JsonObject cg = map.getAsJsonObject("courseGroup"), unit = map.getAsJsonObject("courseUnit");
            JsonObject g = groups.computeIfAbsent(str(cg, "courseGroupName"), k -> obj("courseGroupID", num(cg, "courseGroupID"), "courseGroupName", k,
                    "courseUnitCode", str(unit, "courseUnitCode"), "courseUnitName", str(unit, "courseUnitName"), "teacher", str(user(num(map, "teacherUserID")), "nameEng"),
                    "punctualCount", 0, "lateCount", 0, "absentCount", 0, "earlyLeaveCount", 0, "currentLessonCount", 0, "lessons", new JsonArray(), "courseAttendances", new JsonArray()));
            String periodName = periodName(num(map, "courseScheduleID"));
            Map<Integer, int[]> lessons = new LinkedHashMap<>();
            for (JsonObject a : where("courseAttendances", "mapID", num(map, "mapID"))) {
                int flag = num(a, "attendanceFlag");
                if (!teacher && num(a, "userID") != uid || flag < 0 || flag > 3) continue;
                String key = new String[] {"punctualCount", "lateCount", "absentCount", "earlyLeaveCount"}[flag];
                g.addProperty(key, num(g, key) + 1);
                g.addProperty("currentLessonCount", num(g, "currentLessonCount") + 1);
                int[] lesson = lessons.computeIfAbsent(num(a, "calendarID"), k -> new int[2]);
                lesson[0] += flag <= 1 ? 1 : 0;
                lesson[1]++;
                if (!teacher) g.getAsJsonArray("courseAttendances").add(obj("date", calendarDate(num(a, "calendarID")), "periodName", periodName, "attendanceFlag", flag));
            }
            for (Map.Entry<Integer, int[]> lesson : lessons.entrySet()) {
                if (teacher) g.getAsJsonArray("lessons").add(obj("mapID", num(map, "mapID"), "calendarID", lesson.getKey(), "date", calendarDate(lesson.getKey()),
                        "periodName", periodName, "lessonPercentage", 100.0 * lesson.getValue()[0] / lesson.getValue()[1]));
            }
            int marks = num(g, "currentLessonCount");
            double rate = marks == 0 ? 0 : 100.0 * (num(g, "punctualCount") + num(g, "lateCount")) / marks;
            g.addProperty("currentPercentage", rate);
            g.addProperty("totalPercentage", rate);
        }
        JsonArray a = new JsonArray();
        groups.values().forEach(a::add);
        return obj("courseGroups", a);
    }

    private String calendarDate(int calendarID) {
        return str(find(db.getAsJsonObject("activeSemester").getAsJsonArray("calendars"), "calendarID", calendarID), "calendarDate");
    }

    /** The name of the timetable period a course schedule takes. */
    private String periodName(int courseScheduleID) {
        for (JsonObject course : rows("courses")) {
            JsonObject schedule = find(course.getAsJsonArray("courseSchedules"), "courseScheduleID", courseScheduleID);
            if (schedule == null) continue;
            for (JsonObject timetable : rows(db.getAsJsonObject("activeSemester").getAsJsonArray("timetables"))) {
                for (JsonObject day : rows(timetable.getAsJsonArray("days"))) {
                    JsonObject period = find(day.getAsJsonArray("periods"), "periodID", num(schedule, "periodID"));
                    if (period != null) return str(period, "periodName");
                }
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- /rest

    /** GET /rest/<Table>[/<id>]?filter=[{property,value}]&sort=[{property,direction}], and DELETE /rest/<Table>/<id>. */
    private MockResponse rest(String method, List<String> path, Params p, int customerID) {
        if (path.size() < 2 || !REST_TABLES.contains(path.get(1))) return json(404, fail("No such resource"));
        String table = path.get(1), key = table.substring(0, 1).toLowerCase() + table.substring(1);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : rows(table)) {
            boolean match = (!r.has("customerID") || num(r, "customerID") == customerID) && (path.size() < 3 || str(r, r.keySet().iterator().next()).equals(path.get(2)));
            if (p.s("filter") != null) {
                for (JsonObject f : rows(JsonParser.parseString(p.s("filter")).getAsJsonArray())) match &= str(r, str(f, "property")).equals(str(f, "value"));
            }
            if (match) found.add(r);
        }
        if (p.s("sort") != null) {
            for (JsonObject s : rows(JsonParser.parseString(p.s("sort")).getAsJsonArray())) {
                // Numbers by their value (question 10 after question 9), anything else as text.
                Comparator<JsonObject> order = Comparator.comparing((JsonObject r) -> str(r, str(s, "property")).matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(str(r, str(s, "property"))) : Double.NaN)
                        .thenComparing(r -> str(r, str(s, "property")));
                found.sort(str(s, "direction").equalsIgnoreCase("DESC") ? order.reversed() : order);
            }
        }
        JsonArray data = new JsonArray();
        found.forEach(data::add);
        if ("DELETE".equals(method)) {
            if (path.size() < 3 || found.isEmpty()) return json(404, fail("No such record"));
            found.forEach(t(table)::remove);
        }
        return done(obj(key, data, "totalCount", data.size()));
    }

    // ---------------------------------------------------------------- web pages

    /** The page at the path: its data, and the bridge calls, links and forms it offers; null when there is none. */
    private Page page(List<String> path, Params p, String method) {
        String at = path.size() > 1 ? path.get(0) + "/" + path.get(1) : String.join("/", path);
        int uid = p.i("userID"), id = path.size() > 2 && path.get(2).matches("\\d+") ? Integer.parseInt(path.get(2)) : 0;
        JsonObject u = user(uid);
        boolean post = "POST".equals(method);
        JsonArray a = new JsonArray();
        StringBuilder act = new StringBuilder();
        switch (at) {
            case "selectCustomer/index":
                for (JsonObject c : rows("customers")) {
                    act.append(button("Choose " + str(c, "nameEng"), "callApp('selectCustomer', pageData[" + a.size() + "])"));
                    a.add(customerJson(c));
                }
                return new Page("Choose your school", a, act.toString());
            case "leave/index":
                if (post && p.s("fromDate") != null) {
                    t("leaveApplications").add(obj("leaveID", nextID++, "userID", uid, "applyUserID", p.i("defaultUserID"), "fromDate", p.s("fromDate"),
                            "toDate", p.s("toDate"), "reason", p.s("reason"), "status", "pending"));
                }
                return new Page("Leave", arr(where("leaveApplications", "userID", uid)), can(user(p.i("defaultUserID")), "canApplyLeave") ? form("Apply", "", "fromDate", "toDate", "reason") : "");
            case "teacherLeaveReact/index":
                if (post && p.s("fromDate") != null) {
                    t("teacherLeaves").add(obj("leaveID", nextID++, "userID", uid, "fromDate", p.s("fromDate"), "toDate", p.s("toDate"), "reason", p.s("reason"), "status", "pending"));
                }
                return new Page("Teacher leave", arr(where("teacherLeaves", "userID", uid)), form("Apply", "", "fromDate", "toDate", "reason"));
            case "homework/index":
                for (JsonObject h : rows("homework")) {
                    if (u == null || num(h, "classID") != num(u, "classID") && !can(u, "canManageHomework")) continue;
                    JsonObject o = h.deepCopy();
                    o.getAsJsonObject("attachment").addProperty("url", "https://" + hostPort + str(h.getAsJsonObject("attachment"), "url"));
                    act.append(button("Open " + str(o.getAsJsonObject("attachment"), "fileName"), "callApp('openFileWeb', pageData[" + a.size() + "].attachment)"));
                    a.add(o);
                }
                return new Page("Homework", a, act.toString());
            case "booking/timetable":
            case "booking/myBookings":
            case "booking/manage":
            case "bookings/new":
                if (post && at.equals("booking/manage")) {
                    JsonObject b = find("bookings", "bookingID", p.i("bookingID"));
                    if (b != null && can(u, "canBookResources")) {
                        b.addProperty("status", p.s("status"));
                        pushTo(num(b, "userID"), obj("booking", "1", "bookingAction", p.s("status"), "title", "Booking", "content", str(b, "calendarDate")));
                    }
                }
                if (post && at.equals("bookings/new")) {
                    JsonObject dates = new JsonObject();
                    dates.add(p.s("calendarDate"), obj("resourceID", p.i("resourceID")));
                    saveBookings(obj("resourceTypeID", p.i("resourceTypeID"), "startTime", p.s("startTime"), "endTime", p.s("endTime"), "bookingPurpose", p.s("bookingPurpose")), dates, uid);
                }
                for (JsonObject b : rows("bookings")) {
                    boolean show = at.equals("booking/timetable") || at.equals("booking/manage") ? !at.equals("booking/manage") || str(b, "status").equals("pending") : num(b, "userID") == uid;
                    if (!show) continue;
                    JsonObject o = b.deepCopy();
                    o.addProperty("resourceName", str(find("bookingResources", "resourceID", num(b, "resourceID")), "resourceName"));
                    o.addProperty("bookedBy", str(user(num(b, "userID")), "nameEng"));
                    a.add(o);
                    if (at.equals("booking/manage")) act.append(form("Approve " + num(b, "bookingID"), hidden("bookingID", num(b, "bookingID")) + hidden("status", "confirmed")))
                            .append(form("Reject " + num(b, "bookingID"), hidden("bookingID", num(b, "bookingID")) + hidden("status", "rejected")));
                }
                if (at.equals("bookings/new")) act.append(form("Book", "", "resourceTypeID", "resourceID", "calendarDate", "startTime", "endTime", "bookingPurpose"));
                return new Page("Bookings", a, act.toString());
            case "portfolio/description":
            case "portfolio/descriptionEng":
                return new Page("Self account", arr(where("SLPActivities", "userID", p.i("studentUserID"))), "");
            case "portfolio/learningLogbook":
                return new Page("Learning logbook", arr(where("SLPActivities", "userID", uid)), "");
            case "portfolio/teacherLearningLogbook":
            case "portfolio/teacherApproval":
                if (post && p.s("activityID") != null) {
                    JsonObject r = find("SLPActivities", "activityID", p.i("activityID"));
                    if (r != null && num(r, "approvalTeacherID") == uid) r.addProperty("approvalStatus", p.s("approvalStatus"));
                }
                for (JsonObject r : where("SLPActivities", "approvalTeacherID", uid)) {
                    if (at.endsWith("teacherApproval") && !str(r, "approvalStatus").equals("pendingApproval")) continue;
                    a.add(r);
                    if (at.endsWith("teacherApproval")) act.append(form("Approve " + str(r, "activityName"), hidden("activityID", num(r, "activityID")) + hidden("approvalStatus", "approved")));
                }
                return new Page("Portfolio records", a, act.toString());
            case "portfolio/reorderReportSections": {
                if (post && p.s("order") != null) {
                    String[] order = p.s("order").split(",");
                    for (int k = 0; k < order.length; k++) {
                        JsonObject s = find("SLPSections", "sectionID", order[k].trim());
                        if (s != null) s.addProperty("sortOrder", k + 1);
                    }
                }
                List<JsonObject> sections = rows("SLPSections");
                sections.sort(Comparator.comparing(s -> num(s, "sortOrder")));
                sections.forEach(a::add);
                return new Page("Report order", a, form("Save order", "", "order"));
            }
            case "chat/addChatGroup":
            case "chat/editChatGroup":
            case "chat/viewChatGroupMembers": {
                JsonObject g = find("chatGroups", "groupID", id);
                if (post && !at.endsWith("Members") && (g == null ? can(u, "canChatMessage") : contains(g.get("adminIDs"), uid))) {
                    if (g == null) t("chatGroups").add(g = obj("groupID", nextID++, "groupImage", "", "adminIDs", ints(uid)));
                    JsonArray members = ints(uid);
                    for (String m : p.all("memberIDs")) {
                        for (String x : m.split(",")) if (!x.isBlank() && !contains(members, x.trim())) members.add(Integer.parseInt(x.trim()));
                    }
                    g.addProperty("groupName", p.s("groupName"));
                    g.add("memberIDs", members);
                    g.addProperty("lastUpdateTime", now());
                    return new Page("Saved", chatGroup(g, uid), "<script>location.href = 'chat:onGroupUpdated:" + num(g, "groupID") + "';</script>");
                }
                if (g != null) {
                    for (JsonElement m : g.getAsJsonArray("memberIDs")) a.add(pub(user(m.getAsInt())));
                }
                JsonObject data = obj("group", g == null ? null : chatGroup(g, uid), "members", a);
                return new Page(g == null ? "New chat group" : str(g, "groupName"), data, at.endsWith("Members") ? "" : form("Save", "", "groupName", "memberIDs"));
            }
            case "payment/class":
            case "payment/history":
            case "messagePayment/index":
                for (JsonObject pay : rows("payments")) {
                    JsonObject payer = user(num(pay, "userID"));
                    boolean show = at.equals("payment/history") ? num(pay, "userID") == uid || contains(u == null ? null : u.get("relatedUserIDs"), num(pay, "userID"))
                            : at.equals("payment/class") ? can(u, "canViewClassPayment") && rows("classes").stream().anyMatch(c -> num(c, "classID") == num(payer, "classID") && contains(c.get("teacherUserIDs"), uid))
                            : num(pay, "statusID") == p.i("statusID") && p.i("statusID") != 0;
                    if (!show) continue;
                    // Only the message's payment page has the app's payment bridge (CommonPaymentFragment).
                    if (str(pay, "status").equals("unpaid") && at.equals("messagePayment/index")) {
                        act.append(button("Pay " + str(pay, "item"), "callApp('makePaymentAlipay', {orderSpec: 'out_trade_no=\"P" + num(pay, "paymentID") + "\"&total_amount=\""
                                + str(pay, "amount") + "\"&subject=\"" + str(pay, "item") + "\"', signedString: ''})"));
                    }
                    a.add(pay);
                }
                if (at.equals("messagePayment/index")) act.append(button("Back to the message", "callApp('backToMessage', {statusID: " + p.i("statusID") + "})"));
                return new Page("Payments", a, act.toString());
            case "message/viewResult":
            case "message/viewNonReply":
            case "message/replyStatistics":
            case "message/paymentRecords": {
                JsonObject m = find("messages", "messageID", p.i("messageID"));
                if (m == null || !can(u, "canViewStatus")) return null;
                Set<Integer> statusIDs = new HashSet<>();
                Map<String, Integer> counts = new java.util.TreeMap<>();
                for (JsonObject st : rows(m.getAsJsonArray("statuses"))) {
                    statusIDs.add(num(st, "statusID"));
                    boolean replied = !str(st, "replyTime").isEmpty();
                    JsonObject row = obj("user", str(user(num(st, "appUserID")), "nameEng"), "replyTime", str(st, "replyTime"), "userReply", str(st, "userReply"));
                    for (JsonObject r : where("messageReplies", "statusID", num(st, "statusID"))) {
                        String question = str(find("messageQuestions", "questionID", num(r, "questionID")), "questionTitle");
                        row.addProperty(question, str(r, "replyValue"));
                        for (String value : str(r, "replyValue").split("--;;--")) counts.merge(question + ": " + value, 1, Integer::sum);
                    }
                    if (at.endsWith("viewResult") && replied || at.endsWith("viewNonReply") && !replied) a.add(row);
                }
                if (at.endsWith("replyStatistics")) counts.forEach((answer, count) -> a.add(obj("answer", answer, "count", count)));
                for (JsonObject pay : rows("payments")) {
                    if (at.endsWith("paymentRecords") && statusIDs.contains(num(pay, "statusID"))) a.add(pay);
                }
                return new Page(str(m, "title"), a, "");
            }
            case "emergency/view":
                return new Page("Emergency", find("emergencyRecords", "recordID", p.i("recordID")), "");
            case "schedule/viewSubstitution":
            case "schedule/ack": {
                JsonObject s = find("substitutions", "substituteScheduleID", id);
                if (s == null) return null;
                if (post && at.equals("schedule/ack")) s.addProperty("acknowledged", 1);
                return new Page("Substitution", s, "<script>function substituteAck() { var x = new XMLHttpRequest(); x.open('POST', '/schedule/ack/" + id
                        + "?access_token=" + p.s("access_token") + "'); x.send(); }</script>");
            }
            case "resetPassword/index": {
                JsonObject target = u != null ? u : find("users", "username", p.s("username"));
                if (post && target != null && p.s("newPassword") != null && !p.s("newPassword").isEmpty()
                        && (u == null ? str(target, "username").equals(p.s("username")) : str(u, "password").equals(p.s("oldPassword")))) {
                    target.addProperty("password", p.s("newPassword"));
                    return new Page("Password changed", obj("userID", num(target, "userID")), "<script>location.href = 'schoolink://completeResetPassword';</script>");
                }
                return new Page("Reset password", obj("userID", u == null ? null : uid), u == null ? form("Reset", "", "username", "newPassword") : form("Change", "", "oldPassword", "newPassword"));
            }
            case "attendance/studentRecordsClassesList":
            case "attendance/userGroupAttendance":
                for (JsonObject c : rows("classes")) {
                    if (!contains(c.get("teacherUserIDs"), uid)) continue;
                    JsonArray students = new JsonArray();
                    for (JsonObject x : where("users", "classID", num(c, "classID"))) students.add(obj("userID", num(x, "userID"), "nameEng", str(x, "nameEng"), "checkIns", where("checkInRecords", "userID", num(x, "userID"))));
                    a.add(obj("classID", num(c, "classID"), "className", str(c, "className"), "students", students));
                }
                return new Page("Class attendance", a, "");
            case "attendance/specialDay":
                return new Page("Special days", t("specialDays"), "");
            case "attendance/studentRecords":
                return new Page("Attendance records", arr(where("checkInRecords", "userID", p.i("studentUserID"))), "");
            case "courseActivity/mainMenu":
                return new Page("Course activities", t("courses"), "");
            case "groupMessage/app":
                if (post && can(u, "canSendMessage") && p.s("title") != null) sendMessage(u, p);
                for (JsonObject type : rows("messageTypes")) {
                    if (u != null && ("," + str(type(u), "messageTypes") + ",").contains("," + num(type, "messageTypeID") + ",")) a.add(type);
                }
                return new Page("Group message", a, can(u, "canSendMessage") ? form("Send", "", "messageTypeID", "title", "body", "recipientIDs") : "");
            case "activity/index":
            case "eca/index":
            case "spe/index":
            case "schedule/index":
                return new Page(Map.of("activity", "Activities", "eca", "ECA", "spe", "SPE", "schedule", "Schedule").get(path.get(0)),
                        obj("user", u == null ? null : pub(u)), "");
            case "parenting/index":
                return new Page("Parenting", t("parentingArticles"), "");
            case "sticker/index":
                for (JsonObject pack : rows(t("stickerPacks").deepCopy())) {
                    pack.addProperty("iconUrl", "https://" + hostPort + str(pack, "iconUrl"));
                    for (JsonObject sticker : rows(pack.getAsJsonArray("stickers"))) sticker.addProperty("fileUrl", "https://" + hostPort + str(sticker, "fileUrl"));
                    act.append(button("Add " + str(pack, "name") + " to WhatsApp", "callApp('addStickerPackToWhatsApp', pageData[" + a.size() + "])"));
                    a.add(pack);
                }
                return new Page("Stickers", a, act.toString());
            case "stamp/index": {
                // A teacher reads a student's card with the app's scanner and prints a stamp label on the app's printer.
                JsonObject label = obj("width", 40, "height", 20, "rotate", 0, "elements", arr(Arrays.asList(
                        obj("type", "text", "x", 2, "y", 1, "width", 36, "height", 6, "value", "Stamp from " + str(u, "nameEng"), "fontSize", 4),
                        obj("type", "graph", "x", 2, "y", 10, "width", 8, "height", 8, "graphType", 0, "fill", 1))));
                JsonObject data = obj("label", obj("page", label, "printerInfo", obj("printerImageProcessingInfo", obj("printQuantity", 1, "width", 40, "height", 20))),
                        "scanArea", obj("x", 40, "y", 120, "width", 240, "height", 240));
                String show = "function (r) { document.getElementById('answer').textContent = r; }";
                return new Page("Stamps", data, "<p id=\"answer\"></p>\n" + button("Connect printer", "dsBridge.call('connectPrinter', null, " + show + ")")
                        + button("Print stamp", "dsBridge.call('printLabel', pageData.label, " + show + ")")
                        + button("Scan card", "dsBridge.call('showBarCodeView', pageData.scanArea); dsBridge.call('startScanCode', null, " + show + ")")
                        + button("Close scanner", "dsBridge.call('closeBarCodeView', null)"));
            }
            case "userComments/form":
                if (post && u != null && p.s("content") != null) {
                    String time = now();
                    t("contactRecords").add(obj("recordID", nextID++, "submitUserID", uid, "relatedUserID", uid, "content", p.s("content"), "attachmentFile", "",
                            "createTime", time, "lastUpdateTime", time, "readTime", "", "readUserID", 0));
                }
                return new Page("Comments", arr(where("contactRecords", "submitUserID", uid)), form("Send", "", "content"));
            case "calendar/view":
                // The events of the school asked for, or of the user's school.
                return new Page("Calendar", arr(where("calendars", "customerID", p.s("customerID") != null ? p.i("customerID") : num(u, "customerID"))), "");
            default:
                for (String menu : Arrays.asList("appMenuItems", "sideMenu")) {
                    for (JsonObject item : rows(menu)) {
                        if (str(item, "apiEndPoint").split("#")[0].equals("/" + String.join("/", path))) {
                            return new Page(str(item, menu.equals("sideMenu") ? "titleEng" : "menuTitleEng"), obj("menu", item, "user", u == null ? null : pub(u)), "");
                        }
                    }
                }
                return null;
        }
    }

    /** A message from the teacher's group-message page to the users listed, pushed to their devices. */
    private void sendMessage(JsonObject teacher, Params p) {
        String time = now();
        int messageID = nextID++;
        JsonArray statuses = new JsonArray();
        for (String r : String.valueOf(p.s("recipientIDs")).split(",")) {
            if (!r.isBlank()) statuses.add(obj("statusID", nextID++, "appUserID", Integer.parseInt(r.trim()), "read", 0, "isDeleted", 0, "replyTime", "", "lastUpdateTime", time));
        }
        t("messages").add(obj("messageID", messageID, "messageTypeID", p.i("messageTypeID"), "title", p.s("title"), "body", String.valueOf(p.s("body")), "status", "Completed",
                "completionTime", time, "important", 0, "sender", obj("senderNameEng", str(teacher, "nameEng"), "senderNameChi", str(teacher, "nameChi"),
                        "senderNameSChi", str(teacher, "nameSChi")), "statuses", statuses));
        for (JsonObject st : rows(statuses)) {
            pushTo(num(st, "appUserID"), obj("messageID", String.valueOf(messageID), "messageTypeID", p.s("messageTypeID"), "messageTitle", p.s("title"), "users", str(st, "appUserID")));
        }
    }

    /** A school file (/files/NAME): a one-page PDF that shows its name, or another type's name as text. */
    static MockResponse file(String name) {
        if (!name.endsWith(".pdf")) return new MockResponse().setHeader("Content-Type", "text/plain").setBody(name);
        String text = "BT /F1 18 Tf 72 720 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new MockResponse().setHeader("Content-Type", "application/pdf").setBody(pdf.toString());
    }

    static MockResponse html(int code, Page page) {
        JsonElement json = page.data() == null ? JsonNull.INSTANCE : page.data();
        String data = json.toString().replace("</", "<\\/");
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8").setBody("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(page.title()) + "</title>\n<script>var pageData = " + data + ";\n"
                + "function callApp(method, arg) { if (window.dsBridge) return dsBridge.call(method, arg); if (window._dsbridge) return _dsbridge.call(method, JSON.stringify({data: arg})); }\n"
                + "</script></head>\n<body><h1>" + esc(page.title()) + "</h1>\n" + render(json) + "\n" + page.actions() + "</body></html>\n");
    }

    /** Arrays of objects as tables, objects as definition lists, anything else as text. */
    static String render(JsonElement e) {
        StringBuilder b = new StringBuilder();
        if (e.isJsonArray()) {
            Set<String> keys = new java.util.LinkedHashSet<>();
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) keys.addAll(x.getAsJsonObject().keySet());
            b.append("<table border=\"1\"><tr>");
            keys.forEach(k -> b.append("<th>").append(esc(k)).append("</th>"));
            b.append("</tr>");
            for (JsonElement x : e.getAsJsonArray()) {
                b.append("<tr>");
                if (x.isJsonObject()) keys.forEach(k -> b.append("<td>").append(x.getAsJsonObject().has(k) ? render(x.getAsJsonObject().get(k)) : "").append("</td>"));
                else b.append("<td>").append(render(x)).append("</td>");
                b.append("</tr>");
            }
            return b.append("</table>").toString();
        }
        if (e.isJsonObject()) {
            b.append("<dl>");
            e.getAsJsonObject().entrySet().forEach(x -> b.append("<dt>").append(esc(x.getKey())).append("</dt><dd>").append(render(x.getValue())).append("</dd>"));
            return b.append("</dl>").toString();
        }
        return e.isJsonNull() ? "" : esc(e.getAsString());
    }

    static String button(String label, String script) {
        return "<button onclick=\"" + esc(script) + "\">" + esc(label) + "</button>\n";
    }

    static String hidden(String name, Object value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(String.valueOf(value)) + "\">";
    }

    /** A form that posts to the page itself (its query keeps the access token). */
    static String form(String submit, String hidden, String... fields) {
        StringBuilder b = new StringBuilder("<form method=\"post\">").append(hidden);
        for (String f : fields) b.append("<label>").append(f).append(" <input name=\"").append(f).append("\"></label><br>");
        return b.append("<button type=\"submit\">").append(esc(submit)).append("</button></form>\n").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- data

    private JsonArray t(String table) {
        if (!db.has(table)) db.add(table, new JsonArray());
        return db.getAsJsonArray(table);
    }

    private List<JsonObject> rows(String table) {
        return rows(t(table));
    }

    static List<JsonObject> rows(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject find(String table, String key, Object value) {
        return find(t(table), key, value);
    }

    static JsonObject find(JsonArray array, String key, Object value) {
        for (JsonObject o : rows(array)) {
            if (str(o, key).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    private List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : rows(table)) {
            if (str(o, key).equals(String.valueOf(value))) list.add(o);
        }
        return list;
    }

    private JsonObject user(int userID) {
        return find("users", "userID", userID);
    }

    /** A user as the app gets it: without the password. */
    static JsonObject pub(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        return o;
    }

    private JsonObject type(JsonObject user) {
        for (JsonObject c : rows("customers")) {
            JsonObject type = find(c.getAsJsonArray("appUserTypes"), "typeID", num(user, "userTypeID"));
            if (type != null) return type;
        }
        return null;
    }

    private boolean can(JsonObject user, String permission) {
        JsonObject type = user == null ? null : type(user);
        return type != null && num(type, permission) == 1;
    }

    /** A school as getCustomerInfo and the school picker give it: with its user types and its sub-schools. */
    private JsonObject customerJson(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("loginPagePassword");
        JsonArray subs = new JsonArray();
        for (JsonObject sub : where("customers", "parentCustomerID", num(c, "customerID"))) subs.add(customerJson(sub));
        o.add("subCustomers", subs);
        return o;
    }

    private String now() {
        LocalDateTime time = LocalDateTime.now().withNano(0);
        lastStamp = time.isAfter(lastStamp) ? time : lastStamp.plusSeconds(1);
        return lastStamp.format(STAMP);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonElement o, String key) {
        try {
            return o.getAsJsonObject().get(key).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean truthy(JsonObject o, String key) {
        return Arrays.asList("true", "1").contains(str(o, key));
    }

    static boolean contains(JsonElement array, Object value) {
        if (array == null || !array.isJsonArray()) return false;
        for (JsonElement e : array.getAsJsonArray()) {
            if (e.isJsonPrimitive() && e.getAsString().equals(String.valueOf(value))) return true;
        }
        return false;
    }

    static JsonArray ints(int... values) {
        JsonArray a = new JsonArray();
        for (int v : values) a.add(v);
        return a;
    }

    static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            Object v = keysAndValues[k + 1];
            o.add((String) keysAndValues[k], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static JsonObject ok(JsonElement data) {
        return obj("success", true, "data", data);
    }

    static JsonObject fail(String message) {
        return obj("success", false, "message", message);
    }

    static MockResponse done(JsonElement data) {
        return json(200, ok(data));
    }

    static MockResponse done(List<JsonObject> rows) {
        return done(arr(rows));
    }

    static JsonArray arr(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    static MockResponse fail200(String message) {
        return json(200, fail(message));
    }

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static String reverse(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    static String md5(String s) {
        return hex("MD5", s);
    }

    static String sha1(String s) {
        return hex("SHA-1", s);
    }

    static String hex(String algorithm, String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8))) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
