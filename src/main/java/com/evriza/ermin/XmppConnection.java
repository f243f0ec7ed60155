/*
 * open must run first: it discovers host, port and jid, replaces any earlier stream, waits for the
 * server's stream start, starts the reader thread and blocks until the login answer arrives in a
 * pool. connect then needs that stream still open, and hooks one ConnectionManager to it for
 * acknowledgements and loss reports. send hands serialized stanzas to one writer thread, while the
 * reader thread parses stanzas with readStanza and passes them to pools at once and to listeners
 * on the main thread. A failed read or write closes the stream through lost, which reports only if
 * that stream is still the attached one.
 */
package com.evriza.ermin;

import com.evriza.ermin.android.service.ErminLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The XMPP connection behind ConnectionManager: finds the server by discovery, keeps one stream open,
 * writes packets in order on a writer thread and hands the packets it reads to its pools and to
 * the listeners whose filter accepts them. With an https
 * discovery URL, discovery and stream use TLS checked by the platform's trust store.
 */
final class XmppConnection implements PacketFactory {
    private static final String ERMIN = "urn:evriza:ermin:0";
    private static final String PUSH = "urn:evriza:ermin:push:0";

    private final String deviceId;
    private final ErminLog logger;
    /** Listener and filter pairs. */
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();
    /**
     * Pools are offered packets on the reader thread while other threads add and release them,
     * hence a copy-on-write list.
     */
    private final List<PacketPool> pools = new CopyOnWriteArrayList<PacketPool>();
    /** Ids of the logs written on the stream and not answered yet. */
    private final Set<String> logIds = Collections.synchronizedSet(new HashSet<String>());
    /** Item parsers by namespace. */
    private final Map<String, PacketItemParser> itemParsers = new HashMap<String, PacketItemParser>();
    /**
     * A single thread, so stanzas are written in the order send was called; as a daemon thread it
     * does not keep the process alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "ermin-writer");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Null after close; send drops packets while it is null.
     */
    private volatile Stream stream;
    /** The stream the reporter is attached to; its loss is reported. */
    private volatile Stream attached;
    private volatile ConnectionManager reporter;
    /**
     * Set by discover from the URL scheme and read when the socket is created, so discovery has to
     * come first in open.
     */
    private boolean secure;

