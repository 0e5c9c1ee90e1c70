/*
 * Stand-in for the XSI-Actions server the client logs in to (test and start host, not app code).
 * A small HTTP server on 127.0.0.1 that keeps users, passwords and their service data in memory,
 * seeded from a data file (xsi-data.xml), and answers the requests XsiClient and XsiManager make.
 */
package com.smartucone.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XSI stand-in server. Paths (under the actions path, default /xsi-actions) follow the
 * default_* strings of the app: /v2.0/user/&lt;user&gt;/profile, .../profile/device (client settings;
 * this stand-in provisions no licences), .../profile/device/token (push registrations, JSON), .../services (assigned
 * services), .../services/&lt;path&gt; (GET, PUT merges the elements sent; bad input gets 400 and an
 * ErrorInfo, see refusal), .../directories/&lt;type&gt;
 * (Enterprise, GroupCommon... as seeded; ?impId=, ?bridgeId= or ?name=, a part of a name), .../directories/calllogs
 * and enhancedcalllogs (logs added with addCallLog: GET; DELETE .../&lt;callLogId&gt;),
 * .../services/anywhere/location[/&lt;number&gt;] (POST adds, PUT changes, 400 on a bad or taken number),
 * .../calls (the user's calls on other devices, added with addCall: GET;
 * PUT calls/&lt;id&gt;/Hold, Talk, Answer, TransferConsult?targetCallId=, BlindTransfer?address=;
 * DELETE calls/&lt;id&gt;; POST calls/new?address= and calls/Conference, whose call is "Conference"),
 * plus /v2.0/versions, /v2.0/authinfo and /v2.0/identityproviders.
 * Outside the actions path: the identity provider's sign-in (/sso/..., which hands the app a login
 * token that XSI requests may carry as a bearer token), the emergency location page (/e911) and
 * the terms of use (/terms).
 * Requests whose Host is one of the data file's SSO hosts get the single sign-on answers. Wrong or
 * missing credentials give 401, an unknown user 404.
 * <p>
 * Start in-process with {@code XsiServer.start(port)} (returns the running server; {@link #stop()}),
 * or as a program: {@code java -cp stubs.jar com.smartucone.android.stubs.XsiServer [port [dataFile]]};
 * the port defaults to the system property xsi.port, else 8090; the data file to xsi.data, else
 * the xsi-data.xml resource.
 */
public final class XsiServer {

    public static final int DEFAULT_PORT = 8090;
    public static final String NAMESPACE = "http://schema.belrito.com/xsi";
    private static final String VERSION = "/v2.0";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String actionsPath;
    private final String release;
    private final List<String> ssoHosts = new ArrayList<String>();
    private final List<String[]> identityProviders = new ArrayList<String[]>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** The directories by type (Enterprise, GroupCommon, ...), each a list of entries. */
    private final Map<String, List<Map<String, String>>> directories = new HashMap<String, List<Map<String, String>>>();

    /** One user with the data the server keeps for it. */
    private static final class User {
        String password;
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        final Map<String, String> settings = new LinkedHashMap<String, String>();
        final Map<String, String> services = new LinkedHashMap<String, String>();
        final Map<String, Element> documents = new TreeMap<String, Element>();
        final Map<String, String> pushRegistrations = new LinkedHashMap<String, String>();
        /** The user's calls on all devices: {callId, state, name, address, conference}. */
        final List<String[]> calls = new ArrayList<String[]>();
        /** The user's call logs: {callLogId, placed|received|missed, name, number, time}. */
        final List<String[]> callLogs = new ArrayList<String[]>();
    }

    private int callCount;

    // Single sign-on: the identity provider's sign-in and the login tokens it issued.
    private String ssoCallback = "smartucone://sso";
    private long tokenLifetime = 180000;
    private final Map<String, String[]> loginTokens = new HashMap<String, String[]>();

    private XsiServer(int port, InputStream data) throws IOException {
        Element root = parse(data);
        actionsPath = attribute(root, "actionsPath", "/xsi-actions");
        release = attribute(root, "release", "22.0");
        for (Element sso : children(root, "sso")) {
            for (String host : sso.getAttribute("hosts").split(",")) {
                if (!host.trim().isEmpty()) {
                    ssoHosts.add(host.trim().toLowerCase());
                }
            }
            ssoCallback = attribute(sso, "callback", ssoCallback);
            tokenLifetime = Long.parseLong(attribute(sso, "tokenLifetime", String.valueOf(tokenLifetime)));
            for (Element provider : children(sso, "identityProvider")) {
                identityProviders.add(new String[] {provider.getAttribute("context"), provider.getAttribute("name"),
                        provider.getAttribute("url")});
            }
        }
        for (Element element : children(root, "user")) {
            User user = new User();
            user.password = element.getAttribute("password");
            for (String field : new String[] {"firstName", "lastName", "number", "extension"}) {
                user.profile.put(field, element.getAttribute(field));
            }
            for (Element setting : children(element, "setting")) {
                user.settings.put(setting.getAttribute("name"), setting.getTextContent().trim());
            }
            for (Element service : children(element, "service")) {
                user.services.put(service.getAttribute("name"), service.getAttribute("path"));
                storeSeed(user, service);
            }
            for (Element document : children(element, "data")) {
                storeSeed(user, document);
            }
            users.put(element.getAttribute("id"), user);
        }
        for (Element list : children(root, "directory")) {
            List<Map<String, String>> directory = new ArrayList<Map<String, String>>();
            directories.put(attribute(list, "type", "Enterprise"), directory);
            for (Element entry : children(list, "entry")) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                for (int i = 0; i < entry.getAttributes().getLength(); i++) {
                    Node attribute = entry.getAttributes().item(i);
                    fields.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                directory.add(fields);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    private static void storeSeed(User user, Element holder) {
        String path = holder.getAttribute("path");
        List<Element> content = children(holder, null);
        if (!path.isEmpty() && !content.isEmpty()) {
            user.documents.put(path.toLowerCase(), content.get(0));
        }
    }

    /** Starts on 127.0.0.1:port with the xsi-data.xml resource. Port 0 takes a free port. */
    public static XsiServer start(int port) throws IOException {
        InputStream data = XsiServer.class.getResourceAsStream("/xsi-data.xml");
        if (data == null) {
            throw new IOException("xsi-data.xml is not on the classpath");
        }
        return start(port, data);
    }

    public static XsiServer start(int port, InputStream data) throws IOException {
        try {
            return new XsiServer(port, data);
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
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("xsi.port", DEFAULT_PORT);
        String file = args.length > 1 ? args[1] : System.getProperty("xsi.data");
        XsiServer server = file != null ? start(port, new FileInputStream(new File(file))) : start(port);
        System.out.println("XSI stand-in listening on http://127.0.0.1:" + server.getPort() + server.actionsPath);
    }

    // Requests

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/sip/calllog") && method.equals("POST")) {
            logSipCall(exchange, query);
            return;
        }
        if (path.equals("/sip/dial") && method.equals("POST")) {
            dialSip(exchange, query);
            return;
        }
        if (path.startsWith("/sso/") || path.equals("/e911") || path.equals("/terms")) {
            serveSignOnAndLocation(exchange, method, path);
            return;
        }
        if (!path.startsWith(actionsPath + VERSION + "/")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        path = path.substring(actionsPath.length() + VERSION.length());
        if (path.equals("/versions")) {
            sendXml(exchange, 200, document("Versions", "version", release));
        } else if (path.equals("/authinfo")) {
            boolean sso = isSsoHost(exchange);
            Element info = document("AuthInfo", "ssoEnabled", String.valueOf(sso));
            add(info, "basicAuthEnabled", String.valueOf(!sso));
            sendXml(exchange, 200, info);
        } else if (path.equals("/identityproviders")) {
            Element list = document("IdentityProviders", null, null);
            if (isSsoHost(exchange)) {
                for (String[] provider : identityProviders) {
                    if (provider[0].isEmpty() || provider[0].equalsIgnoreCase(query.get("context"))) {
                        Element element = add(list, "identityProvider", null);
                        add(element, "name", provider[1]);
                        add(element, "url", provider[2]);
                    }
                }
            }
            sendXml(exchange, 200, list);
        } else if (path.startsWith("/user/")) {
            String[] parts = path.substring("/user/".length()).split("/", 2);
            serveUser(exchange, method, parts[0], parts.length > 1 ? parts[1] : "", query);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private void serveUser(HttpExchange exchange, String method, String userId, String rest,
                           Map<String, String> query) throws IOException {
        synchronized (this) {
            User user = users.get(userId);
            if (user == null) {
                send(exchange, 404, "text/plain", "Unknown user");
                return;
            }
            String[] credentials = credentials(exchange);
            if ((credentials == null || !credentials[0].equals(userId) || !credentials[1].equals(user.password))
                    && !hasLoginToken(exchange, userId)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"xsi\"");
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            if (rest.equals("profile/device/token")) {
                serveTokens(exchange, method, user, query);
            } else if (rest.equals("calls") || rest.startsWith("calls/")) {
                serveCalls(exchange, method, user, rest.split("/"), query);
            } else if (rest.matches("directories/(enhanced)?calllogs(/[^/]+)?")) {
                serveCallLogs(exchange, method, user, rest.split("/"));
            } else if (rest.toLowerCase().startsWith("services/anywhere/location")) {
                serveLocation(exchange, method, user, rest.substring("services/".length()).toLowerCase());
            } else if (!method.equals("GET") && !(method.equals("PUT") && rest.startsWith("services/"))) {
                send(exchange, 405, "text/plain", "Method not allowed");
            } else if (rest.equals("profile")) {
                Element profile = document("Profile", null, null);
                Element details = add(profile, "details", null);
                add(details, "userId", userId);
                for (Map.Entry<String, String> field : user.profile.entrySet()) {
                    add(details, field.getKey(), field.getValue());
                }
                sendXml(exchange, 200, profile);
            } else if (rest.equals("profile/device")) {
                Element settings = document("ClientSettings", null, null);
                for (Map.Entry<String, String> setting : user.settings.entrySet()) {
                    add(settings, "setting", setting.getValue()).setAttribute("name", setting.getKey());
                }
                sendXml(exchange, 200, settings);
            } else if (rest.equals("services") || rest.equals("services/")) {
                Element services = document("Services", null, null);
                for (Map.Entry<String, String> service : user.services.entrySet()) {
                    Element element = add(services, "service", null);
                    add(element, "name", service.getKey());
                    if (!service.getValue().isEmpty()) {
                        add(element, "uri", VERSION + "/user/" + userId + "/services/" + service.getValue());
                    }
                }
                sendXml(exchange, 200, services);
            } else if (rest.startsWith("services/")) {
                String key = rest.substring("services/".length()).toLowerCase();
                if (method.equals("PUT")) {
                    putDocument(exchange, user, key);
                } else {
                    getDocument(exchange, user, userId, key);
                }
            } else if (rest.matches("directories/[A-Za-z]+")) {
                String type = rest.substring("directories/".length());
                Element list = document(type, null, null);
                List<Map<String, String>> directory = directories.get(type);
                for (Map<String, String> entry : directory == null ? new ArrayList<Map<String, String>>() : directory) {
                    if (matches(entry, query)) {
                        Element details = add(list, type.equals("Enterprise") ? "directoryDetails"
                                : type.equals("Personal") ? "entry" : "commonPhoneEntry", null);
                        for (Map.Entry<String, String> field : entry.entrySet()) {
                            add(details, field.getKey(), field.getValue());
                        }
                    }
                }
                sendXml(exchange, 200, list);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    /** The stored document with, for every stored path key/kind/id, a kind element (+ id, uri). */
    private void getDocument(HttpExchange exchange, User user, String userId, String key) throws IOException {
        Element stored = user.documents.get(key);
        if (stored == null) {
            send(exchange, 404, "text/plain", "No such service");
            return;
        }
        Element answer = (Element) newDocument().importNode(stored, true);
        answer.getOwnerDocument().appendChild(answer);
        for (Map.Entry<String, Element> entry : user.documents.entrySet()) {
            if (!entry.getKey().startsWith(key + "/")) {
                continue;
            }
            String[] below = entry.getKey().substring(key.length() + 1).split("/");
            if (below.length != 2) {
                continue;
            }
            Element item = add(answer, below[0], null);
            add(item, "id", below[1]);
            add(item, "uri", VERSION + "/user/" + userId + "/services/" + entry.getKey());
            for (Element child : children(entry.getValue(), null)) {
                item.appendChild(answer.getOwnerDocument().importNode(child, true));
            }
        }
        sendXml(exchange, 200, answer);
    }

    /** Replaces the stored elements by the ones sent; a new sub-resource needs a stored parent. */
    private void putDocument(HttpExchange exchange, User user, String key) throws IOException {
        Element body;
        try {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // Some bodies close elements with their attributes repeated (</a xs:nil="true" ...>).
            text = text.replaceAll("</([A-Za-z0-9_.:-]+)\\s[^>]*>", "</$1>");
            body = parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            send(exchange, 400, "text/plain", "Unreadable body");
            return;
        }
        if (!NAMESPACE.equals(body.getAttribute("xmlns"))) {
            send(exchange, 400, "text/plain", "Body not in namespace " + NAMESPACE);
            return;
        }
        Element stored = user.documents.get(key);
        if (stored == null) {
            int slash = key.indexOf('/');
            if (slash < 0 || !user.documents.containsKey(key.substring(0, slash))) {
                send(exchange, 404, "text/plain", "No such service");
                return;
            }
            user.documents.put(key, body);
        } else {
            Element merged = (Element) stored.cloneNode(true);
            mergeQueues(merged, body);
            for (Element element : children(body, null)) {
                for (Element old : children(merged, element.getTagName())) {
                    merged.removeChild(old);
                }
                merged.appendChild(merged.getOwnerDocument().importNode(element, true));
            }
            String refused = refusal(key, merged);
            if (refused != null) {
                Element error = document("ErrorInfo", "summary", refused);
                add(error, "errorCode", "4008");
                sendXml(exchange, 400, error);
                return;
            }
            user.documents.put(key, merged);
        }
        send(exchange, 200, "text/plain", "");
    }

    /**
     * BroadWorks Anywhere locations, kept under anywhere/location/&lt;number&gt;: GET one, POST
     * anywhere/location adds one, PUT changes one (a new phoneNumber moves it). A missing or
     * malformed number, or one that another location has, is refused with 400.
     */
    private void serveLocation(HttpExchange exchange, String method, User user, String key) throws IOException {
        boolean add = key.equals("anywhere/location");
        Element stored = user.documents.get(key);
        if (method.equals("GET") || (!add && stored == null)) {
            getDocument(exchange, user, "", key);
            return;
        } else if (!(add ? method.equals("POST") : method.equals("PUT"))) {
            send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Element body;
        try {
            body = parse(exchange.getRequestBody());
        } catch (IOException e) {
            send(exchange, 400, "text/plain", "Unreadable body");
            return;
        }
        List<Element> numbers = children(body, "phoneNumber");
        String number = numbers.isEmpty() ? (add ? "" : key.substring("anywhere/location/".length()))
                : numbers.get(0).getTextContent().trim();
        String newKey = "anywhere/location/" + number.toLowerCase();
        if (!number.matches("\\+?[0-9]{3,20}")) {
            send(exchange, 400, "text/plain", "Invalid phone number: " + number);
            return;
        } else if (!newKey.equals(key) && user.documents.containsKey(newKey)) {
            send(exchange, 400, "text/plain", "Location " + number + " already exists");
            return;
        }
        if (add) {
            stored = body;
        } else {
            for (Element element : children(body, null)) {
                for (Element old : children(stored, element.getTagName())) {
                    stored.removeChild(old);
                }
                stored.appendChild(stored.getOwnerDocument().importNode(element, true));
            }
            user.documents.remove(key);
        }
        user.documents.put(newKey, stored);
        send(exchange, add ? 201 : 200, "text/plain", "");
    }

    private static final List<String> PRESENCES = java.util.Arrays.asList("None", "Business Trip",
            "Gone for the Day", "Lunch", "Meeting", "Out Of Office", "Temporarily Out", "Training",
            "Unavailable", "Vacation");
    private static final List<String> ACD_STATES = java.util.Arrays.asList("Sign-In", "Available",
            "Unavailable", "Wrap-Up", "Sign-Out");

    /** A call center PUT lists the queues by id with their availability only: set them, keep the rest. */
    private static void mergeQueues(Element merged, Element body) {
        for (Element list : children(body, "callCenterList")) {
            for (Element sent : children(list, "callCenterDetails")) {
                for (Element queues : children(merged, "callCenterList")) {
                    for (Element queue : children(queues, "callCenterDetails")) {
                        if (value(queue, "serviceUserId").equals(value(sent, "serviceUserId"))) {
                            children(queue, "available").get(0).setTextContent(value(sent, "available"));
                        }
                    }
                }
            }
            body.removeChild(list);
        }
    }

    /** The server's answer to bad input in a service document after a PUT, or null when it takes it. */
    private static String refusal(String key, Element doc) {
        boolean active = "true".equals(value(doc, "active"));
        String rings = value(doc, "numberOfRings");
        if (key.startsWith("callforwarding") && active && value(doc, "forwardToPhoneNumber") == null
                || key.equals("remoteoffice") && active && value(doc, "remoteOfficeNumber") == null) {
            return "A phone number is required to activate the service";
        } else if (rings != null && !rings.matches("[2-9]|1[0-9]|20")) {
            return "Number of rings must be between 2 and 20";
        }
        for (Element locations : children(doc, "simRingLocations")) {
            for (Element location : children(locations, "simRingLocation")) {
                String address = value(location, "address");
                if (address == null || !address.matches("\\+?[0-9*#]+|sip:.+@.+")) {
                    return "Invalid simultaneous ring address: " + address;
                }
            }
        }
        if (key.equals("personalassistant") && (!PRESENCES.contains(value(doc, "presence"))
                || "true".equals(value(doc, "enableExpirationTime")) && value(doc, "expirationTime") == null
                || "true".equals(value(doc, "enableTransferToAttendant")) && value(doc, "attendantNumber") == null)) {
            return "Invalid personal assistant settings";
        }
        if (key.equals("callcenter")) {
            String state = value(doc, "agentACDState");
            String code = value(doc, "agentUnavailableCode");
            List<String> codes = new ArrayList<String>();
            boolean forced = false;
            for (Element list : children(doc, "unavailableCodes")) {
                forced = "true".equals(value(list, "enabled")) && "true".equals(value(list, "forceUse"));
                for (Element each : children(list, "code")) {
                    codes.add(value(each, "value"));
                }
            }
            if (!ACD_STATES.contains(state)) {
                return "Invalid ACD state: " + state;
            } else if (code != null && !codes.contains(code)) {
                return "Unknown unavailable code: " + code;
            } else if ("Unavailable".equals(state) && forced && code == null) {
                return "An unavailable code is required";
            }
        }
        return null;
    }

    /** Text of the first child of that name; null when absent, nil or empty. */
    private static String value(Element parent, String name) {
        List<Element> found = children(parent, name);
        if (found.isEmpty() || "true".equals(found.get(0).getAttribute("xsi:nil"))
                || "true".equals(found.get(0).getAttribute("xs:nil"))) {
            return null;
        }
        String text = found.get(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    /** Adds a call of the user on another device; state Alerting, Active, Held or RemoteHeld. */
    public synchronized void addCall(String userId, String callId, String name, String address, String state) {
        users.get(userId).calls.add(new String[] {callId, state, name, address, "false"});
    }

    /** The user's calls as "callId state". */
    public synchronized List<String> getCalls(String userId) {
        List<String> calls = new ArrayList<String>();
        for (String[] call : users.get(userId).calls) {
            calls.add(call[0] + " " + call[1]);
        }
        return calls;
    }

    private void serveCalls(HttpExchange exchange, String method, User user, String[] parts,
                            Map<String, String> query) throws IOException {
        String[] call = parts.length > 1 ? findCall(user, parts[1]) : null;
        if (parts.length == 1 && method.equals("GET")) {
            Element list = document("Calls", null, null);
            for (String[] c : user.calls) {
                if ("Parked".equals(c[1])) {
                    continue; // held by the server, on none of the user's devices
                }
                Element element = add(list, "call", null);
                add(element, "callId", c[0]);
                add(element, "state", c[1]);
                Element party = add(element, "remoteParty", null);
                add(party, "name", c[2]);
                add(party, "address", c[3]);
                add(element, "conference", c[4]);
            }
            sendXml(exchange, 200, list);
            return;
        } else if (parts.length == 2 && method.equals("POST") && parts[1].equals("new")) {
            talk(user, new String[] {"call" + (++callCount), "Active", null, "tel:" + query.get("address"), "false"});
        } else if (parts.length == 2 && method.equals("POST") && parts[1].equals("Conference")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String[] conference = findCall(user, "Conference");
            for (String id : body.split("<callId>")) {
                String[] joined = findCall(user, id.split("<")[0]);
                if (joined != null && joined != conference) {
                    user.calls.remove(joined);
                }
            }
            talk(user, conference != null ? conference : new String[] {"Conference", "Active", "Conference", null, "true"});
        } else if (call == null) {
            send(exchange, 404, "text/plain", "No such call");
            return;
        } else if (parts.length == 2 && method.equals("DELETE")) {
            user.calls.remove(call);
        } else if (parts.length == 3 && method.equals("PUT") && parts[2].equals("Hold")) {
            call[1] = "Held";
        } else if (parts.length == 3 && method.equals("PUT") && (parts[2].equals("Talk") || parts[2].equals("Answer"))) {
            talk(user, call);
        } else if (parts.length == 3 && method.equals("PUT") && parts[2].equals("TransferConsult")
                && findCall(user, query.get("targetCallId")) != null) {
            user.calls.remove(call);
            user.calls.remove(findCall(user, query.get("targetCallId")));
        } else if (parts.length == 3 && method.equals("PUT") && parts[2].equals("BlindTransfer")
                && query.get("address") != null) {
            user.calls.remove(call);
        } else {
            send(exchange, 400, "text/plain", "Bad call request");
            return;
        }
        send(exchange, 200, "text/plain", "");
    }

    /**
     * Logs a call of the user as the server does for the calls of its devices: kind placed,
     * received or missed; the time is now.
     */
    public synchronized void addCallLog(String userId, String kind, String name, String number) {
        users.get(userId).callLogs.add(new String[] {"log" + (++callCount), kind, name, number,
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new java.util.Date())});
    }

    /**
     * The SIP side of the server: the engine stand-in reports each call of a registered account
     * (user = the SIP user name a user's settings give) when it ends, and it is logged as above.
     */
    private void logSipCall(HttpExchange exchange, Map<String, String> query) throws IOException {
        String userId = sipUser(query.get("user"));
        if (userId == null) {
            send(exchange, 404, "text/plain", "Unknown SIP user");
            return;
        }
        addCallLog(userId, query.get("kind"), query.get("name"), query.get("number"));
        send(exchange, 200, "text/plain", "");
    }

    private synchronized String sipUser(String sipUserName) {
        for (Map.Entry<String, User> entry : users.entrySet()) {
            if (sipUserName != null && sipUserName.equals(entry.getValue().settings.get("sipUserName"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * A feature access code dialed from the user's SIP device: *11 (call pull) takes the user's
     * first answered call on another device, *88 (park retrieve) the user's parked call (state
     * Parked); the call leaves the other device's list and 200 says it is connected here. 404 when
     * there is none to take or the code is unknown.
     */
    private void dialSip(HttpExchange exchange, Map<String, String> query) throws IOException {
        String userId = sipUser(query.get("user"));
        String number = query.get("number");
        String[] taken = null;
        synchronized (this) {
            if (userId != null) {
                for (String[] call : users.get(userId).calls) {
                    boolean parked = "Parked".equals(call[1]);
                    if (taken == null && ("*88".equals(number) ? parked
                            : "*11".equals(number) && !parked && !"Alerting".equals(call[1]))) {
                        taken = call;
                    }
                }
                users.get(userId).calls.remove(taken);
            }
        }
        send(exchange, taken == null ? 404 : 200, "text/plain", taken == null ? "Nothing to take" : taken[3]);
    }

    /** The user's call logs as "callLogId kind number". */
    public synchronized List<String> getCallLogs(String userId) {
        List<String> logs = new ArrayList<String>();
        for (String[] log : users.get(userId).callLogs) {
            logs.add(log[0] + " " + log[1] + " " + log[3]);
        }
        return logs;
    }

    /** GET the basic or enhanced call logs (placed, received and missed lists); DELETE .../&lt;callLogId&gt;. */
    private void serveCallLogs(HttpExchange exchange, String method, User user, String[] parts) throws IOException {
        if (parts.length == 2 && method.equals("GET")) {
            Element logs = document(parts[1].equals("calllogs") ? "CallLogs" : "EnhancedCallLogs", null, null);
            for (String kind : new String[] {"placed", "received", "missed"}) {
                Element list = add(logs, kind, null);
                for (String[] log : user.callLogs) {
                    if (log[1].equals(kind)) {
                        Element entry = add(list, "callLogsEntry", null);
                        add(entry, "callLogId", log[0]);
                        add(entry, "name", log[2]);
                        add(entry, "phoneNumber", log[3]);
                        add(entry, "time", log[4]);
                    }
                }
            }
            sendXml(exchange, 200, logs);
        } else if (parts.length == 3 && method.equals("DELETE")) {
            boolean known = user.callLogs.removeIf(log -> log[0].equals(parts[2]));
            send(exchange, known ? 200 : 404, "text/plain", "");
        } else {
            send(exchange, 405, "text/plain", "Method not allowed");
        }
    }

    private static String[] findCall(User user, String callId) {
        for (String[] call : user.calls) {
            if (call[0].equals(callId)) {
                return call;
            }
        }
        return null;
    }

    /** The call talks (added when new); the user's other talking calls go on hold. */
    private static void talk(User user, String[] call) {
        for (String[] other : user.calls) {
            if (other != call && other[1].equals("Active")) {
                other[1] = "Held";
            }
        }
        call[1] = "Active";
        if (!user.calls.contains(call)) {
            user.calls.add(call);
        }
    }

    private void serveTokens(HttpExchange exchange, String method, User user, Map<String, String> query)
            throws IOException {
        String id = query.get("registrationId");
        if (method.equals("GET")) {
            send(exchange, 200, "application/json", "[" + String.join(",", user.pushRegistrations.values()) + "]");
        } else if (id == null || id.isEmpty()) {
            send(exchange, 400, "application/json", "{\"status\":{\"type\":\"error\",\"message\":\"no registrationId\"}}");
        } else if (method.equals("POST")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            user.pushRegistrations.put(id, body.isEmpty() ? "{}" : body);
            send(exchange, 200, "application/json", "{\"registrationId\":\"" + id.replace("\"", "") + "\"}");
        } else if (method.equals("DELETE")) {
            boolean known = user.pushRegistrations.remove(id) != null;
            send(exchange, known ? 200 : 404, "application/json", known ? "{}"
                    : "{\"status\":{\"type\":\"error\",\"message\":\"unknown registration\"}}");
        } else {
            send(exchange, 405, "text/plain", "Method not allowed");
        }
    }

    private boolean isSsoHost(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return false;
        }
        int colon = host.lastIndexOf(':');
        if (colon > 0 && !host.endsWith("]")) {
            host = host.substring(0, colon);
        }
        return ssoHosts.contains(host.toLowerCase());
    }

    // Single sign-on and emergency location

    /**
     * The identity provider (a path /sso/... of the seed's identity providers), the emergency
     * location page (/e911) and the terms of use (/terms). GET /sso/... is the sign-in form; its POST (user, password) sends the
     * browser back to the app's callback with the user and a login token (a JWT, HS256-shaped,
     * exp = now + tokenLifetime seconds; the server knows its tokens, it checks no signature), or
     * with error=access_denied. XSI requests may then carry "Authorization: Bearer <token>".
     */
    private void serveSignOnAndLocation(HttpExchange exchange, String method, String path) throws IOException {
        if (path.equals("/e911")) {
            send(exchange, 200, "text/html", "<html><body><h1>Emergency location</h1><form method=\"post\">"
                    + "<input name=\"address\"/><input type=\"submit\"/></form></body></html>");
            return;
        } else if (path.equals("/terms")) {
            send(exchange, 200, "text/html", "<html><body><h1>Terms of use</h1></body></html>");
            return;
        }
        if (method.equals("GET")) {
            send(exchange, 200, "text/html", "<html><body><form method=\"post\"><input name=\"user\"/>"
                    + "<input name=\"password\" type=\"password\"/><input type=\"submit\"/></form></body></html>");
            return;
        }
        Map<String, String> form = query(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String userId = form.get("user");
        String location = ssoCallback + "?error=access_denied";
        synchronized (this) {
            User user = userId == null ? null : users.get(userId);
            if (user != null && user.password.equals(form.get("password"))) {
                long exp = System.currentTimeMillis() / 1000 + tokenLifetime;
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                // An HS256 token normally ends in an HMAC-SHA256 of its header and payload; here
                // the third part is only the base64url of a random UUID, so a library that checks
                // the signature would reject these tokens, and they are accepted only because
                // hasLoginToken finds them in loginTokens.
                String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                        + "." + b64.encodeToString(("{\"sub\":\"" + userId + "\",\"exp\":" + exp + "}")
                        .getBytes(StandardCharsets.UTF_8))
                        + "." + b64.encodeToString(java.util.UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                loginTokens.put(token, new String[] {userId, String.valueOf(exp)});
                location = ssoCallback + "?user=" + java.net.URLEncoder.encode(userId, "UTF-8") + "&token=" + token;
            }
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private boolean hasLoginToken(HttpExchange exchange, String userId) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] token = header != null && header.startsWith("Bearer ") ? loginTokens.get(header.substring(7).trim()) : null;
        return token != null && token[0].equals(userId) && Long.parseLong(token[1]) > System.currentTimeMillis() / 1000;
    }

    private static boolean matches(Map<String, String> entry, Map<String, String> query) {
        for (Map.Entry<String, String> condition : query.entrySet()) {
            if (condition.getKey().equals("name") ? !nameContains(entry, condition.getValue())
                    : !condition.getValue().equalsIgnoreCase(entry.get(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** A name search: the display name, first and last name, or name contains the text. */
    private static boolean nameContains(Map<String, String> entry, String text) {
        String names = entry.get("displayName") + " " + entry.get("firstName") + " " + entry.get("lastName") + " "
                + entry.get("name");
        return names.toLowerCase().contains(text.toLowerCase());
    }

    private static String[] credentials(HttpExchange exchange) {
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
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    // XML

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element parse(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad XML: " + e.getMessage(), e);
        }
    }

    /** A new document with the root element (and one child when name is given). */
    private static Element document(String rootName, String childName, String childText) {
        Document document = newDocument();
        Element root = document.createElement(rootName);
        document.appendChild(root);
        if (childName != null) {
            add(root, childName, childText);
        }
        return root;
    }

    private static Element add(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    /** Child elements with the name, or all child elements when name is null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String attribute(Element element, String name, String fallback) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? fallback : value;
    }

    private static void sendXml(HttpExchange exchange, int status, Element root) throws IOException {
        root.setAttribute("xmlns", NAMESPACE);
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(out));
            send(exchange, status, "application/xml; charset=UTF-8", out.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
