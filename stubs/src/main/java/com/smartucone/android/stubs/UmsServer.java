/*
 * Stand-in for the UMS gateway the client's UmsManager talks to (test and start host, not app code).
 * A small HTTP server on 127.0.0.1 that answers the /gateway/... requests UmsManager builds, with
 * JSON. Its users and their XMPP server are the XSI seed's (xsi-data.xml); the change log is read
 * from the user's archive on that XMPP server (Prosody's mod_mam, XEP-0313), read marks,
 * registrations and super-presence are kept in memory as they were sent; the super-presence is
 * also sent on as the user's presence on that XMPP server.
 */
package com.smartucone.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;

/**
 * The UMS stand-in server. Requests carry basic authentication with a seeded user's XMPP user name
 * and password (401 otherwise). Paths: GET /gateway/version (version and features; "presence
 * aggregation" in "system" is on when the user's seed setting presenceAggregationEnabled is true),
 * GET /gateway/v2/msg/changelog/&lt;udid&gt;/&lt;sinceTs&gt; (the archived messages of the user created or
 * marked read after sinceTs, in ms), PUT /gateway/v2/msg/read/&lt;udid&gt; (read marks: message ids,
 * or id "0" with "from" for all of that sender's messages so far), POST and DELETE
 * /gateway/v2/registration/&lt;jid&gt;/&lt;udid&gt; (GET gives it back as it was sent), PUT and DELETE /gateway/superpresence/show|freetext/&lt;resource&gt;
 * (the user's aggregated presence goes out over XMPP, see publishSuperPresence).
 * <p>
 * Start in-process with {@code UmsServer.start(port)} ({@link #stop()}), or as a program:
 * {@code java -cp <stubs jar and its lib/> com.smartucone.android.stubs.UmsServer [port [dataFile]]};
 * the port defaults to 8091, the data file to the xsi-data.xml resource.
 */
public final class UmsServer {

    public static final int DEFAULT_PORT = 8091;
    private static final String VERSION = "2.0";
    private static final String MAM = "urn:xmpp:mam:2";
    private static final int PAGE = 50;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, User> users = new HashMap<String, User>();

    /** A seeded user: XMPP account and server, and what was sent to this server for it. */
    private static final class User {
        String jid;
        String password;
        String xmppDomain;
        String xmppHost;
        int xmppPort;
        boolean presenceAggregation;
        final Map<String, Long> readIds = new HashMap<String, Long>();
        final Map<String, Long> readAllFrom = new HashMap<String, Long>();
        final Map<String, JSONObject> registrations = new HashMap<String, JSONObject>();
        final Map<String, JSONObject> shows = new HashMap<String, JSONObject>();
        final Map<String, String> freeTexts = new HashMap<String, String>();
        XMPPConnection superPresence;
    }

    static {
        ProviderManager.getInstance().addExtensionProvider("result", MAM, new ResultProvider());
    }

