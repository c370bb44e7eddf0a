// Stand-in for the SDK's ad server, which cannot be had here. It speaks the same wire (JSON actions
// in, one <xml> document out) from a small config file, and is used by the tests and the example run.
package com.zalvebex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalvebex.api.ActionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInAdServer {

    /** One action the server received. */
    public static class RecordedAction {
        public final ActionType type;
        public final JSONObject params;
        /** Null when the request had none. */
        public final String sessionId;
        /** The advertising id of the request; null when it had none. */
        public final String adId;
        /** Whether the request said the user limited ad tracking; null when it did not say. */
        public final Boolean limitAdTracking;

        RecordedAction(ActionType type, JSONObject params, String sessionId, String adId, Boolean limitAdTracking) {
            this.type = type;
            this.params = params;
            this.sessionId = sessionId;
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        @Override
        public String toString() {
            return type + " " + params + " session=" + sessionId;
        }
    }

    private static final int MEDIA_SIZE = 4096;

    private final Document mRawConfig;
    private final Object mLock = new Object();
    private final List<RecordedAction> mActions = new ArrayList<>();
    private final List<String> mPaths = new ArrayList<>();
    private final Map<String, String> mFuseIds = new HashMap<>();
    private volatile boolean mPurchaseVerified;
    private Element mConfig;             // the config root with ${base} replaced, once started
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private int mPort = -1;

    public StandInAdServer(File config) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            mRawConfig = factory.newDocumentBuilder().parse(config);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read stand-in config " + config, e);
        }
        clean(mRawConfig.getDocumentElement());
    }

    public void start(int port) throws IOException {
        synchronized (mLock) {
            if (mServer != null) {
                throw new IllegalStateException("already started");
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            mPort = server.getAddress().getPort();
            Element config = (Element) mRawConfig.getDocumentElement().cloneNode(true);
            substitute(config, "${base}", getBaseUrl());
            mConfig = config;
            server.createContext("/", this::handle);
            mExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-ad-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(mExecutor);
            server.start();
            mServer = server;
        }
    }

    public int getPort() {
        return mPort;
    }

    public String getBaseUrl() {
        return "http://localhost:" + mPort;
    }

    public void stop() {
        HttpServer server;
        synchronized (mLock) {
            server = mServer;
            mServer = null;
        }
        if (server != null) {
            server.stop(0);
            mExecutor.shutdownNow();
        }
    }

    public List<RecordedAction> getActions() {
        synchronized (mLock) {
            return new ArrayList<>(mActions);
        }
    }

    public List<RecordedAction> getActions(ActionType type) {
        List<RecordedAction> result = new ArrayList<>();
        for (RecordedAction action : getActions()) {
            if (action.type == type) {
                result.add(action);
            }
        }
        return result;
    }

    public List<String> getRequestedPaths() {
        synchronized (mLock) {
            return new ArrayList<>(mPaths);
        }
    }

    public void setPurchaseVerified(boolean verified) {
        mPurchaseVerified = verified;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("/api".equals(path)) {
                if (!"POST".equals(method)) {
                    send(exchange, 405, "text/plain", bytes("POST only"));
                    return;
                }
                byte[] reply;
                try {
                    reply = bytes(answer(new JSONObject(new String(readAll(exchange.getRequestBody()),
                            StandardCharsets.UTF_8))));
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", bytes("bad JSON: " + e.getMessage()));
                    return;
                }
                send(exchange, 200, "text/xml; charset=utf-8", reply);
            } else if ("GET".equals(method)) {
                synchronized (mLock) {
                    mPaths.add(path);
                }
                if (path.startsWith("/beacon/")) {
                    send(exchange, 200, "text/plain", bytes("ok"));
                } else if ("/vast/tag.xml".equals(path)) {
                    String tag;
                    synchronized (mLock) {
                        Element holder = child(mConfig, "vast_tag");
                        Element vast = holder == null ? null : firstElement(holder);
                        tag = vast == null ? null : serialize(vast);
                    }
                    if (tag == null) {
                        send(exchange, 404, "text/plain", bytes("no vast_tag configured"));
                    } else {
                        send(exchange, 200, "text/xml; charset=utf-8", bytes(tag));
                    }
                } else if ("/vast/media.mp4".equals(path)) {
                    send(exchange, 200, "video/mp4", media());
                } else {
                    send(exchange, 404, "text/plain", bytes("not found"));
                }
            } else {
                send(exchange, 404, "text/plain", bytes("not found"));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A deterministic stand-in video: an mp4 "ftyp" box, then a fixed byte pattern. */
    private static byte[] media() {
        byte[] data = new byte[MEDIA_SIZE];
        byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = head.length; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    // ---- the API reply ----

    private String answer(JSONObject request) throws Exception {
        String sessionId = request.isNull("session_id") ? null : request.optString("session_id", null);
        String adId = request.isNull("ad_id") ? null : request.optString("ad_id", null);
        Boolean limitAdTracking = request.has("limit_ad_tracking") ? request.optBoolean("limit_ad_tracking") : null;
        JSONArray actions = request.optJSONArray("actions");
        synchronized (mLock) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element xml = doc.createElement("xml");
            doc.appendChild(xml);
            Set<String> bodiesSent = new HashSet<>();
            for (int i = 0; actions != null && i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                ActionType type = action == null ? null : ActionType.fromValue(action.optInt("type", -1));
                if (type == null) {
                    continue;
                }
                JSONObject params = action.optJSONObject("params");
                params = params == null ? new JSONObject() : params;
                mActions.add(new RecordedAction(type, params, sessionId, adId, limitAdTracking));
                reply(xml, type, params, bodiesSent);
            }
            return serialize(xml);
        }
    }

    private void reply(Element xml, ActionType type, JSONObject params, Set<String> bodiesSent) {
        switch (type) {
            case SESSION_START:
                section(xml, "session").setAttribute("id", UUID.randomUUID().toString());
                section(xml, "session").setAttribute("ad_fetch_ms", mConfig.getAttribute("ad_fetch_ms"));
                Element bootstrap = child(mConfig, "bootstrap");
                if (bootstrap != null) {
                    for (Element e : elements(bootstrap)) {
                        if (child(section(xml, "bootstrap"), e.getTagName()) == null) {
                            section(xml, "bootstrap").appendChild(xml.getOwnerDocument().importNode(e, true));
                        }
                    }
                }
                addUtcTime(xml);
                copySections(xml, "zone_config", "ad_providers", "rewards", "offers");
                addBodies(xml, null, bodiesSent);
                break;
            case GET_AD:
                // Provider configs come with the session start only: each config that arrives
                // again replaces its adapter with a new, unloaded one.
                copySections(xml, "zone_config", "rewards", "offers");
                addBodies(xml, needed(params), bodiesSent);
                break;
            case REQUEST_AD_BODY:
                addBodies(xml, null, bodiesSent);
                section(xml, "session").setAttribute("ad_fetch_ms", mConfig.getAttribute("ad_fetch_ms"));
                break;
            case RESUME_SESSION:
                addBodies(xml, needed(params), bodiesSent);
                section(xml, "session").setAttribute("ad_fetch_ms", mConfig.getAttribute("ad_fetch_ms"));
                break;
            case REGISTER_ID: {
                String account = params.optString("account_id");
                String fuseId = mFuseIds.computeIfAbsent(account, a -> "fuse-" + UUID.randomUUID());
                Element e = section(xml, "account_registered");
                e.setAttribute("account", account);
                e.setAttribute("fuse_id", fuseId);
                e.setAttribute("type", params.optString("type"));
                e.setAttribute("error", "0");
                break;
            }
            case FETCH_SERVER_UTC_TIME:
                addUtcTime(xml);
                break;
            case INAPP_PURCHASE: {
                Element e = section(xml, "purchase");
                e.setAttribute("verified", mPurchaseVerified ? "1" : "0");
                e.setAttribute("tx_id", params.optString("order_id"));
                e.setAttribute("o_tx_id", params.optString("order_id"));
                break;
            }
            default:
                break;
        }
    }

    /** The named sections of the config, each once per reply. */
    private void copySections(Element xml, String... names) {
        for (String name : names) {
            Element source = child(mConfig, name);
            if (source != null && child(xml, name) == null) {
                xml.appendChild(xml.getOwnerDocument().importNode(source, true));
            }
        }
    }

    /** The bodies of the given adapter ids (all when null), each once per reply. */
    private void addBodies(Element xml, Set<String> ids, Set<String> bodiesSent) {
        Element source = child(mConfig, "ad_bodies");
        if (source != null) {
            for (Element body : elements(source)) {
                String id = body.getAttribute("id");
                if ((ids == null || ids.contains(id)) && bodiesSent.add(id)) {
                    section(xml, "ad_bodies").appendChild(xml.getOwnerDocument().importNode(body, true));
                }
            }
        }
    }

    private void addUtcTime(Element xml) {
        Element bootstrap = section(xml, "bootstrap");
        if (child(bootstrap, "utc_time") == null) {
            Element time = xml.getOwnerDocument().createElement("utc_time");
            time.setTextContent(Long.toString(System.currentTimeMillis() / 1000));
            bootstrap.appendChild(time);
        }
    }

    /** The ids in params "need", a comma separated list where "-1" means none. */
    private static Set<String> needed(JSONObject params) {
        Set<String> ids = new HashSet<>();
        for (String id : params.optString("need", "").split(",")) {
            if (!id.trim().isEmpty() && !"-1".equals(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    // ---- DOM helpers ----

    /** The child named so, made when missing. */
    private static Element section(Element parent, String name) {
        Element e = child(parent, name);
        if (e == null) {
            e = parent.getOwnerDocument().createElement(name);
            parent.appendChild(e);
        }
        return e;
    }

    private static Element child(Element parent, String name) {
        for (Element e : elements(parent)) {
            if (e.getTagName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        List<Element> list = elements(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** Drops comments and whitespace-only text, so replies stay compact. */
    private static void clean(Node node) {
        Node n = node.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.COMMENT_NODE
                    || (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())) {
                node.removeChild(n);
            } else {
                clean(n);
            }
            n = next;
        }
    }

    private static void substitute(Node node, String key, String value) {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            a.setNodeValue(a.getNodeValue().replace(key, value));
        }
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            node.setNodeValue(node.getNodeValue().replace(key, value));
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            substitute(children.item(i), key, value);
        }
    }

    private static String serialize(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    /** Args: port [config path, default stubs/standin-config.xml]. Runs until killed. */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: StandInAdServer port [config]");
            System.exit(2);
        }
        File config = new File(args.length > 1 ? args[1] : "stubs/standin-config.xml");
        try {
            StandInAdServer server = new StandInAdServer(config);
            server.start(Integer.parseInt(args[0]));
            System.out.println("Stand-in ad server at " + server.getBaseUrl());
            Thread.currentThread().join();
        } catch (IOException e) {
            System.err.println("Cannot start: " + e);
            System.exit(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
