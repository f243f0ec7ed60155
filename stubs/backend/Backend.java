package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A stand-in for the SDK's backend (discovery, XMPP logs and push), which cannot be had. It runs
 * on 127.0.0.1 only and speaks what the client in com.evriza.ermin speaks:
 * <ul>
 * <li>discovery: any HTTP GET, answered with {"host", "port", "jid"} of its XMPP socket, or with
 * the status set by {@link #setDiscoveryStatus(int)} (e.g. 410);</li>
 * <li>the XMPP stream; iq get epoch (current time), ping, login; iq set bind (answered with an
 * app id made from the package and key it receives); log (acknowledged by its id, refused for an
 * app id not bound on the stream); iq get messages (the batch of messages queued for the app);
 * messages (only recorded);</li>
 * <li>a tickle to every stream where the package is bound, whenever a message waits.</li>
 * </ul>
 * API (stable): {@code new Backend(port, apiId)} (port 0 = any free port, kept on restart; apiId
 * is the key messages are signed with, as SignatureVerifier checks), {@link #start()},
 * {@link #stop()}, {@link #port()}, {@link #url()} (the value of the service meta-data
 * "ermin:backend" in AndroidManifest.xml, which a test that starts it on a free port writes into
 * the service's meta-data Bundle), {@link #setDiscoveryStatus(int)},
 * {@link #queueMessage(String, String, String)}, {@link #received()} (what it received, in order:
 * discovery request lines, stream headers and stanzas as XML text), {@link #clear()} and
 * {@link #await(String, long, Runnable)} (waits for a received item containing a text, running
 * the given pump, e.g. ShadowLooper::idleMainLooper, between looks).
 */
public final class Backend {
    private static final String ERMIN = "urn:evriza:ermin:0";
    private static final String PUSH = "urn:evriza:ermin:push:0";
    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final String apiId;
    private int port;
    private ServerSocket http;
    private ServerSocket xmpp;
    private final List<Session> sessions = new ArrayList<Session>();
    private final List<Thread> acceptors = new ArrayList<Thread>();
    private final List<String> received = new ArrayList<String>();
    private final Map<String, List<String[]>> queued = new HashMap<String, List<String[]>>();
    private volatile int discoveryStatus;
    private int counter;

    public Backend(int port, String apiId) {
        this.port = port;
        this.apiId = apiId;
    }

    /** Listens for discovery on {@link #port()} and for XMPP on a free port. */
    public synchronized Backend start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(loopback, port));
        port = http.getLocalPort();
        xmpp = new ServerSocket(0, 50, loopback);
        accept(http, false);
        accept(xmpp, true);
        return this;
    }

    /** Closes its sockets and every stream; queued messages are kept. */
    public synchronized void stop() {
        close(http);
        close(xmpp);
        for (Session s : new ArrayList<Session>(sessions))
            close(s.socket);
        sessions.clear();
        // The port is free once the accepting threads are out
        for (Thread t : acceptors)
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        acceptors.clear();
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/disco";
    }

    /** 0 answers discovery normally; another value is sent as the HTTP status. */
    public void setDiscoveryStatus(int status) {
        discoveryStatus = status;
    }

    /** Queues a message for a package, signed, and tickles the streams where it is bound. */
    public void queueMessage(String packageName, String payload, String replyTo) {
        List<Session> targets = new ArrayList<Session>();
        synchronized (this) {
            List<String[]> list = queued.get(packageName);
            if (list == null)
                queued.put(packageName, list = new LinkedList<String[]>());
            list.add(new String[] { "m" + (++counter), payload, md5(payload + apiId), replyTo });
            for (Session s : sessions)
                if (s.apps.containsValue(packageName))
                    targets.add(s);
        }
        for (Session s : targets)
            s.tickle();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    /** Returns the first received item containing the text, waiting up to timeoutMs for it. */
    public String await(String text, long timeoutMs, Runnable pump) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String item : received())
                if (item.contains(text))
                    return item;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Backend did not receive " + text + " in " + received());
            if (pump != null)
                pump.run();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void record(String item) {
        synchronized (received) {
            received.add(item);
        }
    }

    private void accept(final ServerSocket server, final boolean isXmpp) {
        Thread t = new Thread("backend-" + server.getLocalPort()) {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        if (isXmpp)
                            new Session(socket).start();
                        else
                            discovery(socket);
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        t.setDaemon(true);
        t.start();
        acceptors.add(t);
    }

    private void discovery(Socket socket) throws IOException {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line = in.readLine();
            record(line);
            while (line != null && line.length() > 0)
                line = in.readLine();
            int status = discoveryStatus;
            String host = socket.getLocalAddress().getHostAddress();
            String body = status != 0 ? ""
                : "{\"host\":\"" + host + "\",\"port\":" + xmpp.getLocalPort()
                    + ",\"jid\":\"ermin@" + host + "\"}";
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write("HTTP/1.0 " + (status != 0 ? status + " Error" : "200 OK")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + body.getBytes("UTF-8").length
                + "\r\nConnection: close\r\n\r\n" + body);
            out.flush();
        } finally {
            socket.close();
        }
    }

    /** One XMPP stream. */
    private final class Session extends Thread {
        final Socket socket;
        /** Bound app id to package name. */
        final Map<String, String> apps = new HashMap<String, String>();
        private Writer out;
        private String domain;

        Session(Socket socket) {
            super("backend-stream");
            setDaemon(true);
            this.socket = socket;
            synchronized (Backend.this) {
                sessions.add(this);
            }
        }

        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                p.nextTag();
                Node header = new Node("stream:stream", "");
                for (int i = 0; i < p.getAttributeCount(); i++)
                    header.attr(p.getAttributeName(i), p.getAttributeValue(i));
                record(header.toXml(null));
                domain = header.get("to");
                send("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='" + domain + "' id='s" + socket.getPort() + "' version='1.0'>");
                while (p.nextTag() == XmlPullParser.START_TAG) {
                    Node stanza = Node.read(p);
                    record(stanza.toXml(""));
                    if ("iq".equals(stanza.name))
                        answer(stanza);
                }
                send("</stream:stream>");
            } catch (Exception e) {
                // stream closed
            } finally {
                synchronized (Backend.this) {
                    sessions.remove(this);
                }
                close(socket);
            }
        }

        private void answer(Node iq) throws IOException {
            Node child = iq.children.isEmpty() ? new Node("", "") : iq.children.get(0);
            String head = "<iq id='" + esc(iq.get("id")) + "'"
                + (iq.get("to") == null ? "" : " from='" + esc(iq.get("to")) + "'");
            String name = child.name;
            if (ERMIN.equals(child.ns) && "epoch".equals(name))
                send(head + " type='result'><epoch xmlns='" + ERMIN + "'>" + System.currentTimeMillis()
                    + "</epoch></iq>");
            else if ("ping".equals(name) || (ERMIN.equals(child.ns) && "login".equals(name)))
                send(head + " type='result'/>");
            else if (ERMIN.equals(child.ns) && "bind".equals(name) && child.get("package") != null) {
                String pkg = child.get("package");
                String appId = md5(pkg + ":" + child.text).substring(0, 16);
                boolean waiting;
                synchronized (Backend.this) {
                    apps.put(appId, pkg);
                    waiting = queued.containsKey(pkg) && !queued.get(pkg).isEmpty();
                }
                send(head + " type='result'><bind xmlns='" + ERMIN + "' appid='" + appId + "'/></iq>");
                if (waiting)
                    tickle();
            } else if (ERMIN.equals(child.ns) && "log".equals(name)) {
                boolean bound;
                synchronized (Backend.this) {
                    bound = apps.containsKey(child.get("appid"));
                }
                send(head + (bound ? " type='result'/>"
                    : " type='error'><error type='cancel'><item-not-found xmlns='" + STANZAS + "'/></error></iq>"));
            } else if (PUSH.equals(child.ns) && "messages".equals(name)) {
                StringBuilder batch = new StringBuilder(head + " type='result'><messages xmlns='" + PUSH
                    + "' appid='" + esc(child.get("appid")) + "'>");
                synchronized (Backend.this) {
                    List<String[]> list = queued.remove(apps.get(child.get("appid")));
                    if (list != null)
                        for (String[] m : list)
                            batch.append("<message id='" + m[0] + "' replyto='" + esc(m[3]) + "'><payload><![CDATA["
                                + m[1] + "]]></payload><signature>" + m[2] + "</signature></message>");
                }
                send(batch.append("</messages></iq>").toString());
            } else if (!"result".equals(iq.get("type")) && !"error".equals(iq.get("type")))
                send(head + " type='error'><error type='cancel'><service-unavailable xmlns='" + STANZAS
                    + "'/></error></iq>");
        }

        void tickle() {
            try {
                send("<iq type='set' id='t" + socket.getPort() + "-" + System.nanoTime() + "' from='" + domain
                    + "'><tickle xmlns='" + PUSH + "'/></iq>");
            } catch (IOException e) {
                close(socket);
            }
        }

        private synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }
    }

    /** A parsed element, written back as XML text. */
    private static final class Node {
        final String name, ns;
        final List<String[]> attrs = new ArrayList<String[]>();
        final List<Node> children = new ArrayList<Node>();
        String text = "";

        Node(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        void attr(String key, String value) {
            attrs.add(new String[] { key, value });
        }

        String get(String key) {
            for (String[] a : attrs)
                if (a[0].equals(key))
                    return a[1];
            return null;
        }

        static Node read(XmlPullParser p) throws Exception {
            Node node = new Node(p.getName(), p.getNamespace());
            for (int i = 0; i < p.getAttributeCount(); i++)
                node.attr(p.getAttributeName(i), p.getAttributeValue(i));
            StringBuilder text = new StringBuilder();
            for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
                if (e == XmlPullParser.START_TAG)
                    node.children.add(read(p));
                else if (e == XmlPullParser.TEXT)
                    text.append(p.getText());
            }
            node.text = text.toString().trim();
            return node;
        }

        /**
         * The element as XML text, its namespace written where it differs from the parent's; a
         * null parent namespace gives the start tag only.
         */
        String toXml(String parentNs) {
            StringBuilder b = new StringBuilder("<" + name);
            if (ns.length() > 0 && !ns.equals(parentNs))
                b.append(" xmlns='" + ns + "'");
            for (String[] a : attrs)
                b.append(" " + a[0] + "='" + esc(a[1]) + "'");
            if (parentNs == null)
                return b.append(">").toString();
            b.append(">").append(esc(text));
            for (Node child : children)
                b.append(child.toXml(ns));
            return b.append("</" + name + ">").toString();
        }
    }

    static String esc(String s) {
        return s == null ? ""
            : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