    private UmsServer(int port, InputStream data) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read the seed: " + e);
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("user")) {
                Map<String, String> settings = new HashMap<String, String>();
                for (Node s = n.getFirstChild(); s != null; s = s.getNextSibling()) {
                    if (s instanceof Element && s.getNodeName().equals("setting")) {
                        settings.put(((Element) s).getAttribute("name"), s.getTextContent().trim());
                    }
                }
                if (settings.containsKey("xmppUserName")) {
                    User user = new User();
                    user.jid = settings.get("xmppUserName");
                    user.password = settings.get("xmppPassword");
                    user.xmppDomain = settings.get("xmppDomain");
                    user.xmppHost = settings.get("xmppHost");
                    user.xmppPort = Integer.parseInt(settings.get("xmppPort"));
                    user.presenceAggregation = "true".equals(settings.get("presenceAggregationEnabled"));
                    users.put(user.jid, user);
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    send(exchange, 500, error(String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on 127.0.0.1:port with the xsi-data.xml resource. Port 0 takes a free port. */
    public static UmsServer start(int port) throws IOException {
        InputStream data = UmsServer.class.getResourceAsStream("/xsi-data.xml");
        if (data == null) {
            throw new IOException("xsi-data.xml is not on the classpath");
        }
        return start(port, data);
    }

    public static UmsServer start(int port, InputStream data) throws IOException {
        try {
            return new UmsServer(port, data);
        } finally {
            data.close();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        for (User user : users.values()) {
            if (user.superPresence != null) {
                user.superPresence.disconnect();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        UmsServer server = args.length > 1 ? start(port, new FileInputStream(new File(args[1]))) : start(port);
        System.out.println("UMS stand-in listening on http://127.0.0.1:" + server.getPort() + "/gateway");
    }

    // Requests

    private void serve(HttpExchange exchange) throws Exception {
        User user = authenticate(exchange);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ums\"");
            send(exchange, 401, error("Unauthorized"));
            return;
        }
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        String route = String.join("/", path.subList(0, Math.min(path.size(), 4)));
        synchronized (user) {
            if (path.size() == 2 && route.equals("gateway/version") && method.equals("GET")) {
                JSONObject feature = new JSONObject().put("feature", "presence aggregation")
                        .put("enabled", user.presenceAggregation);
                send(exchange, 200, new JSONObject().put("version", VERSION)
                        .put("features", new JSONObject().put("system", new JSONArray().put(feature))));
            } else if (path.size() == 6 && route.equals("gateway/v2/msg/changelog") && method.equals("GET")) {
                send(exchange, 200, new JSONObject().put("messages", changeLog(user, Long.parseLong(path.get(5)))));
            } else if (path.size() == 5 && route.equals("gateway/v2/msg/read") && method.equals("PUT")) {
                markRead(user, new JSONObject(body(exchange)));
                send(exchange, 200, new JSONObject());
            } else if (path.size() == 5 && route.startsWith("gateway/v2/registration/")) {
                if (!path.get(3).equalsIgnoreCase(user.jid)) {
                    send(exchange, 403, error("Not this user's registration"));
                } else if (method.equals("POST")) {
                    user.registrations.put(path.get(4), new JSONObject(body(exchange)).getJSONObject("registration"));
                    send(exchange, 200, new JSONObject());
                } else if (method.equals("DELETE")) {
                    boolean known = user.registrations.remove(path.get(4)) != null;
                    send(exchange, known ? 200 : 404, known ? new JSONObject() : error("Unknown registration"));
                } else if (method.equals("GET")) {
                    // The registration as it was sent (for tests); 404 when there is none.
                    JSONObject registration = user.registrations.get(path.get(4));
                    send(exchange, registration != null ? 200 : 404, registration != null
                            ? new JSONObject().put("registration", registration) : error("Unknown registration"));
                } else {
                    send(exchange, 405, error("Method not allowed"));
                }
            } else if (path.size() == 4 && route.startsWith("gateway/superpresence/show/")
                    && (method.equals("PUT") || method.equals("DELETE"))) {
                if (method.equals("PUT")) {
                    user.shows.put(path.get(3), new JSONObject(body(exchange)));
                } else {
                    user.shows.remove(path.get(3));
                }
                publishSuperPresence(user);
                send(exchange, 200, new JSONObject());
            } else if (path.size() == 4 && route.startsWith("gateway/superpresence/freetext/")
                    && (method.equals("PUT") || method.equals("DELETE"))) {
                if (method.equals("PUT")) {
                    user.freeTexts.put(path.get(3), new JSONObject(body(exchange)).getString("freeText"));
                } else {
                    user.freeTexts.remove(path.get(3));
                }
                publishSuperPresence(user);
                send(exchange, 200, new JSONObject());
            } else {
                send(exchange, 404, error("Not found"));
            }
        }
    }

    /**
     * The user's super-presence, as the user's contacts see it on the XMPP server: while a resource has a show, the presence of resource "superpresence" (logged in
     * as the user) with the show of the highest priority and that resource's free text (else any
     * resource's); with no show left, that resource goes offline.
     */
    private static void publishSuperPresence(User user) throws Exception {
        String best = null;
        for (Map.Entry<String, JSONObject> show : user.shows.entrySet()) {
            if (best == null || show.getValue().optInt("priority") > user.shows.get(best).optInt("priority")) {
                best = show.getKey();
            }
        }
        if (best == null) {
            if (user.superPresence != null) {
                user.superPresence.disconnect();
                user.superPresence = null;
            }
            return;
        }
        if (user.superPresence == null || !user.superPresence.isAuthenticated()) {
            ConnectionConfiguration config = new ConnectionConfiguration(user.xmppHost, user.xmppPort, user.xmppDomain);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            config.setSendPresence(false);
            config.setRosterLoadedAtLogin(false);
            user.superPresence = new XMPPConnection(config);
            user.superPresence.connect();
            user.superPresence.login(user.jid.split("@")[0], user.password, "superpresence");
            // Subscription requests wait for the user's answer in the app.
            user.superPresence.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        }
        String show = user.shows.get(best).getString("show");
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(show.equals("away") ? Presence.Mode.away : show.equals("dnd") ? Presence.Mode.dnd : Presence.Mode.available);
        presence.setPriority(user.shows.get(best).optInt("priority"));
        String freeText = user.freeTexts.get(best);
        presence.setStatus(freeText != null || user.freeTexts.isEmpty() ? freeText : user.freeTexts.values().iterator().next());
        user.superPresence.sendPacket(presence);
    }

    /** Read marks: each msgid, or (msgid "0" and "from") every message of that sender up to now. */
    private static void markRead(User user, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray marks = body.getJSONArray("readMessages");
        for (int i = 0; i < marks.length(); i++) {
            String id = marks.getJSONObject(i).getString("msgid");
            if (!id.equals("0")) {
                user.readIds.put(id, now);
            } else if (body.has("from")) {
                user.readAllFrom.put(bare(body.getString("from")), now);
            }
        }
    }

    /**
     * The user's archived messages (from the XMPP server's archive, read as the user) created or
     * marked read after sinceTs, oldest first.
     */
    private static JSONArray changeLog(User user, long sinceTs) throws Exception {
        JSONArray messages = new JSONArray();
        for (Archived archived : archive(user)) {
            String from = bare(archived.from);
            Long readAt = user.readIds.get(archived.msgid);
            Long readAll = user.readAllFrom.get(from);
            if (readAt == null && readAll != null && readAll >= archived.stamp) {
                readAt = readAll;
            }
            if (Math.max(archived.stamp, readAt == null ? 0 : readAt) <= sinceTs) {
                continue;
            }
            JSONObject message = new JSONObject()
                    .put("msgid", archived.msgid)
                    .put("from", from)
                    .put("to", bare(archived.to))
                    .put("type", archived.type == null ? "normal" : archived.type)
                    .put("body", archived.body)
                    .put("stamp", archived.stamp)
                    .put("isSender", from.equalsIgnoreCase(user.jid))
                    .put("read", readAt != null)
                    .put("createdTs", archived.stamp);
            if (readAt != null) {
                message.put("updatedTs", readAt);
            }
            messages.put(message);
        }
        return messages;
    }

    /** Logs in as the user (no presence, so nothing is routed to this session) and pages through the archive. */
    private static List<Archived> archive(User user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(user.xmppHost, user.xmppPort, user.xmppDomain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);
        XMPPConnection connection = new XMPPConnection(config);
        List<Archived> all = new ArrayList<Archived>();
        try {
            connection.connect();
            // A resource of its own: requests run at once, and a second login under one resource ends the first.
            connection.login(user.jid.split("@")[0], user.password, "ums-" + System.nanoTime());
            String after = null;
            while (true) {
                final IQ query = new MamQuery(after);
                PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
                    @Override
                    public boolean accept(Packet packet) {
                        return packet.getExtension("result", MAM) != null || query.getPacketID().equals(packet.getPacketID());
                    }
                });
                connection.sendPacket(query);
                int count = 0;
                try {
                    while (true) {
                        Packet packet = collector.nextResult(10000);
                        if (packet == null) {
                            throw new IOException("No answer to the archive query");
                        } else if (packet instanceof IQ) {
                            if (((IQ) packet).getType() != IQ.Type.RESULT) {
                                throw new IOException("Archive query failed: " + packet.toXML());
                            }
                            break;
                        }
                        Archived archived = (Archived) packet.getExtension("result", MAM);
                        all.add(archived);
                        after = archived.archiveId;
                        count++;
                    }
                } finally {
                    collector.cancel();
                }
                if (count < PAGE) {
                    return all;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** XEP-0313 query of one page of the own archive, after the given archive id. */
    private static final class MamQuery extends IQ {
        private final String after;

        MamQuery(String after) {
            this.after = after;
            setType(IQ.Type.SET);
        }

        @Override
        public String getChildElementXML() {
            return "<query xmlns='" + MAM + "'><set xmlns='http://jabber.org/protocol/rsm'><max>" + PAGE + "</max>"
                    + (after == null ? "" : "<after>" + after + "</after>") + "</set></query>";
        }
    }

    /** One archived message: a result's forwarded message and its delay stamp. */
    private static final class Archived implements PacketExtension {
        String archiveId;
        String msgid;
        String from;
        String to;
        String type;
        String body;
        long stamp;

        @Override
        public String getElementName() {
            return "result";
        }

        @Override
        public String getNamespace() {
            return MAM;
        }

        @Override
        public String toXML() {
            return "<result xmlns='" + MAM + "' id='" + archiveId + "'/>";
        }
    }

    /** Parses &lt;result id&gt;&lt;forwarded&gt;&lt;delay stamp/&gt;&lt;message&gt;&lt;body/&gt;... */
    private static final class ResultProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Archived archived = new Archived();
            archived.archiveId = parser.getAttributeValue(null, "id");
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("delay")) {
                    archived.stamp = Instant.parse(parser.getAttributeValue(null, "stamp")).toEpochMilli();
                } else if (parser.getName().equals("message")) {
                    archived.msgid = parser.getAttributeValue(null, "id");
                    archived.from = parser.getAttributeValue(null, "from");
                    archived.to = parser.getAttributeValue(null, "to");
                    archived.type = parser.getAttributeValue(null, "type");
                } else if (parser.getName().equals("body") && archived.body == null) {
                    archived.body = parser.nextText();
                }
            }
            if (archived.msgid == null) {
                archived.msgid = archived.archiveId;
            }
            return archived;
        }
    }

    // Helpers

    private User authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        User user = colon < 0 ? null : users.get(decoded.substring(0, colon));
        return user != null && user.password.equals(decoded.substring(colon + 1)) ? user : null;
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", new JSONObject().put("type", "error").put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
