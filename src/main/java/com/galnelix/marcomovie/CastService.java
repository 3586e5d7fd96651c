package com.galnelix.marcomovie;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Marco Movie-native DLNA Digital Media Renderer (MediaRenderer:1) with a
 * mobile Web cast page attached to the same LAN HTTP endpoint.
 *
 * One instance registers a single logical UPnP root device over SSDP and
 * exposes AVTransport/RenderingControl/ConnectionManager control and event
 * URLs plus the Web remote page.
 */
final class CastService implements Closeable {
    static final String SSDP_ADDR = System.getProperty("marcomovie.ssdp.address", "239.255.255.250");
    static final int SSDP_PORT = 1900;
    static final int MAX_HTTP_BODY = 64 * 1024;
    static final String NT_ROOT = "upnp:rootdevice";
    static final String NT_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String NT_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String NT_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String NT_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";

    interface Bridge {
        void openMedia(String url, String title, Map<String, String> headers, int startMs);
        void resume();
        void pause();
        void stop();
        void seekTo(int positionMs);
        int positionMs();
        int durationMs();
        String transportState();
        int getVolumePercent();
        void setVolumePercent(int percent);
        boolean isMuted();
        void setMuted(boolean muted);
        default void onStatusChanged(String status) {}
        default void onClosed() {}
    }

