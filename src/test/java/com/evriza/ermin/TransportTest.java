/*
 * Drives ConnectionManager and ErminChannel directly, with no socket. Stanzas are parsed from
 * strings by the manager's own XMPP reader, handed to its packet dispatcher, and the main looper
 * is then idled so posted work runs. setUp builds a fresh manager per test, with serverJid set to
 * the JID that FROM carries. Channels are opened with listeners that append to calls, and are
 * bound by answering the epoch request and then the bind request with the channel's id. The tests
 * check the in-flight log map, channel states, the order of listener calls, stanza text,
 * connect-failure backoff and network loss.
 */
package com.evriza.ermin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.evriza.ermin.android.service.AppContext;
import com.evriza.ermin.android.service.ErminLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** The packet layer and the state machines, fed with packets as the connection reads them. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Has spaces on both sides, so it can be spliced between "<iq" and the next attribute.
     */
    private static final String FROM = " from='ermin@host' ";
    private ConnectionManager reporter;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        reporter = new ConnectionManager("device", new Bundle(), new MessageBroadcaster());
        reporter.serverJid = "ermin@host";
        // Stays on for the test; failure() reads the last line logged under the ermin-test tag.
        ErminLog.debugEnabled = true;
    }

    private Packet parse(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        // Moves the parser onto the root element before readStanza reads it.
        parser.nextTag();
        return reporter.xmpp.readStanza(parser);
    }

    /** Hands a stanza to the dispatcher as the connection's reader does. */
    private void receive(String xml) throws Exception {
        reporter.packetDispatcher.onPacket(parse(xml));
        // Idling runs whatever the dispatcher posted, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A channel whose listener calls are recorded. */
    private ErminChannel open(final String name) {
        return reporter.openChannel(name, "key", new ChannelListener() {
            public void onChannelUnboundAndFlushed() {
                calls.add(name + " unbound");
            }

            public void onChannelInvalid() {
                calls.add(name + " invalid");
            }
        });
    }

    /** A channel bound to appId. */
    private ErminChannel bound(String name, String appId) throws Exception {
        ErminChannel channel = open(name);
        reporter.bindChannel(channel);
        String id = null;
        // Finds the bind id by identity (==) over the channels map, since bindChannel stored the
        // channel under that key.
        for (Object e : reporter.channels.entrySet())
            if (((Map.Entry) e).getValue() == channel)
                id = (String) ((Map.Entry) e).getKey();
        // The epoch result comes first, then the bind answer with the id found above and the given
        // appid.
        receive("<iq" + FROM + "id='epoch' type='result'><epoch xmlns='urn:evriza:ermin:0'>1</epoch></iq>");
        receive("<iq" + FROM + "id='" + id + "' type='result'><bind xmlns='urn:evriza:ermin:0' appid='" + appId + "'/></iq>");
        // Bound means the private state field holds the channel's enabledState object.
        assertSame(channel.enabledState, ReflectionHelpers.getField(channel, "state"));
        return channel;
    }

    /**
     * Logs sent but not yet acknowledged, keyed by their sequence number: log A:0 is key 0.
     */
    private static Map inFlight(ErminChannel channel) {
        return ReflectionHelpers.getField(channel, "inFlight");
    }

    @Test
    public void logsAreWrittenAndKeptUntilAcknowledged() throws Exception {
        ErminChannel channel = bound("a", "A");
        XmlElement event = new XmlElement("event");
        event.setAttribute("name", "x<y");
        // The event goes out at once as log A:0, so one entry is in flight.
        channel.sendEvent(event);
        assertEquals(1, inFlight(channel).size());
        // A log built by hand checks the wire text: the attribute value x<y becomes x&lt;y, and
        // the entries sit inside log with appid A.
        LogPacket log = new LogPacket("A");
        log.setId("A:0");
        log.setType(IqPacket.Type.SET);
        log.getEntries().add(event);
        assertEquals("<iq id='A:0' type='set'>\n<log xmlns='urn:evriza:ermin:0' appid='A'>\n"
            + "<event name=\"x&lt;y\"/>\n</log></iq>", log.getStanza());
        // Disabling moves the channel to disconnectedState and empties inFlight.
        channel.onDisabled();
        assertSame(channel.disconnectedState, ReflectionHelpers.getField(channel, "state"));
        assertTrue(inFlight(channel).isEmpty());
        channel.onConnected();
        // With a single channel, the first key of channels is its bind id.
        receive("<iq" + FROM + "id='" + reporter.channels.keySet().iterator().next()
            + "' type='result'><bind xmlns='urn:evriza:ermin:0' appid='A'/></iq>");
        // After rebinding, the event was sent again under the next number, so only key 1 is in
        // flight.
        assertEquals(Arrays.asList(1), new ArrayList(inFlight(channel).keySet()));
        receive("<iq" + FROM + "id='A:1' type='result'/>");
        assertTrue(inFlight(channel).isEmpty());
        // Nothing is in flight, so unbind reports onChannelUnboundAndFlushed with no idle needed.
        channel.unbind();
        assertEquals(Arrays.asList("a unbound"), calls);
    }

    @Test
    public void errorWithDisabledItemUnbindsThatChannelAndWithoutOneAll() throws Exception {
        bound("a", "A");
        bound("b", "B");
        bound("c", "C");
        // The disabled element names B, so only channel b is invalidated, although the stanza's id
        // is A:0.
        receive("<iq" + FROM + "id='A:0' type='error'><error type='cancel'><not-allowed"
            + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><disabled xmlns='urn:evriza:ermin:0'>B</disabled></error></iq>");
        assertEquals(Arrays.asList("b invalid"), calls);
        // An error with no disabled element invalidates all channels left, a then c, and empties
        // both channelsById and channelList.
        receive("<iq" + FROM + "id='C:0' type='error'><error type='cancel'><item-not-found"
            + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        assertEquals(Arrays.asList("b invalid", "a invalid", "c invalid"), calls);
        assertTrue(reporter.channelsById.isEmpty() && reporter.channelList.isEmpty());
    }

    @Test
    public void badAcknowledgementIdsAreIgnored() throws Exception {
        ErminChannel channel = bound("a", "A");
        channel.sendEvent(new XmlElement("event"));
        // Rejects, in turn, no colon, a sequence that is not a number, an unknown app and an empty
        // sequence; none of them removes the in-flight log.
        for (String id : new String[] { "A", "A:x", "Z:0", "A:" })
            receive("<iq" + FROM + "id='" + id + "' type='result'/>");
        // An error with id A and no error element leaves the log and the listeners alone as well.
        receive("<iq" + FROM + "id='A' type='error'/>");
        assertEquals(1, inFlight(channel).size());
        assertTrue(calls.isEmpty());
        // The log's channel is unbound before its acknowledgement comes
        receive("<iq" + FROM + "id='X:0' type='error'><error><disabled xmlns='urn:evriza:ermin:0'>A</disabled></error></iq>");
        // The acknowledgement goes straight to logAckListener, not through the dispatcher. After
        // the invalidation it must neither throw nor add a listener call.
        reporter.logAckListener.onPacket(parse("<iq" + FROM + "id='A:0' type='result'/>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a invalid"), calls);
    }

    @Test
    public void messageBatchAndOutgoingMessageRoundTrip() throws Exception {
        PushMessage sent = new PushMessage("m1", "<a>&amp;</a>", "sig", "reach@host");
        MessageBatch batch = new MessageBatch("A", Arrays.asList(sent));
        batch.setId("org.pkg");
        batch.setType(IqPacket.Type.RESULT);
        // Serialises the batch and reads it back through the same reader, so the id, the payload
        // with its entity, the signature and the reply-to must all come back unchanged.
        MessageBatch read = (MessageBatch) parse(batch.getStanza());
        PushMessage got = (PushMessage) read.getMessages().get(0);
        assertEquals(Arrays.asList("org.pkg", "m1", "<a>&amp;</a>", "sig", "reach@host"),
            Arrays.asList(read.getId(), got.getId(), got.getPayload(), got.getSignature(), got.getReplyTo()));
        // A tickle element in the push namespace is read as a Tickle item.
        assertTrue(parse("<iq type='set' id='t'><tickle xmlns='urn:evriza:ermin:push:0'/></iq>")
            .findItem("tickle", "urn:evriza:ermin:push:0") instanceof Tickle);

        OutgoingMessage message = new OutgoingMessage("reach@host");
        message.setId("a1");
        // A null first argument gives xml:lang='en' on the body, and & is written as &amp;.
        message.setBody(null, "hi & bye");
        message.setType(OutgoingMessage.MessageType.parse("chat"));
        message.addExtension(new XmlExtension("<r xmlns='urn:x'><ok/></r>"));
        assertEquals("<message id='a1' to='reach@host' type='chat'><body xml:lang='en'>hi &amp; bye</body>"
            + "<r xmlns='urn:x'><ok/></r></message>", message.getStanza());
        try {
            // Unbalanced XML makes the constructor throw XmlPullParserException.
            new XmlExtension("<r><ok></r>");
            fail();
        } catch (XmlPullParserException e) {
            // refused, as AppSessionBinder expects
        }
    }

    private String failure(Exception e) {
        // Feeds e to the connecting state's onError, which must return disconnectedState. The
        // result is the fourth space-separated word of the last ermin-test log line, plus
        // retryDelay in whole minutes: the first call gives "xmpp/stream/conflict 1".
        ConnectionState next = ((ConnectionState) ReflectionHelpers.getField(reporter, "connectingState")).onError(e);
        assertSame(reporter.disconnectedState, next);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ermin-test");
        return logs.get(logs.size() - 1).msg.split(" ")[3] + " " + reporter.retryDelay / 60000;
    }

    @Test
    public void connectFailuresAreReportedWithBackoff() throws Exception {
        Exception streamError = null;
        try {
            // Reading a stream error throws XmppException instead of returning a packet, and that
            // exception is the first failure fed in.
            parse("<stream:error xmlns:stream='http://etherx.jabber.org/streams'><conflict"
                + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
        } catch (XmppException e) {
            streamError = e;
        }
        // The delay doubles with each failure, 1, 2, 4, then 8 minutes below.
        assertEquals("xmpp/stream/conflict 1", failure(streamError));
        assertEquals("xmpp/not-authorized 2", failure(new XmppException(new ErrorInfo("not-authorized"))));
        assertEquals("xmpp/IO 4", failure(new XmppException(new java.io.IOException())));
        // An HTTP failure reports its status after xmpp-disco/, while an IOException from the API
        // is reported as plain xmpp-disco.
        assertEquals("xmpp-disco/503 8", failure(new ConnectionManager.ApiException(new HttpResponseException(503, "x"))));
        // Four more doublings from 8 would give 128 minutes, but the last report shows 60.
        for (int i = 0; i < 3; i++)
            failure(new ConnectionManager.ApiException(new java.io.IOException()));
        assertEquals("xmpp-disco 60", failure(new ConnectionManager.ApiException(new java.io.IOException())));
        // The retry waits for the network
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(2));
        assertSame(reporter.disconnectedState, reporter.state);
    }

    @Test
    public void networkLossDisablesChannelsAndCloseInvalidates() throws Exception {
        ErminChannel channel = bound("a", "A");
        // Forced to connected, so that losing the network has a live state to leave.
        reporter.state = reporter.connectedState;
        reporter.setNetworkInfo(false, new Bundle());
        assertSame(reporter.disconnectedState, reporter.state);
        assertSame(channel.disconnectedState, ReflectionHelpers.getField(channel, "state"));
        // After close() the state reads Invalid, and a network that comes back does not leave it.
        reporter.close();
        assertEquals("Invalid", reporter.state.toString());
        reporter.setNetworkInfo(true, new Bundle());
        assertEquals("Invalid", reporter.state.toString());
    }
}
