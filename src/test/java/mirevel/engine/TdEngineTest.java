/*
 * Tests TdEngine end to end: the shipped configuration answering a framed POS request, and TdFlow
 * binding a step's argument and naming an unknown step in its error.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;

import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;

public class TdEngineTest {

	/**
	 * Engine with a single flow bean whose steps may call the socket and XML step classes.
	 */
	private static TdEngine flow(String steps) throws Exception {
		Properties conf = new Properties();
		conf.setProperty("flow.class", TdFlow.class.getName());
		conf.setProperty("flow.atcs", "mirevel.comm.io.SocketAtc mirevel.comm.xml.atc.TdXmlMsgAtc");
		conf.setProperty("flow.steps", steps);
		return new TdEngine(conf);
	}

	@Test
	public void exampleConfigurationAnswersPosRequestThroughSystemChannel() throws Exception {
		Properties conf = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream("conf/mirevel.properties"), "UTF-8")) {
			conf.load(in);
		}
		TdEngine engine = new TdEngine(conf);
		engine.start();
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(conf.getProperty("pos.localPort")))) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Length 7 matches "<req/>\n"; the reply nests the request in three A elements.
			out.writeShort(7);
			out.write("<req/>\n".getBytes());
			assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<A><A><A><req/></A></A></A>",
					new String(ByteStreams.toByteArray(s.getInputStream()), "UTF-8"));
		} finally {
			engine.stop();
		}
	}

	@Test
	public void flowBindsAtcArgumentsAndNamesUnknownSteps() throws Exception {
		TdEngine engine = flow("BeginXml(Source=in)");
		engine.start();
		// Set after start but before call: the step is bound to the key "in", and its value is
		// read only when the step runs.
		Msg.set("in", "<r/>");
		((Callable) engine.getBean("flow")).call();
		assertEquals("r", Xml.end().getRootElement().getName());
		try {
			// Steps resolve in @Init, so the unknown step fails at start with its text in the
			// message.
			flow("EndXml Missing(A=1)").start();
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Missing(A=1)"));
		}
	}
}