    XmppConnection(String deviceId, ErminLog logger) {
        this.deviceId = deviceId;
        this.logger = logger;
        itemParsers.put(ERMIN, new PacketItemParser() {
            public PacketItem parse(XmlPullParser parser) throws IOException, XmlPullParserException {
                // Attributes go through setAttribute, so they are trimmed and a whitespace-only
                // value throws; the text is only the element's direct text, with nested children
                // skipped.
                XmlElement item = new XmlElement(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    item.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                item.setText(skip(parser));
                return item;
            }
        });
        itemParsers.put(PUSH, new PacketItemParser() {
            public PacketItem parse(XmlPullParser parser) throws IOException, XmlPullParserException {
                // Only a "tickle" element becomes an item; the parser consumes any other push
                // element and returns null.
                boolean tickle = "tickle".equals(parser.getName());
                skip(parser);
                return tickle ? new Tickle() : null;
            }
        });
    }

    /**
     * Listeners are matched by identity; adding one that is already present is ignored, even with
     * a different filter.
     */
    final void addListener(PacketListener listener, PacketFilter filter) {
        for (Object[] entry : listeners)
            if (entry[0] == listener)
                return;
        listeners.add(new Object[] { listener, filter });
    }

    /**
     * Every entry for that listener is removed; removing while looping is allowed because the
     * copy-on-write list iterates a snapshot.
     */
    final void removeListener(PacketListener listener, PacketFilter filter) {
        for (Object[] entry : listeners)
            if (entry[0] == listener)
                listeners.remove(entry);
    }

    /** A pool that gets every packet read from now on that the filter accepts. */
    final PacketPool createPool(PacketFilter filter) {
        PacketPool pool = new PacketPool(this, filter);
        pools.add(pool);
        return pool;
    }

    public final void release(PacketPool pool) {
        pools.remove(pool);
    }

    /**
     * Discovery, stream and login; blocking, run in the background. Returns the server's JID.
     *
     * @throws ConnectionManager.ApiException when discovery fails
     * @throws XmppException when the stream or the login fails
     */
    final String open(String discoveryUrl) throws ConnectionManager.ApiException, XmppException {
        // optString and optInt give empty values rather than throwing when the JSON lacks host,
        // jid or port.
        JSONObject server = discover(discoveryUrl);
        String host = server.optString("host");
        String jid = server.optString("jid");
        close();
        // Ids written on the previous stream will not be answered on the new one.
        logIds.clear();
        Stream s;
        try {
            Socket socket = secure ? sslContext().getSocketFactory().createSocket() : new Socket();
            // The long timeout bounds both the connect and, until the server's stream start is
            // read, each read.
            socket.connect(new InetSocketAddress(host, server.optInt("port")), Timeouts.getLongTimeout());
            socket.setSoTimeout(Timeouts.getLongTimeout());
            s = new Stream(socket);
            s.write("<?xml version='1.0'?><stream:stream to='" + HexUtil.escapeAttribute(host) + "' from='"
                + HexUtil.escapeAttribute(deviceId) + "' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            if (s.parser.nextTag() != XmlPullParser.START_TAG || !"stream".equals(s.parser.getName()))
                throw new XmppException("No stream from " + host);
            // Zero means no read timeout: the reader thread then waits as long as the server stays
            // silent.
            socket.setSoTimeout(0);
        } catch (IOException e) {
            throw new XmppException(e);
        } catch (XmlPullParserException e) {
            throw new XmppException(e);
        }
        // Set before the reader starts and before the login is sent, since send drops packets
        // while stream is null.
        stream = s;
        s.start();

        // Login, answered before anything else is sent
        Iq login = new Iq();
        login.setType(IqPacket.Type.SET);
        login.setTo(jid);
        XmlElement item = new XmlElement("login");
        // The login element carries the ermin namespace and the device id; a whitespace-only
        // device id would throw here.
        item.setNamespaceEnabled(true);
        item.setAttribute("deviceid", deviceId);
        login.addItem(item);
        final String id = login.getId();
        // The pool exists before the login is sent, so an answer read at once is still caught; it
        // matches by the login's id.
        PacketPool pool = createPool(new PacketFilter() {
            public boolean accept(Packet packet) {
                return id.equals(packet.getId());
            }
        });
        Packet answer = null;
        try {
            send(login);
            long end = System.currentTimeMillis() + Timeouts.getShortTimeout();
            // Polls of 100 ms until an answer, a reader failure or the short timeout; e.g. a 5000
            // ms timeout allows about 50 polls.
            while (answer == null && s.failure == null && System.currentTimeMillis() < end)
                answer = pool.poll(100);
        } finally {
            // Closed even when send throws, so the pool stops collecting packets.
            pool.close();
        }
        // The stream is closed in every failing case, so a later connect refuses it. An error
        // answer becomes an XmppException carrying its ErrorInfo, a reader XmppException such as a
        // stream error is rethrown as is, any other reader failure is wrapped, and silence gives
        // "No answer to login".
        if (answer == null || answer.getError() != null) {
            s.close();
            if (answer != null)
                throw new XmppException(answer.getError());
            if (s.failure instanceof XmppException)
                throw (XmppException) s.failure;
            throw s.failure != null ? new XmppException(s.failure) : new XmppException("No answer to login");
        }
        return jid;
    }

    /**
     * Attaches the reporter to the open stream: the acknowledgements of the logs written go to
     * its stanza listener, its channels are bound, and the loss of the stream is reported to it.
     */
    final void connect(final ConnectionManager reporter) {
        Stream s = stream;
        if (s == null || s.closed)
            throw new IllegalStateException("Not connected");
        this.reporter = reporter;
        // Only the attached stream's loss is reported; a later failure of an older stream finds
        // attached changed and is ignored.
        attached = s;
        // First in line, so that an acknowledgement is counted before the dispatcher sees it
        listeners.add(0, new Object[] { reporter.logAckListener, new PacketFilter() {
            public boolean accept(Packet packet) {
                // Removing the id returns true only the first time, so a repeated answer with the
                // same id is not counted as a second acknowledgement.
                return packet instanceof Iq && ((Iq) packet).getType() == IqPacket.Type.RESULT
                    && logIds.remove(packet.getId());
            }
        } });
        for (Object channel : reporter.channelList)
            reporter.bindChannel((ErminChannel) channel);
    }

    /** Writes the packet on the open stream, in the background; without a stream it is dropped. */
    final void send(Packet packet) {
        // The stanza text is built on the caller's thread; a packet that is neither an IqPacket
        // nor an OutgoingMessage fails the cast.
        final String xml = packet instanceof IqPacket ? ((IqPacket) packet).getStanza()
            : ((OutgoingMessage) packet).getStanza();
        // The log id is recorded before the write, so its acknowledgement cannot be read before
        // the id is known; it is recorded even when the packet is then dropped.
        if (packet instanceof LogPacket)
            logIds.add(packet.getId());
        // The task writes to the stream current at this call, even if open replaces it before the
        // task runs.
        final Stream s = stream;
        if (s == null)
            return;
        writer.execute(new Runnable() {
            public void run() {
                try {
                    s.write(xml);
                } catch (IOException e) {
                    s.failure = e;
                    lost(s);
                }
            }
        });
    }

    /** Ends the stream, if any; blocking, run in the background. */
    final void close() {
        // Cleared first, so packets sent from now on are dropped.
        Stream s = stream;
        stream = null;
        if (s != null && !s.closed) {
            try {
                // Written on the calling thread, not the writer thread; a failure is ignored
                // because the socket is closed next anyway.
                s.write("</stream:stream>");
            } catch (IOException e) {
                // closed anyway
            }
            s.close();
        }
    }

    private void lost(final Stream s) {
        // Both the reader and a writer task can fail on the same stream; once it is closed, here
        // or by close, nothing more is reported.
        if (s.closed)
            return;
        s.close();
        logger.warn("Stream lost: " + s.failure);
        ConnectionManager.mainHandler.post(new Runnable() {
            public void run() {
                // Runs on the main thread and clears attached, so a stream's loss changes the
                // reporter's state once.
                if (attached == s) {
                    attached = null;
                    reporter.state = reporter.state.onConnectionLost();
                }
            }
        });
    }

    private JSONObject discover(String url) throws ConnectionManager.ApiException {
        try {
            // A missing URL is turned into an ApiException through the IOException handler below.
            if (url == null)
                throw new IOException("No ermin:backend meta-data");
            secure = url.startsWith("https:");
            // The device id is URL-encoded into the query, e.g. "a b" becomes "a+b".
            HttpURLConnection http = (HttpURLConnection) new URL(url + "?deviceid="
                + URLEncoder.encode(deviceId, "UTF-8")).openConnection();
            if (http instanceof HttpsURLConnection)
                ((HttpsURLConnection) http).setSSLSocketFactory(sslContext().getSocketFactory());
            http.setConnectTimeout(Timeouts.getShortTimeout());
            http.setReadTimeout(Timeouts.getLongTimeout());
            try {
                int status = http.getResponseCode();
                // Any status other than 200 becomes an ApiException wrapping the status and
                // message.
                if (status != HttpURLConnection.HTTP_OK)
                    throw new ConnectionManager.ApiException(new HttpResponseException(status, http.getResponseMessage()));
                InputStream in = http.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads until read returns -1, which means end of stream.
                for (int n; (n = in.read(buffer)) > 0;)
                    body.write(buffer, 0, n);
                // A body that is not one JSON object throws JSONException, which becomes an
                // ApiException.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            throw new ConnectionManager.ApiException(e);
        } catch (JSONException e) {
            throw new ConnectionManager.ApiException(e);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No client keys and the default random source; certificates are checked by
            // SystemTrustManager.
            context.init(null, new TrustManager[] { new SystemTrustManager() }, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Wrapped as IOException, so the callers handle a TLS setup failure like any I/O
            // failure.
            throw new IOException(e);
        }
    }

    /** Reads one stanza: iq packets are returned, other stanzas skipped (null). */
    final Packet readStanza(XmlPullParser parser) throws IOException, XmlPullParserException, XmppException {
        String name = parser.getName();
        // A stream error ends reading: the exception reaches Stream.run, which records it as the
        // stream's failure.
        if ("error".equals(name) && "http://etherx.jabber.org/streams".equals(parser.getNamespace()))
            throw new XmppException(new StreamError(readError(parser).getCode()));
        // Non-iq stanzas such as message or presence are consumed and dropped.
        if (!"iq".equals(name)) {
            skip(parser);
            return null;
        }
        String id = parser.getAttributeValue(null, "id");
        String to = parser.getAttributeValue(null, "to");
        String from = parser.getAttributeValue(null, "from");
        String type = parser.getAttributeValue(null, "type");
        IqPacket iq = null;
        ErrorInfo error = null;
        List<PacketItem> items = new CopyOnWriteArrayList<PacketItem>();
        // nextTag returns the iq's end tag after the last child, which ends the loop.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String child = parser.getName();
            String ns = parser.getNamespace();
            // An "error" child is read in any namespace.
            if ("error".equals(child))
                error = readError(parser);
            else if (ERMIN.equals(ns) && "bind".equals(child)) {
                iq = new IqResponse(parser.getAttributeValue(null, "appid"));
                skip(parser);
            } else if (PUSH.equals(ns) && "messages".equals(child))
                iq = readMessages(parser);
            else if (ERMIN.equals(ns) && "epoch".equals(child)) {
                iq = new EpochIq();
                skip(parser);
            } else if ("urn:xmpp:ping".equals(ns) && "ping".equals(child)) {
                iq = new PingIq();
                skip(parser);
            } else {
                PacketItemParser itemParser = itemParsers.get(ns);
                PacketItem item = itemParser == null ? null : itemParser.parse(parser);
                if (item == null)
                    skip(parser);
                else
                    items.add(item);
            }
        }
        // A known child replaces any iq chosen for an earlier one; without a known child the
        // result is a plain Iq holding the parsed items.
        if (iq == null)
            iq = new Iq();
        for (PacketItem item : items)
            iq.addItem(item);
        iq.setId(id);
        iq.setTo(to);
        iq.setFrom(from);
        // A missing type means GET; otherwise it is upper-cased to the enum name, e.g. "result"
        // gives RESULT, and an unknown type throws, which ends the stream.
        iq.setType(type == null ? IqPacket.Type.GET : IqPacket.Type.valueOf(type.toUpperCase()));
        iq.setError(error);
        return iq;
    }

    /** An error element: its first standard condition is the code, its ermin items are kept. */
    private ErrorInfo readError(XmlPullParser parser) throws IOException, XmlPullParserException {
        // E.g. an error holding <item-not-found/> and <text/> gets the code "item-not-found";
        // ermin children become items and never become the code.
        String code = null;
        List<PacketItem> items = new CopyOnWriteArrayList<PacketItem>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ERMIN.equals(parser.getNamespace()))
                items.add(itemParsers.get(ERMIN).parse(parser));
            else {
                if (code == null && !"text".equals(parser.getName()))
                    code = parser.getName();
                skip(parser);
            }
        }
        ErrorInfo error = new ErrorInfo(code);
        for (PacketItem item : items)
            error.addItem(item);
        return error;
    }

    private static MessageBatch readMessages(XmlPullParser parser) throws IOException, XmlPullParserException {
        String appId = parser.getAttributeValue(null, "appid");
        List<PushMessage> messages = new CopyOnWriteArrayList<PushMessage>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Each child of messages is read as one message, whatever its name; a missing payload
            // or signature stays null.
            String id = parser.getAttributeValue(null, "id");
            String replyTo = parser.getAttributeValue(null, "replyto");
            String payload = null;
            String signature = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("payload".equals(parser.getName()))
                    payload = parser.nextText();
                else if ("signature".equals(parser.getName()))
                    signature = parser.nextText();
                else
                    skip(parser);
            }
            messages.add(new PushMessage(id, payload, signature, replyTo));
        }
        return new MessageBatch(appId, messages);
    }

    /** Skips the element the parser is on, up to its end tag, and returns its own text. */
    private static String skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Depth counts open tags from the current one; only text at depth 1 is kept, e.g.
        // "<a>x<b>y</b>z</a>" returns "xz".
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0;) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
            else if (event == XmlPullParser.TEXT && depth == 1)
                text.append(parser.getText());
        }
        return text.toString();
    }

    private static XmlPullParser newParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness is needed because stanzas are told apart by getNamespace.
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    /** One stream: its socket, its writer and the thread that reads it. */
    private final class Stream extends Thread {
        final Socket socket;
        final TeeWriter out;
        final XmlPullParser parser;
        /**
         * Set by the reader or a writer task before lost is called; open reads it to end its wait
         * for the login answer.
         */
        volatile Exception failure;
        volatile boolean closed;

        Stream(Socket socket) throws IOException, XmlPullParserException {
            super("ermin-reader");
            setDaemon(true);
            this.socket = socket;
            // Every text written or read on the socket is also logged at verbose level.
            out = new TeeWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            out.addListener(new WriterListener() {
                public void onText(String text) {
                    logger.verbose("Sent " + text);
                }
            });
            TeeReader in = new TeeReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            in.addListener(new TextListener() {
                public void onText(String text) {
                    logger.verbose("Received " + text);
                }
            });
            parser = newParser();
            parser.setInput(in);
        }

        public void run() {
            try {
                while (true) {
                    int event = parser.next();
                    // At this depth an end tag can only be the server's closing stream tag, so
                    // both events mean the stream has ended.
                    if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG)
                        throw new EOFException("Stream ended");
                    if (event == XmlPullParser.START_TAG) {
                        // readStanza consumes the whole stanza, up to its end tag, before the next
                        // event is read.
                        Packet packet = readStanza(parser);
                        if (packet != null)
                            deliver(packet);
                    }
                }
            } catch (Exception e) {
                failure = e;
                // A deliberate close also makes the read fail, but close sets closed first, so
                // lost then reports nothing.
                lost(this);
            }
        }

        /**
         * Pools get the packet at once; listeners on the main thread, in the order packets are
         * read and after whatever the main thread is doing, such as adding them.
         */
        private void deliver(final Packet packet) {
            // Pools are offered the packet on the reader thread, so open's wait sees the login
            // answer without the main thread.
            for (PacketPool pool : pools)
                pool.offer(packet);
            ConnectionManager.mainHandler.post(new Runnable() {
                public void run() {
                    for (Object[] entry : listeners) {
                        PacketFilter filter = (PacketFilter) entry[1];
                        // A null filter accepts every packet.
                        if (filter == null || filter.accept(packet))
                            ((PacketListener) entry[0]).onPacket(packet);
                    }
                }
            });
        }

        /**
         * Synchronized so that close's end tag and a writer task's stanza are not interleaved.
         */
        synchronized void write(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }

        void close() {
            // Set before the socket is closed, so the read failure this causes is ignored by lost.
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
