/*
 * Tests the XML receive and send interceptors, the store interceptor and the BeginXml/EndXml steps
 * by pushing in-memory streams onto Context and calling the chain directly. After each test the
 * pushed streams are popped and the thread's Msg is cleared, so no state carries into the next
 * test.
 */
package mirevel.comm.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import mirevel.comm.xml.atc.TdXmlMsgAtc;
import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;

public class XmlInterceptorTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Chains receive, then send, then a no-op target, and returns what the send side wrote,
     * decoded with the given charset.
     */
    private String roundTrip(byte[] in, TdStdRevXmlMsgInterceptor rev, TdStdSendXmlMsgInterceptor send, String charset) throws Exception {
        Context.pushInstance(InputStream.class, new ByteArrayInputStream(in));
        Context.pushInstance(OutputStream.class, out);
        rev.setTarget(send);
        send.setTarget(new Callable() {
            public Object call() {
                return null;
            }
        });
        rev.call();
        return new String(out.toByteArray(), charset);
    }

    @After
    public void clear() {
        Context.popInstance(InputStream.class);
        Context.popInstance(OutputStream.class);
        Msg.clear();
    }

    @Test
    public void receivedMessageIsSentBackWrappedWithPaddedLength() throws Exception {
        TdStdRevXmlMsgInterceptor rev = new TdStdRevXmlMsgInterceptor();
        rev.setPrelen("4");
        TdStdSendXmlMsgInterceptor send = new TdStdSendXmlMsgInterceptor();
        send.setPrelen("6");
        send.setPadChar("0");
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<A><msg><n>1</n></msg></A>";
        // The request begins with a four-character prefix to match prelen 4; the reply wraps the
        // message in an A root under a UTF-8 declaration and prefixes its length, zero-padded to
        // six digits.
        String sent = roundTrip("0027<?xml version=\"1.0\"?><msg><n>1</n></msg>".getBytes("UTF-8"), rev, send, "UTF-8");
        assertEquals(String.format("%06d", body.length()) + body, sent);
    }

    @Test
    public void charsetEncodingAndAsciiPadChar() throws Exception {
        TdStdRevXmlMsgInterceptor rev = new TdStdRevXmlMsgInterceptor();
        rev.setCharset("GBK");
        TdStdSendXmlMsgInterceptor send = new TdStdSendXmlMsgInterceptor();
        send.setCharset("GBK");
        send.setEncoding("GBK");
        send.setPrelen("5");
        // ASCII code 32 is a space, so the length is space-padded to five characters as %5d shows;
        // it counts GBK bytes, not characters.
        send.setPadCharAsc("32");
        String sent = roundTrip("<msg>金额</msg>".getBytes("GBK"), rev, send, "GBK");
        String body = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n<A><msg>金额</msg></A>";
        assertEquals(String.format("%5d", body.getBytes("GBK").length) + body, sent);
    }

    @Test
    public void storedBytesAreFoundUnderTmpNam() throws Exception {
        TdStoreRevMsgInterceptor store = new TdStoreRevMsgInterceptor();
        store.setTmpNam("answer");
        store.setTarget(new Callable() {
            public Object call() {
                return Msg.get("answer");
            }
        });
        Context.pushInstance(InputStream.class, new ByteArrayInputStream("abc".getBytes()));
        Context.pushInstance(OutputStream.class, out);
        // The target reads the stored request bytes back from Msg under the configured name.
        assertArrayEquals("abc".getBytes(), (byte[]) store.call());
    }

    @Test(expected = IllegalStateException.class)
    public void beginXmlEndsTheOpenDocumentAndEndXmlEndsItsOwn() throws Exception {
        Xml.begin();
        Xml.push("<old/>");
        Msg.set("src", "<new><a/></new>");
        TdXmlMsgAtc.BeginXml("src");
        Xml.push("<b/>");
        // The old fragment is gone: BeginXml replaced the open document with one parsed from the
        // Msg value named src.
        assertEquals("<new><a/><b/></new>", Xml.end().getRootElement().asXML());
        TdXmlMsgAtc.BeginXml(null);
        TdXmlMsgAtc.EndXml();
        // Expected to throw IllegalStateException, because the previous EndXml already closed the
        // document.
        TdXmlMsgAtc.EndXml();
    }
}
