/*
 * Reads the whole incoming byte stream, optionally skips a fixed-length prefix, and parses the
 * rest as XML with external entities and external DTD loading turned off. It wraps the parsed root
 * element in an A element, loads that text as the current Xml document, and then hands control to
 * the target set by setTarget. The setPrelen and setCharset setters configure the prefix skip and
 * the decoding, and should be called before call().
 */
package mirevel.comm.xml;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import mirevel.engine.context.BS;
import mirevel.engine.context.Xml;
import mirevel.interceptor.Interceptor;

/**
 * 接收标准XML报文。（去掉首行XML声明，并加入根元素A）
 * prelen为报文前预留的长度字段字节数，解析时跳过。
 * 说明：装载的是Xml.push("<A>"+报文根元素+"</A>")。
 */
public class TdStdRevXmlMsgInterceptor implements Interceptor{
    private Callable target = null;
    private int prelen = 0;
    private Charset charset = Charset.defaultCharset();


    @Override
    public Object call() throws Exception {

        StringBuilder buf;

        final byte[] msg = BS.readAll();

        // 预留 <A></A> 的长度
        buf = new StringBuilder(msg.length + 7);
        buf.append("<A>");

        // Decoding starts at byte prelen, so prelen 6 on a 100-byte message decodes 94 bytes; a
        // prelen larger than the message makes the String constructor throw.
        if (prelen > 0)
            buf.append(parseText(new String(msg, prelen, msg.length - prelen, charset)).getRootElement().asXML());
        else
            buf.append(parseText(new String(msg, charset)).getRootElement().asXML());

        buf.append("</A>");

        Xml.begin(); // 装载XML
        Xml.push(buf.toString());

        return target.call();
    }

    // 解析报文，不加载外部实体和外部DTD
    private static Document parseText(String text) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(text));
    }


    public void setTarget(Callable c) {
        this.target = c;
    }


    public void setPrelen(String len) {
        // toInt returns 0 for null or non-numeric text, which turns prefix skipping off.
        this.prelen = NumberUtils.toInt(len, 0);
    }

    public void setCharset(String val) {
        // Charset.forName throws for an unknown or illegal charset name.
        this.charset = Charset.forName(val);
    }
}