    final ThreadPoolExecutor httpPool = new ThreadPoolExecutor(
            0, 6, 15L, TimeUnit.SECONDS, new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "movie-cast-http");
                thread.setDaemon(true);
                return thread;
            });
    final ServerSocket httpSocket;
    final Bridge bridge;
    final String deviceUuid;
    final String webCastPath;
    volatile String friendlyName;
    volatile String lanIp;
    volatile boolean closed;
    volatile String currentUri = "";
    volatile String currentMetaData = "";
    volatile String currentTitle = "";
    volatile String nextUri = "";
    volatile String nextMetaData = "";
    volatile boolean mediaOpened;
    volatile String lastClientInfo = "等待同一局域网设备投屏…";
    MulticastSocket ssdpSocket;
    DatagramSocket notifySocket;
    ScheduledExecutorService scheduler;

    CastService(String deviceUuid, String friendlyName, String lanIp, Bridge bridge,
                boolean startSsdp, InetSocketAddress httpAddress) throws IOException {
        if (bridge == null) throw new IllegalArgumentException("bridge required");
        this.deviceUuid = normalizeUuid(deviceUuid);
        this.friendlyName = friendlyName == null || friendlyName.trim().isEmpty()
                ? "Marco Movie 电视投屏" : friendlyName.trim();
        this.lanIp = lanIp == null ? "" : lanIp.trim();
        this.bridge = bridge;
        byte[] tokenBytes = new byte[16];
        new SecureRandom().nextBytes(tokenBytes);
        StringBuilder token = new StringBuilder(32);
        for (byte value : tokenBytes) token.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        this.webCastPath = "/cast/" + token;
        httpSocket = new ServerSocket();
        httpSocket.setReuseAddress(true);
        httpSocket.bind(httpAddress);
        Thread acceptThread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = httpSocket.accept();
                    try { httpPool.execute(() -> serveHttp(socket)); }
                    catch (RejectedExecutionException ex) { socket.close(); }
                } catch (IOException ignored) {
                    if (!closed) close();
                }
            }
        }, "movie-cast-http-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        if (startSsdp && !this.lanIp.isEmpty()) startSsdp();
    }

    static String normalizeUuid(String value) {
        if (value == null || value.trim().isEmpty()) return UUID.randomUUID().toString();
        String trimmed = value.trim();
        if (trimmed.startsWith("uuid:")) trimmed = trimmed.substring(5).trim();
        trimmed = trimmed.replaceAll("[^A-Za-z0-9-]", "");
        return trimmed.isEmpty() ? UUID.randomUUID().toString() : trimmed;
    }

    int httpPort() { return httpSocket.getLocalPort(); }
    @Override public void close() {
        if (closed) return;
        closed = true;
        try { sendNotify("ssdp:byebye"); } catch (Exception ignored) {}
        if (scheduler != null) { scheduler.shutdownNow(); scheduler = null; }
        if (ssdpSocket != null) { try { ssdpSocket.close(); } catch (Exception ignored) {} ssdpSocket = null; }
        if (notifySocket != null) { try { notifySocket.close(); } catch (Exception ignored) {} notifySocket = null; }
        try { httpSocket.close(); } catch (Exception ignored) {}
        httpPool.shutdownNow();
        try { bridge.onClosed(); } catch (Exception ignored) {}
    }

    // ==================== SSDP / UPnP discovery ====================
    private void startSsdp() {
        try { notifySocket = new DatagramSocket(); } catch (Exception ignored) {}
        try {
            MulticastSocket socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(SSDP_PORT));
            InetAddress group = InetAddress.getByName(SSDP_ADDR);
            boolean joined = false;
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) continue;
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            try { socket.joinGroup(new InetSocketAddress(group, SSDP_PORT), nif); joined = true; }
                            catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {}
            if (!joined) { try { socket.joinGroup(group); } catch (Exception ignored) {} }
            ssdpSocket = socket;
            Thread listen = new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (!closed && ssdpSocket != null) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        ssdpSocket.receive(packet);
                        handleSsdpPacket(packet);
                    } catch (IOException e) { if (closed) break; }
                }
            }, "movie-cast-ssdp"); listen.setDaemon(true); listen.start();
        } catch (Exception e) {
            AppLog.w("CastService", "SSDP multicast bind failed; HTTP/QR cast remains active", e);
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread t = new Thread(run, "movie-cast-announce"); t.setDaemon(true); return t;
        });
        scheduler.execute(() -> sendNotify("ssdp:alive"));
        scheduler.scheduleWithFixedDelay(() -> sendNotify("ssdp:alive"), 25, 45, TimeUnit.SECONDS);
    }

    private void handleSsdpPacket(DatagramPacket packet) {
        InetAddress address = packet.getAddress();
        if (!ConfigTransferServer.isAllowedLanPeer(address)) return;
        String raw;
        try { raw = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8"); }
        catch (Exception e) { return; }
        if (!raw.startsWith("M-SEARCH * HTTP/1.1")) return;
        String man = "", st = "";
        for (String line : raw.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if ("man".equals(key)) man = value;
            else if ("st".equals(key)) st = value;
        }
        if (!man.toLowerCase(Locale.ROOT).contains("ssdp:discover") || st.isEmpty()) return;
        String location = dlnaLocationUrl();
        if (location.isEmpty()) return;
        List<String[]> replies = new ArrayList<>();
        // Each reply is {ST, USN}; all USNs share the single root device UUID.
        String usnRoot = "uuid:" + deviceUuid;
        if ("ssdp:all".equalsIgnoreCase(st)) {
            replies.add(new String[]{NT_ROOT, usnRoot + "::" + NT_ROOT});
            replies.add(new String[]{usnRoot, usnRoot});
            replies.add(new String[]{NT_RENDERER, usnRoot + "::" + NT_RENDERER});
            replies.add(new String[]{NT_AV_TRANSPORT, usnRoot + "::" + NT_AV_TRANSPORT});
            replies.add(new String[]{NT_RENDERING_CONTROL, usnRoot + "::" + NT_RENDERING_CONTROL});
            replies.add(new String[]{NT_CONNECTION_MANAGER, usnRoot + "::" + NT_CONNECTION_MANAGER});
        } else if (NT_ROOT.equalsIgnoreCase(st)) {
            replies.add(new String[]{NT_ROOT, usnRoot + "::" + NT_ROOT});
        } else if (usnRoot.equalsIgnoreCase(st)) {
            replies.add(new String[]{usnRoot, usnRoot});
        } else if (NT_RENDERER.equalsIgnoreCase(st)) {
            replies.add(new String[]{NT_RENDERER, usnRoot + "::" + NT_RENDERER});
        } else if (NT_AV_TRANSPORT.equalsIgnoreCase(st)) {
            replies.add(new String[]{NT_AV_TRANSPORT, usnRoot + "::" + NT_AV_TRANSPORT});
        } else if (NT_RENDERING_CONTROL.equalsIgnoreCase(st)) {
            replies.add(new String[]{NT_RENDERING_CONTROL, usnRoot + "::" + NT_RENDERING_CONTROL});
        } else if (NT_CONNECTION_MANAGER.equalsIgnoreCase(st)) {
            replies.add(new String[]{NT_CONNECTION_MANAGER, usnRoot + "::" + NT_CONNECTION_MANAGER});
        }
        if (replies.isEmpty()) return;
        DatagramSocket socket = notifySocket != null ? notifySocket : ssdpSocket;
        if (socket == null) return;
        for (String[] target : replies) {
            String response = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n" + "LOCATION: " + location + "\r\n"
                    + "SERVER: Android/12 UPnP/1.0 MarcoMovie/1.0\r\n"
                    + "ST: " + target[0] + "\r\n" + "USN: " + target[1] + "\r\n"
                    + "Content-Length: 0\r\n\r\n";
            try {
                byte[] bytes = response.getBytes("UTF-8");
                socket.send(new DatagramPacket(bytes, bytes.length, address, packet.getPort()));
            } catch (Exception ignored) {}
        }
    }

    private void sendNotify(String nts) {
        DatagramSocket socket = notifySocket != null ? notifySocket : ssdpSocket;
        String location = dlnaLocationUrl();
        if (socket == null || location.isEmpty()) return;
        try {
            InetAddress group = InetAddress.getByName(SSDP_ADDR);
            String usnRoot = "uuid:" + deviceUuid;
            String[][] targets = {{NT_ROOT, usnRoot + "::" + NT_ROOT}, {usnRoot, usnRoot},
                    {NT_RENDERER, usnRoot + "::" + NT_RENDERER}, {NT_AV_TRANSPORT, usnRoot + "::" + NT_AV_TRANSPORT},
                    {NT_RENDERING_CONTROL, usnRoot + "::" + NT_RENDERING_CONTROL}, {NT_CONNECTION_MANAGER, usnRoot + "::" + NT_CONNECTION_MANAGER}};
            for (String[] target : targets) {
                String packet = "NOTIFY * HTTP/1.1\r\nHOST: " + SSDP_ADDR + ":" + SSDP_PORT + "\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\n"
                        + "NT: " + target[0] + "\r\nNTS: " + nts + "\r\n"
                        + "SERVER: Android/12 UPnP/1.0 MarcoMovie/1.0\r\n"
                        + "USN: " + target[1] + "\r\nContent-Length: 0\r\n\r\n";
                byte[] bytes = packet.getBytes("UTF-8");
                socket.send(new DatagramPacket(bytes, bytes.length, group, SSDP_PORT));
            }
        } catch (Exception ignored) {}
    }

    String webCastUrl() { return lanIp == null || lanIp.isEmpty() ? "" : "http://" + lanIp + ":" + httpPort() + webCastPath; }
    String dlnaLocationUrl() { return lanIp == null || lanIp.isEmpty() ? "" : "http://" + lanIp + ":" + httpPort() + "/dlna/device.xml"; }
    void updateFriendlyName(String name) {
        if (name == null || name.trim().isEmpty()) return;
        friendlyName = name.trim();
        if (scheduler != null && !closed) scheduler.execute(() -> sendNotify("ssdp:alive"));
    }

    static String validateCastMediaUrl(String value) {
        if (value == null) return "";
        String url = value.trim();
        if (url.isEmpty() || url.length() > 8192) return "";
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c < ' ' || c == '\u007f') return "";
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null) return "";
            String lowerScheme = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(lowerScheme) && !"https".equals(lowerScheme)) return "";
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) return "";
            String lowerHost = host.trim().toLowerCase(Locale.ROOT);
            if (lowerHost.startsWith("[") && lowerHost.endsWith("]")) {
                lowerHost = lowerHost.substring(1, lowerHost.length() - 1);
            }
            // Reject loopback and unspecified hosts.
            if ("localhost".equals(lowerHost) || "0.0.0.0".equals(lowerHost) || "::1".equals(lowerHost)
                    || "0:0:0:0:0:0:0:1".equals(lowerHost) || lowerHost.startsWith("127.")) {
                return "";
            }
            return url;
        } catch (Exception e) {
            return "";
        }
    }

    // ==================== HTTP dispatcher ====================
    private void serveHttp(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15_000);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            if (!ConfigTransferServer.isAllowedLanPeer(socket.getInetAddress())) {
                replyHttp(output, 403, "text/plain", "Forbidden", null); return;
            }
            String[] lines = ConfigTransferServer.line(input, 4096).split(" ");
            if (lines.length != 3) return;
            String method = lines[0].trim().toUpperCase(Locale.ROOT);
            String target = lines[1].trim();
            int query = target.indexOf('?');
            String path = query >= 0 ? target.substring(0, query) : target;
            Map<String, String> headers = new HashMap<>();
            int headerSize = 0;
            while (true) {
                String old = ConfigTransferServer.line(input, 4096);
                headerSize += old.length();
                if (headerSize > 16 * 1024) throw new IOException("Header limit");
                if (old.isEmpty()) break;
                int colon = old.indexOf(':');
                if (colon > 0) headers.put(old.substring(0, colon).trim().toLowerCase(Locale.ROOT), old.substring(colon + 1).trim());
            }
            if (path.startsWith("/dlna/")) {
                serveDlna(socket, method, path, headers, input, output); return;
            }
            if (path.equals(webCastPath) || path.equals(webCastPath + "/api")) {
                serveWebCast(socket, method, path, headers, input, output); return;
            }
            replyHttp(output, 404, "text/plain", "Not Found", null);
        } catch (Exception ignored) {}
    }

    // ==================== DLNA device and action endpoints ====================
    private void serveDlna(Socket socket, String method, String path,
                           Map<String, String> headers, InputStream input, OutputStream output) throws IOException {
        // Requests carrying browser Origin / Sec-Fetch-Site headers are rejected.
        if (headers.containsKey("origin") || headers.containsKey("sec-fetch-site")) {
            replyHttp(output, 403, "text/plain", "Browser cross-origin UPnP blocked", null);
            return;
        }
        if ("GET".equals(method)) {
            if ("/dlna/device.xml".equals(path)) replyHttp(output, 200, "text/xml", buildDeviceXml(), null);
            else if ("/dlna/AVTransport.xml".equals(path)) replyHttp(output, 200, "text/xml", buildAvTransportScpd(), null);
            else if ("/dlna/RenderingControl.xml".equals(path)) replyHttp(output, 200, "text/xml", buildRenderingControlScpd(), null);
            else if ("/dlna/ConnectionManager.xml".equals(path)) replyHttp(output, 200, "text/xml", buildConnectionManagerScpd(), null);
            else replyHttp(output, 404, "text/plain", "Not Found", null);
            return;
        }
        if ("SUBSCRIBE".equals(method) && path.startsWith("/dlna/event/")) {
            Map<String, String> event = new LinkedHashMap<>();
            String oldSid = headers.get("sid");
            event.put("SID", oldSid == null || oldSid.isEmpty() ? "uuid:" + UUID.randomUUID() : oldSid);
            event.put("TIMEOUT", "Second-1800");
            replyHttp(output, 200, "text/plain", "", event);
            return;
        }
        if ("UNSUBSCRIBE".equals(method) && path.startsWith("/dlna/event/")) {
            replyHttp(output, 200, "text/plain", "", null);
            return;
        }
        if (!"POST".equals(method) || !path.startsWith("/dlna/control/")) {
            replyHttp(output, 405, "text/plain", "Method Not Allowed", null);
            return;
        }
        if (headers.containsKey("transfer-encoding")) {
            replyHttp(output, 415, "text/plain", "Chunked unsupported", null);
            return;
        }
        int length = -1;
        try { length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "-1"); }
        catch (NumberFormatException ignored) {}
        if (length <= 0 || length > MAX_HTTP_BODY) {
            replyHttp(output, 413, "text/plain", "Invalid SOAP body length", null);
            return;
        }
        byte[] body = readExact(input, length);
        String xml = new String(body, "UTF-8");
        // Take the action element from the SOAP body, parsed with entity
        // expansion and external resources disabled.
        Element actionElement;
        try {
            actionElement = parseSoapActionElement(xml);
        } catch (Exception malformedOrUnsafe) {
            replyHttp(output, 400, "text/plain", "Malformed or forbidden XML", null);
            return;
        }
        if (actionElement == null) {
            replyHttp(output, 400, "text/plain", "Missing SOAP action", null);
            return;
        }
        String action = localNameOf(actionElement);
        String soapAction = headers.get("soapaction");
        // Fall back to the part after '#' in the SOAPACTION header when the
        // action element yields no name.
        if (action.isEmpty()) {
            if (soapAction != null) {
                int hash = soapAction.indexOf('#');
                if (hash > 0) action = soapAction.substring(hash + 1).replace("\"", "").trim();
            }
        }
        Map<String, String> args = childElementMap(actionElement);
        String host = socket.getInetAddress() == null ? "局域网" : socket.getInetAddress().getHostAddress();
        handleSoapAction(path, action, args, host, output);
    }

    private static DocumentBuilder newSafeDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try { factory.setXIncludeAware(false); } catch (Throwable ignored) {}
        try { factory.setExpandEntityReferences(false); } catch (Throwable ignored) {}
        for (String feature : new String[]{
                "http://apache.org/xml/features/disallow-doctype-decl"}) {
            try { factory.setFeature(feature, true); } catch (Throwable ignored) {}
        }
        for (String feature : new String[]{
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            try { factory.setFeature(feature, false); } catch (Throwable ignored) {}
        }
        return factory.newDocumentBuilder();
    }

    static Element parseSoapActionElement(String xml) throws Exception {
        if (xml == null) return null;
        // A DLNA/SOAP request never needs a DOCTYPE or custom entities, so
        // reject them on the raw text as well as in the parser settings.
        if (xml.indexOf('\u0000') >= 0) throw new IOException("Null byte in XML");
        String upper = xml.toUpperCase(Locale.ROOT);
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) throw new IOException("DOCTYPE/ENTITY forbidden");
        Element envelope = newSafeDocumentBuilder().parse(
                new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        if (envelope == null) return null;
        NodeList children = envelope.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE || !"Body".equalsIgnoreCase(localNameOf(node))) continue;
            NodeList actions = node.getChildNodes();
            for (int j = 0; j < actions.getLength(); j++) {
                Node action = actions.item(j);
                if (action.getNodeType() == Node.ELEMENT_NODE) return (Element) action;
            }
        }
        return null;
    }

    private static String localNameOf(Node node) {
        String localName = node.getLocalName();
        if (localName != null && !localName.isEmpty()) return localName;
        String nodeName = node.getNodeName();
        if (nodeName == null) return "";
        int colon = nodeName.indexOf(':');
        return colon >= 0 ? nodeName.substring(colon + 1) : nodeName;
    }

    private static Map<String, String> childElementMap(Element parent) {
        Map<String, String> values = new LinkedHashMap<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            String name = localNameOf(child);
            String value = child.getTextContent();
            values.put(name, value == null ? "" : value.trim());
        }
        return values;
    }

    static String extractDidlTitle(String metaData) {
        if (metaData == null || metaData.trim().isEmpty()) return "";
        try {
            if (metaData.indexOf('\u0000') >= 0) return "";
            String upper = metaData.toUpperCase(Locale.ROOT);
            if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) return "";
            NodeList titles = newSafeDocumentBuilder().parse(
                    new ByteArrayInputStream(metaData.getBytes("UTF-8"))).getElementsByTagName("*");
            for (int i = 0; i < titles.getLength(); i++) {
                Node title = titles.item(i);
                if (!"title".equalsIgnoreCase(localNameOf(title))) continue;
                String value = title.getTextContent();
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
        } catch (Exception ignored) {}
        return "";
    }

    private void handleSoapAction(String path, String action, Map<String, String> args,
                                  String clientHost, OutputStream output) throws IOException {
        String service = path.endsWith("RenderingControl") ? NT_RENDERING_CONTROL
                : path.endsWith("ConnectionManager") ? NT_CONNECTION_MANAGER : NT_AV_TRANSPORT;
        if ("SetAVTransportURI".equalsIgnoreCase(action)) {
            String safeUri = validateCastMediaUrl(args.containsKey("CurrentURI") ? args.get("CurrentURI") : "");
            if (safeUri.isEmpty()) {
                replySoapFault(output, "716", "Resource not found or unsupported URL");
                return;
            }
            String metaData = args.containsKey("CurrentURIMetaData") ? args.get("CurrentURIMetaData") : "";
            String title = extractDidlTitle(metaData);
            if (title.isEmpty()) title = "DLNA 无线投屏";
            currentUri = safeUri;
            currentMetaData = metaData;
            currentTitle = title;
            mediaOpened = true;
            lastClientInfo = "DLNA 投屏已连接 (" + clientHost + ") · " + title;
            bridge.onStatusChanged(lastClientInfo);
            bridge.openMedia(safeUri, title, Collections.emptyMap(), 0);
            replySoap(output, NT_AV_TRANSPORT, "SetAVTransportURI", "");
        } else if ("SetNextAVTransportURI".equalsIgnoreCase(action)) {
            String next = validateCastMediaUrl(args.containsKey("NextURI") ? args.get("NextURI") : "");
            if (!next.isEmpty()) {
                nextUri = next;
                nextMetaData = args.containsKey("NextURIMetaData") ? args.get("NextURIMetaData") : "";
            }
            replySoap(output, NT_AV_TRANSPORT, "SetNextAVTransportURI", "");
        } else if ("Play".equalsIgnoreCase(action)) {
            if (!mediaOpened && !currentUri.isEmpty()) {
                mediaOpened = true;
                bridge.openMedia(currentUri, currentTitle.isEmpty() ? "DLNA 无线投屏" : currentTitle, Collections.emptyMap(), 0);
            } else bridge.resume();
            replySoap(output, NT_AV_TRANSPORT, "Play", "");
        } else if ("Pause".equalsIgnoreCase(action)) {
            bridge.pause();
            replySoap(output, NT_AV_TRANSPORT, "Pause", "");
        } else if ("Stop".equalsIgnoreCase(action)) {
            mediaOpened = false;
            lastClientInfo = "投屏已结束 · 等待新的投屏连接";
            bridge.onStatusChanged(lastClientInfo);
            bridge.stop();
            replySoap(output, NT_AV_TRANSPORT, "Stop", "");
        } else if ("Seek".equalsIgnoreCase(action)) {
            int value = parseDlnaTimeMs(args.containsKey("Target") ? args.get("Target") : "");
            if (value >= 0) bridge.seekTo(value);
            replySoap(output, NT_AV_TRANSPORT, "Seek", "");
        } else if ("GetPositionInfo".equalsIgnoreCase(action)) {
            int position = Math.max(0, bridge.positionMs());
            int duration = Math.max(0, bridge.durationMs());
            String positionText = formatDlnaTime(position);
            replySoap(output, NT_AV_TRANSPORT, "GetPositionInfo",
                    "<Track>" + (currentUri.isEmpty() ? "0" : "1") + "</Track>"
                    + "<TrackDuration>" + formatDlnaTime(duration) + "</TrackDuration>"
                    + "<TrackMetaData>" + SearchInputServer.escapeHtml(currentMetaData) + "</TrackMetaData>"
                    + "<TrackURI>" + SearchInputServer.escapeHtml(currentUri) + "</TrackURI>"
                    + "<RelTime>" + positionText + "</RelTime>"
                    + "<AbsTime>" + positionText + "</AbsTime>"
                    + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>");
        } else if ("GetTransportInfo".equalsIgnoreCase(action)) {
            String rawState = bridge.transportState();
            String state = rawState == null || rawState.isEmpty() ? "STOPPED" : rawState;
            replySoap(output, NT_AV_TRANSPORT, "GetTransportInfo",
                    "<CurrentTransportState>" + SearchInputServer.escapeHtml(state)
                    + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>");
        } else if ("GetMediaInfo".equalsIgnoreCase(action)) {
            int duration = Math.max(0, bridge.durationMs());
            replySoap(output, NT_AV_TRANSPORT, "GetMediaInfo",
                    "<NrTracks>" + (currentUri.isEmpty() ? "0" : "1") + "</NrTracks>"
                    + "<MediaDuration>" + formatDlnaTime(duration) + "</MediaDuration>"
                    + "<CurrentURI>" + SearchInputServer.escapeHtml(currentUri) + "</CurrentURI>"
                    + "<CurrentURIMetaData>" + SearchInputServer.escapeHtml(currentMetaData) + "</CurrentURIMetaData>"
                    + "<NextURI>" + SearchInputServer.escapeHtml(nextUri) + "</NextURI>"
                    + "<NextURIMetaData>" + SearchInputServer.escapeHtml(nextMetaData) + "</NextURIMetaData>"
                    + "<PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>");
        } else if ("GetDeviceCapabilities".equalsIgnoreCase(action)) {
            replySoap(output, NT_AV_TRANSPORT, "GetDeviceCapabilities",
                    "<PlayMedia>NETWORK,NONE</PlayMedia><RecMedia>NOT_IMPLEMENTED</RecMedia><RecQualityModes>NOT_IMPLEMENTED</RecQualityModes>");
        } else if ("GetTransportSettings".equalsIgnoreCase(action)) {
            replySoap(output, NT_AV_TRANSPORT, "GetTransportSettings",
                    "<PlayMode>NORMAL</PlayMode><RecQualityMode>NOT_IMPLEMENTED</RecQualityMode>");
        } else if ("GetVolume".equalsIgnoreCase(action)) {
            replySoap(output, NT_RENDERING_CONTROL, "GetVolume", "<CurrentVolume>" + Math.max(0, Math.min(100, bridge.getVolumePercent())) + "</CurrentVolume>");
        } else if ("SetVolume".equalsIgnoreCase(action)) {
            try {
                int volume = Integer.parseInt(args.containsKey("DesiredVolume") ? args.get("DesiredVolume") : "50");
                bridge.setVolumePercent(Math.max(0, Math.min(100, volume)));
            } catch (NumberFormatException ignored) {}
            replySoap(output, NT_RENDERING_CONTROL, "SetVolume", "");
        } else if ("GetMute".equalsIgnoreCase(action)) {
            replySoap(output, NT_RENDERING_CONTROL, "GetMute", "<CurrentMute>" + (bridge.isMuted() ? "1" : "0") + "</CurrentMute>");
        } else if ("SetMute".equalsIgnoreCase(action)) {
            String desired = args.containsKey("DesiredMute") ? args.get("DesiredMute") : "0";
            bridge.setMuted("1".equals(desired) || "true".equalsIgnoreCase(desired));
            replySoap(output, NT_RENDERING_CONTROL, "SetMute", "");
        } else if ("GetProtocolInfo".equalsIgnoreCase(action)) {
            String protocols = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,"
                    + "http-get:*:video/mpeg:*,http-get:*:video/avi:*,http-get:*:video/x-flv:*,"
                    + "http-get:*:video/*:*,http-get:*:application/vnd.apple.mpegurl:*,"
                    + "http-get:*:application/x-mpegURL:*,http-get:*:audio/mpeg:*,"
                    + "http-get:*:audio/mp4:*,http-get:*:audio/*:*";
            replySoap(output, NT_CONNECTION_MANAGER, "GetProtocolInfo", "<Source></Source><Sink>" + protocols + "</Sink>");
        } else if ("GetCurrentConnectionIDs".equalsIgnoreCase(action)) {
            replySoap(output, NT_CONNECTION_MANAGER, "GetCurrentConnectionIDs", "<ConnectionIDs>0</ConnectionIDs>");
        } else if ("GetCurrentConnectionInfo".equalsIgnoreCase(action)) {
            replySoap(output, NT_CONNECTION_MANAGER, "GetCurrentConnectionInfo",
                    "<RcsID>0</RcsID><AVTransportID>0</AVTransportID><ProtocolInfo></ProtocolInfo><PeerConnectionManager></PeerConnectionManager><PeerConnectionID>-1</PeerConnectionID><Direction>Input</Direction><Status>OK</Status>");
        } else {
            replySoap(output, service, action, "");
        }
    }

    static int parseDlnaTimeMs(String value) {
        if (value == null) return -1;
        String text = value.trim();
        if (text.isEmpty()) return -1;
        try {
            if (text.contains(":")) {
                String[] parts = text.split(":");
                if (parts.length == 3) {
                    long seconds = Integer.parseInt(parts[0].trim()) * 3600L
                            + Integer.parseInt(parts[1].trim()) * 60L;
                    double millis = seconds * 1000.0 + Double.parseDouble(parts[2].trim()) * 1000.0;
                    return Math.max(0, (int) Math.round(millis));
                }
                if (parts.length == 2) {
                    double millis = Integer.parseInt(parts[0].trim()) * 60000.0
                            + Double.parseDouble(parts[1].trim()) * 1000.0;
                    return Math.max(0, (int) Math.round(millis));
                }
            }
            return Math.max(0, (int) Math.round(Double.parseDouble(text) * 1000.0));
        } catch (NumberFormatException ignored) { return -1; }
    }

    static String formatDlnaTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int remaining = seconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, remaining);
    }

    // ==================== Mobile Web cast page / JSON API ====================
    private void serveWebCast(Socket socket, String method, String path, Map<String, String> headers,
                              InputStream input, OutputStream output) throws IOException {
        String host = headers.containsKey("host") ? headers.get("host") : "";
        if (!host.equals(socket.getLocalAddress().getHostAddress() + ":" + httpSocket.getLocalPort())) {
            replyHttp(output, 403, "text/plain", "请使用电视投屏页显示的扫码地址访问", null);
            return;
        }
        boolean api = path.equals(webCastPath + "/api");
        if ("GET".equals(method)) {
            if (api) replyHttp(output, 200, "application/json", buildWebStatusJson(true, "").toString(), null);
            else replyHttp(output, 200, "text/html", renderWebCastHtml(), null);
            return;
        }
        if (!"POST".equals(method) || !api) {
            replyHttp(output, 405, "text/plain", "Method Not Allowed", null);
            return;
        }
        String secFetchSite = headers.get("sec-fetch-site");
        if (secFetchSite != null && !secFetchSite.equalsIgnoreCase("same-origin")
                && !secFetchSite.equalsIgnoreCase("none")) {
            replyHttp(output, 403, "text/plain", "跨站请求已拦截", null);
            return;
        }
        String origin = headers.get("origin");
        if (origin != null && !origin.equals("http://" + host)) {
            replyHttp(output, 403, "text/plain", "来源不匹配", null);
            return;
        }
        if (headers.containsKey("transfer-encoding")) {
            replyHttp(output, 415, "text/plain", "Chunked unsupported", null);
            return;
        }
        int length = -1;
        try { length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "-1"); }
        catch (NumberFormatException ignored) {}
        if (length <= 0 || length > MAX_HTTP_BODY) {
            replyHttp(output, 413, "text/plain", "请求体过大", null);
            return;
        }
        String bodyText = new String(readExact(input, length), "UTF-8");
        JSONObject body;
        try { body = new JSONObject(bodyText); }
        catch (Exception malformed) {
            replyHttp(output, 400, "application/json", "{\"ok\":false,\"message\":\"请求格式无效\"}", null);
            return;
        }
        String action = body.optString("action", "play").trim().toLowerCase(Locale.ROOT);
        String clientHost = socket.getInetAddress() == null ? "手机网页" : socket.getInetAddress().getHostAddress();
        if ("play".equals(action)) {
            String url = validateCastMediaUrl(body.optString("url", ""));
            if (url.isEmpty()) {
                replyHttp(output, 400, "application/json", buildWebStatusJson(false,
                        "请输入有效的 HTTP / HTTPS 视频直链（不支持本机回环或本地文件协议）").toString(), null);
                return;
            }
            String title = SearchInputServer.sanitizeKeyword(body.optString("title", ""));
            if (title.isEmpty()) title = "手机网页直投";
            Map<String, String> headerMap = new LinkedHashMap<>();
            String referer = body.optString("referer", "").trim();
            if (!referer.isEmpty() && referer.indexOf('\r') < 0 && referer.indexOf('\n') < 0) {
                headerMap.put("Referer", referer);
            }
            String userAgent = body.optString("userAgent", "").trim();
            if (!userAgent.isEmpty() && userAgent.indexOf('\r') < 0 && userAgent.indexOf('\n') < 0) {
                headerMap.put("User-Agent", userAgent);
            }
            currentUri = url; currentTitle = title; currentMetaData = ""; mediaOpened = true;
            lastClientInfo = "扫码直投已连接 (" + clientHost + ") · " + title;
            bridge.onStatusChanged(lastClientInfo);
            bridge.openMedia(url, title, headerMap, 0);
            replyHttp(output, 200, "application/json", buildWebStatusJson(true, "已在电视开始播放：" + title).toString(), null);
        } else if ("toggle".equals(action)) {
            if ("PLAYING".equalsIgnoreCase(bridge.transportState())) { bridge.pause(); replyHttp(output, 200, "application/json", buildWebStatusJson(true, "已暂停").toString(), null); }
            else { bridge.resume(); replyHttp(output, 200, "application/json", buildWebStatusJson(true, "继续播放").toString(), null); }
        } else if ("pause".equals(action)) {
            bridge.pause(); replyHttp(output, 200, "application/json", buildWebStatusJson(true, "已暂停").toString(), null);
        } else if ("resume".equals(action)) {
            bridge.resume(); replyHttp(output, 200, "application/json", buildWebStatusJson(true, "继续播放").toString(), null);
        } else if ("stop".equals(action)) {
            mediaOpened = false;
            lastClientInfo = "投屏已结束 · 等待新的投屏连接";
            bridge.onStatusChanged(lastClientInfo);
            bridge.stop(); replyHttp(output, 200, "application/json", buildWebStatusJson(true, "已结束电视投屏").toString(), null);
        } else if ("seek".equals(action)) {
            int delta = body.optInt("deltaSeconds", 0);
            int absolute = body.optInt("positionSeconds", -1);
            int target;
            if (absolute >= 0) target = absolute * 1000;
            else target = Math.max(0, bridge.positionMs() + delta * 1000);
            bridge.seekTo(target);
            replyHttp(output, 200, "application/json", buildWebStatusJson(true, "已跳转至 " + formatDlnaTime(target)).toString(), null);
        } else if ("volume".equals(action)) {
            int delta = body.optInt("delta", 0);
            int absolute = body.optInt("value", -1);
            int next;
            if (absolute >= 0) next = Math.max(0, Math.min(100, absolute));
            else next = Math.max(0, Math.min(100, bridge.getVolumePercent() + delta));
            bridge.setVolumePercent(next);
            replyHttp(output, 200, "application/json", buildWebStatusJson(true, "电视音量：" + next + "%").toString(), null);
        } else if ("mute".equals(action)) {
            boolean muted = !bridge.isMuted();
            bridge.setMuted(muted);
            replyHttp(output, 200, "application/json", buildWebStatusJson(true, muted ? "电视已静音" : "已恢复声音").toString(), null);
        } else {
            replyHttp(output, 400, "application/json", buildWebStatusJson(false, "未知控制指令").toString(), null);
        }
    }

    private JSONObject buildWebStatusJson(boolean ok, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", ok);
            json.put("message", message == null ? "" : message);
            json.put("deviceName", friendlyName);
            json.put("state", bridge.transportState());
            json.put("title", currentTitle);
            json.put("positionMs", Math.max(0, bridge.positionMs()));
            json.put("durationMs", Math.max(0, bridge.durationMs()));
            json.put("volume", Math.max(0, Math.min(100, bridge.getVolumePercent())));
            json.put("muted", bridge.isMuted());
        } catch (Exception ignored) {}
        return json;
    }

    private String renderWebCastHtml() {
        String endpoint = SearchInputServer.escapeHtml(webCastPath + "/api");
        String safeName = SearchInputServer.escapeHtml(friendlyName);
        return "<!doctype html><html lang='zh-CN'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'>"
                + "<title>" + safeName + " · 无线投屏</title><style>"
                + "*{box-sizing:border-box}body{margin:0;background:#0d0e13;color:#f5f5f7;font:15px/1.5 "
                + "-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;padding:18px}"
                + "main{max-width:500px;margin:1vh auto;display:flex;flex-direction:column;gap:14px}"
                + ".card{background:#181a22;border:1px solid rgba(255,255,255,.09);border-radius:20px;padding:20px;"
                + "box-shadow:0 16px 40px rgba(0,0,0,.4)}.badge{display:inline-block;font-size:12px;"
                + "color:#66d4cf;background:rgba(102,212,207,.14);padding:3px 10px;border-radius:999px;font-weight:600}"
                + "h1{margin:8px 0 4px;font-size:21px}p.sub{margin:0 0 14px;color:#9da2b3;font-size:13.5px}"
                + "label{display:block;font-size:12.5px;color:#aeb3c2;margin:10px 0 5px}input{width:100%;padding:12px 14px;"
                + "font-size:16px;color:#fff;background:#242734;border:1px solid rgba(255,255,255,.13);border-radius:12px;"
                + "outline:none}input:focus{border-color:#5ac8fa}button{padding:12px 14px;font-size:14.5px;font-weight:600;"
                + "border-radius:12px;border:0;cursor:pointer;background:#282c3a;color:#eef0f6}button.primary{"
                + "width:100%;margin-top:14px;background:#f5f5f7;color:#101013;font-size:16px;padding:13px}.grid{"
                + "display:grid;grid-template-columns:repeat(3,1fr);gap:9px;margin-top:12px}.status{font-size:13.5px;"
                + "color:#b8e5ff;margin-top:10px;min-height:20px}.prog{font-family:ui-monospace,monospace;font-size:14px;"
                + "color:#cfd4e3;margin-top:4px}</style></head><body><main>"
                + "<section class='card'><span class='badge'>已连接 · " + safeName + "</span>"
                + "<h1>扫码直投视频链接</h1><p class='sub'>粘贴 m3u8 / mp4 / 直播流地址即可推送到电视播放；哔哩哔哩、腾讯、爱奇艺、优酷、夸克等 App 也可直接在视频播放页点「TV 投屏」选择「"
                + safeName + "」。</p>"
                + "<label>视频流地址 (HTTP / HTTPS)</label><input id='url' type='url' placeholder='https://media.example/video.m3u8' autocomplete='off'>"
                + "<label>显示标题（选填）</label><input id='title' type='text' maxlength='80' placeholder='例如：周末电影夜'>"
                + "<details style='margin-top:10px'><summary style='color:#9da2b3;font-size:13px;cursor:pointer'>高级请求头（Referer / User-Agent，选填）</summary>"
                + "<label>Referer</label><input id='ref' type='url' placeholder='选填'><label>User-Agent</label><input id='ua' type='text' placeholder='选填'></details>"
                + "<button class='primary' id='castBtn'>立即投屏到电视</button><div class='status' id='msg'>准备就绪</div></section>"
                + "<section class='card'><h1 style='margin-top:0;font-size:18px'>电视播放遥控</h1>"
                + "<div class='prog' id='prog'>状态：空闲 · 00:00:00 / 00:00:00</div><div class='grid'>"
                + "<button data-cmd='seek' data-val='-15'>快退 15s</button><button data-cmd='toggle'>播放 / 暂停</button>"
                + "<button data-cmd='seek' data-val='30'>快进 30s</button><button data-cmd='volume' data-val='-10'>音量 -</button>"
                + "<button data-cmd='mute'>静音切换</button><button data-cmd='volume' data-val='10'>音量 +</button>"
                + "<button data-cmd='stop' style='grid-column:1/-1;background:rgba(255,89,89,.18);color:#ffb4b4'>结束投屏</button></div></section>"
                + "</main><script>(function(){var api='" + endpoint + "',msg=document.getElementById('msg'),prog=document.getElementById('prog');"
                + "function fmt(ms){var s=Math.max(0,Math.floor((ms||0)/1000)),h=Math.floor(s/3600),m=Math.floor((s%3600)/60),x=s%60;"
                + "return (h<10?'0':'')+h+':'+(m<10?'0':'')+m+':'+(x<10?'0':'')+x;}"
                + "function render(j){if(!j)return;if(j.message)msg.textContent=j.message;prog.textContent='状态：'+(j.state||'STOPPED')+(j.title?' · '+j.title:'')+' · '+fmt(j.positionMs)+' / '+fmt(j.durationMs)+' · 音量 '+(j.volume||0)+'%';}"
                + "function post(payload){fetch(api,{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify(payload)}).then(function(r){return r.json();}).then(render).catch(function(){msg.textContent='连接电视失败，请确认仍在同一局域网';});}"
                + "document.getElementById('castBtn').addEventListener('click',function(){post({action:'play',url:document.getElementById('url').value,title:document.getElementById('title').value,referer:document.getElementById('ref').value,userAgent:document.getElementById('ua').value});});"
                + "var bs=document.querySelectorAll('button[data-cmd]');for(var i=0;i<bs.length;i++){(function(b){b.addEventListener('click',function(){var c=b.getAttribute('data-cmd'),v=parseInt(b.getAttribute('data-val')||'0',10);"
                + "if(c==='seek')post({action:'seek',deltaSeconds:v});else if(c==='volume')post({action:'volume',delta:v});else post({action:c});});})(bs[i]);}"
                + "setInterval(function(){fetch(api).then(function(r){return r.json();}).then(render).catch(function(){});},3000);})();"
                + "</script></body></html>";
    }

    // ==================== UPnP descriptions and protocol responses ====================
    private String buildDeviceXml() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + NT_RENDERER + "</deviceType>"
                + "<friendlyName>" + SearchInputServer.escapeHtml(friendlyName) + "</friendlyName>"
                + "<manufacturer>Marco Movie</manufacturer><modelDescription>Marco Movie Wireless Cast Renderer</modelDescription>"
                + "<modelName>Marco Movie TV</modelName><modelNumber>1.0</modelNumber>"
                + "<UDN>uuid:" + SearchInputServer.escapeHtml(deviceUuid) + "</UDN>"
                + "<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">DMR-1.50</dlna:X_DLNADOC>"
                + "<serviceList>"
                + "<service><serviceType>" + NT_AV_TRANSPORT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/dlna/AVTransport.xml</SCPDURL><controlURL>/dlna/control/AVTransport</controlURL><eventSubURL>/dlna/event/AVTransport</eventSubURL></service>"
                + "<service><serviceType>" + NT_RENDERING_CONTROL + "</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>/dlna/RenderingControl.xml</SCPDURL><controlURL>/dlna/control/RenderingControl</controlURL><eventSubURL>/dlna/event/RenderingControl</eventSubURL></service>"
                + "<service><serviceType>" + NT_CONNECTION_MANAGER + "</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><SCPDURL>/dlna/ConnectionManager.xml</SCPDURL><controlURL>/dlna/control/ConnectionManager</controlURL><eventSubURL>/dlna/event/ConnectionManager</eventSubURL></service>"
                + "</serviceList></device></root>";
    }

    private static String scpdAction(String name, String[][] args) {
        StringBuilder out = new StringBuilder();
        out.append("<action><name>").append(name).append("</name><argumentList>");
        for (String[] arg : args) {
            out.append("<argument><name>").append(arg[0]).append("</name><direction>").append(arg[1])
                    .append("</direction><relatedStateVariable>").append(arg[2]).append("</relatedStateVariable></argument>");
        }
        out.append("</argumentList></action>");
        return out.toString();
    }
    private static String stateVar(String name, String type) {
        return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
    }
    private static String buildAvTransportScpd() {
        String actions = scpdAction("SetAVTransportURI", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"CurrentURI", "in", "AVTransportURI"}, {"CurrentURIMetaData", "in", "AVTransportURIMetaData"}})
                + scpdAction("SetNextAVTransportURI", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"NextURI", "in", "NextAVTransportURI"}, {"NextURIMetaData", "in", "NextAVTransportURIMetaData"}})
                + scpdAction("Play", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Speed", "in", "TransportPlaySpeed"}})
                + scpdAction("Pause", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}})
                + scpdAction("Stop", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}})
                + scpdAction("Seek", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Unit", "in", "A_ARG_TYPE_SeekMode"}, {"Target", "in", "A_ARG_TYPE_SeekTarget"}})
                + scpdAction("GetPositionInfo", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Track", "out", "CurrentTrack"}, {"TrackDuration", "out", "CurrentTrackDuration"}, {"TrackMetaData", "out", "CurrentTrackMetaData"}, {"TrackURI", "out", "CurrentTrackURI"}, {"RelTime", "out", "RelativeTimePosition"}, {"AbsTime", "out", "AbsoluteTimePosition"}, {"RelCount", "out", "RelativeCounterPosition"}, {"AbsCount", "out", "AbsoluteCounterPosition"}})
                + scpdAction("GetTransportInfo", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"CurrentTransportState", "out", "TransportState"}, {"CurrentTransportStatus", "out", "TransportStatus"}, {"CurrentSpeed", "out", "TransportPlaySpeed"}})
                + scpdAction("GetMediaInfo", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"NrTracks", "out", "NumberOfTracks"}, {"MediaDuration", "out", "CurrentMediaDuration"}, {"CurrentURI", "out", "AVTransportURI"}, {"CurrentURIMetaData", "out", "AVTransportURIMetaData"}, {"NextURI", "out", "NextAVTransportURI"}, {"NextURIMetaData", "out", "NextAVTransportURIMetaData"}, {"PlayMedium", "out", "PlaybackStorageMedium"}, {"RecordMedium", "out", "RecordStorageMedium"}, {"WriteStatus", "out", "RecordMediumWriteStatus"}});
        String state = stateVar("A_ARG_TYPE_InstanceID", "ui4") + stateVar("AVTransportURI", "string") + stateVar("AVTransportURIMetaData", "string") + stateVar("NextAVTransportURI", "string") + stateVar("NextAVTransportURIMetaData", "string") + stateVar("TransportPlaySpeed", "string") + stateVar("TransportState", "string") + stateVar("TransportStatus", "string") + stateVar("A_ARG_TYPE_SeekMode", "string") + stateVar("A_ARG_TYPE_SeekTarget", "string") + stateVar("CurrentTrack", "ui4") + stateVar("CurrentTrackDuration", "string") + stateVar("CurrentTrackMetaData", "string") + stateVar("CurrentTrackURI", "string") + stateVar("RelativeTimePosition", "string") + stateVar("AbsoluteTimePosition", "string") + stateVar("RelativeCounterPosition", "i4") + stateVar("AbsoluteCounterPosition", "i4") + stateVar("NumberOfTracks", "ui4") + stateVar("CurrentMediaDuration", "string") + stateVar("PlaybackStorageMedium", "string") + stateVar("RecordStorageMedium", "string") + stateVar("RecordMediumWriteStatus", "string");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>" + actions + "</actionList><serviceStateTable>" + state + "</serviceStateTable></scpd>";
    }
    private static String buildRenderingControlScpd() {
        String actions = scpdAction("GetVolume", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Channel", "in", "A_ARG_TYPE_Channel"}, {"CurrentVolume", "out", "Volume"}})
                + scpdAction("SetVolume", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Channel", "in", "A_ARG_TYPE_Channel"}, {"DesiredVolume", "in", "Volume"}})
                + scpdAction("GetMute", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Channel", "in", "A_ARG_TYPE_Channel"}, {"CurrentMute", "out", "Mute"}})
                + scpdAction("SetMute", new String[][]{{"InstanceID", "in", "A_ARG_TYPE_InstanceID"}, {"Channel", "in", "A_ARG_TYPE_Channel"}, {"DesiredMute", "in", "Mute"}});
        String state = stateVar("A_ARG_TYPE_InstanceID", "ui4") + stateVar("A_ARG_TYPE_Channel", "string") + stateVar("Volume", "ui2") + stateVar("Mute", "boolean");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>" + actions + "</actionList><serviceStateTable>" + state + "</serviceStateTable></scpd>";
    }
    private static String buildConnectionManagerScpd() {
        String actions = scpdAction("GetProtocolInfo", new String[][]{{"Source", "out", "SourceProtocolInfo"}, {"Sink", "out", "SinkProtocolInfo"}})
                + scpdAction("GetCurrentConnectionIDs", new String[][]{{"ConnectionIDs", "out", "CurrentConnectionIDs"}});
        String state = stateVar("SourceProtocolInfo", "string") + stateVar("SinkProtocolInfo", "string") + stateVar("CurrentConnectionIDs", "string");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>" + actions + "</actionList><serviceStateTable>" + state + "</serviceStateTable></scpd>";
    }

    private static void replySoap(OutputStream output, String service, String action, String body) throws IOException {
        if (action == null || action.isEmpty()) action = "Action";
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + service + "\">" + (body == null ? "" : body) + "</u:" + action + "Response></s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("EXT", "");
        replyHttp(output, 200, "text/xml", envelope, headers);
    }
    private static void replySoapFault(OutputStream output, String code, String description) throws IOException {
        String fault = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + SearchInputServer.escapeHtml(description) + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
        replyHttp(output, 500, "text/xml", fault, null);
    }
    private static byte[] readExact(InputStream input, int length) throws IOException {
        byte[] result = new byte[length]; int read = 0;
        while (read < length) { int n = input.read(result, read, length - read); if (n < 0) throw new EOFException(); read += n; }
        return result;
    }
    private static void replyHttp(OutputStream output, int status, String type, String body,
                                  Map<String, String> extraHeaders) throws IOException {
        byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : status == 403 ? "Forbidden"
                : status == 404 ? "Not Found" : status == 405 ? "Method Not Allowed"
                : status == 413 ? "Payload Too Large" : status == 415 ? "Unsupported Media Type" : "Internal Server Error";
        StringBuilder response = new StringBuilder(256);
        response.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        response.append("Content-Type: ").append(type).append("; charset=utf-8\r\n");
        response.append("Content-Length: ").append(bytes.length).append("\r\n");
        response.append("Cache-Control: no-store\r\n");
        response.append("X-Content-Type-Options: nosniff\r\n");
        response.append("Server: Android/12 UPnP/1.0 MarcoMovie/1.0\r\n");
        if (extraHeaders != null) for (Map.Entry<String, String> entry : extraHeaders.entrySet()) response.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        response.append("Connection: close\r\n\r\n");
        output.write(response.toString().getBytes("US-ASCII")); output.write(bytes); output.flush();
    }

    // ==================== Android service injection ====================
    static CastService startForActivity(MainActivity activity, Runnable statusObserver) throws Exception {
        // An SSDP group set to a loopback address keeps the whole renderer on that address.
        String lan = InetAddress.getByName(SSDP_ADDR).isLoopbackAddress() ? SSDP_ADDR : PhoneConfigDialog.lanAddress();
        String uuid = activity.prefs.getString("cast_device_uuid", "");
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            activity.prefs.edit().putString("cast_device_uuid", uuid).apply();
        }
        String name = activity.prefs.getString("cast_device_name", "Marco Movie 电视端");
        if (name == null || name.trim().isEmpty()) name = "Marco Movie 电视端";
        // Hold a MulticastLock so SSDP multicast is received; it is released in onClosed().
        WifiManager.MulticastLock multicastLock = null;
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) { multicastLock = wifi.createMulticastLock("marcomovie-dlna-cast"); multicastLock.setReferenceCounted(false); multicastLock.acquire(); }
        } catch (Throwable ignored) {}
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final WifiManager.MulticastLock heldMulticastLock = multicastLock;
        Bridge bridge = new Bridge() {
            @Override public void openMedia(String url, String title, Map<String, String> headers, int startMs) {
                activity.ui.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || activity.privateMode) return;
                    Cms.Site site = new Cms.Site(); site.key = "cast"; site.originalKey = "cast"; site.name = "无线投屏";
                    site.type = 1; site.searchable = false;
                    Cms.Video video = new Cms.Video(); video.id = "cast:" + url; video.title = title == null || title.isEmpty() ? "无线投屏" : title;
                    Cms.Episode episode = new Cms.Episode(); episode.name = video.title; episode.url = url; if (headers != null) episode.headers.putAll(headers);
                    activity.clearPlaybackLoading(); activity.stopWeb(); activity.stopMagnet(); activity.activeLine = null; activity.activeEpisode = null; activity.playingBookmark = null;
                    activity.resumeAt = Math.max(0, startMs);
                    if (activity.current != null && activity.current.player) { if (activity.miniMode) activity.expandPlayback(); PlaybackController.playerPage(activity, site, video, episode); }
                    else { MainActivity.Screen screen = new MainActivity.Screen(() -> PlaybackController.playerPage(activity, site, video, episode)); screen.player = true; activity.open(screen, true); }
                    activity.toast("正在接收投屏：" + video.title);
                });
            }
            @Override public void resume() { activity.ui.post(() -> { if (activity.player != null && activity.prepared && !activity.playing) { try { activity.player.start(); activity.playing = true; if (activity.playerChrome != null) activity.playerChrome.update(); } catch (Exception ignored) {} } }); }
            @Override public void pause() { activity.ui.post(() -> { if (activity.player != null && activity.prepared && activity.playing) { try { activity.player.pause(); activity.playing = false; if (activity.playerChrome != null) activity.playerChrome.update(); } catch (Exception ignored) {} } }); }
            @Override public void stop() { activity.ui.post(() -> { if (activity.isCast() && activity.current != null && activity.current.player) activity.leavePlayback(); }); }
            @Override public void seekTo(int positionMs) { activity.ui.post(() -> { if (activity.player != null && activity.prepared) { try { activity.player.seekTo(Math.max(0, positionMs)); if (activity.playerChrome != null) activity.playerChrome.update(); } catch (Exception ignored) {} } }); }
            @Override public int positionMs() { try { return activity.isCast() && activity.player != null && activity.prepared ? Math.max(0, activity.player.getCurrentPosition()) : 0; } catch (Exception ignored) { return 0; } }
            @Override public int durationMs() { try { return activity.isCast() && activity.player != null && activity.prepared ? Math.max(0, activity.player.getDuration()) : 0; } catch (Exception ignored) { return 0; } }
            @Override public String transportState() { if (!activity.isCast() || activity.current == null || !activity.current.player) return "STOPPED"; if (!activity.prepared) return "TRANSITIONING"; return activity.playing ? "PLAYING" : "PAUSED_PLAYBACK"; }
            @Override public int getVolumePercent() { if (audio == null) return 80; try { int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); return Math.max(0, Math.min(100, Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max))); } catch (Exception ignored) { return 80; } }
            @Override public void setVolumePercent(int percent) { if (audio == null) return; activity.ui.post(() -> { try { int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(Math.max(0, Math.min(100, percent)) * max / 100f), AudioManager.FLAG_SHOW_UI); } catch (Exception ignored) {} }); }
            @Override public boolean isMuted() { if (audio == null) return false; try { return audio.isStreamMute(AudioManager.STREAM_MUSIC); } catch (Exception ignored) { return getVolumePercent() == 0; } }
            @Override public void setMuted(boolean muted) { if (audio == null) return; activity.ui.post(() -> { int direction = muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE; try { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI); } catch (Exception ignored) {} }); }
            @Override public void onStatusChanged(String status) { if (statusObserver != null) activity.ui.post(statusObserver); }
            @Override public void onClosed() { if (heldMulticastLock != null) { try { if (heldMulticastLock.isHeld()) heldMulticastLock.release(); } catch (Throwable ignored) {} } }
        };
        return new CastService(uuid, name, lan, bridge, true, new InetSocketAddress("0.0.0.0", 0));
    }
}
