/*
 * Runs the downstream target first, then serializes the finished Xml document and writes it to the
 * byte stream, optionally preceded by a fixed-width decimal length field. The writing is done by
 * the sender Runnable. setEncoding replaces sender with one that rebuilds the document and sets
 * the encoding named in its XML declaration, while the bytes are still encoded with charset.
 * Setters should be called before call().
 */
package mirevel.comm.xml;

import com.google.common.base.Throwables;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import mirevel.engine.context.BS;
import mirevel.engine.context.Xml;
import mirevel.interceptor.Interceptor;

/**
 * 发送标准xml报文，prelen大于0时在报文前加上补齐的长度字段。
 * <br>
 * Xml.end();之前的数据将生效。
 */
public class TdStdSendXmlMsgInterceptor implements Interceptor{
    private Callable target = null;
    private int prelen = 0;
    private Charset charset = Charset.defaultCharset();
    private char padChar = '0';

    @Override
    public Object call() throws Exception {

        // The target's return value is discarded, and call always returns null.
        target.call();

        sender.run();

        return null;
    }


    /**
     * (默认）按charset编码的整个xml文档字节串
     * */
    private Runnable sender = new Runnable() {

        @Override
        public void run() {
            // load
            Document dom = Xml.end();

            // The length field counts encoded bytes, not characters. For example, 123 bytes with
            // prelen 6 and padChar '0' gives 000123; leftPad never truncates, so a longer count is
            // written in full.
            final byte[] msg = dom.asXML().getBytes(charset);
            if(prelen > 0)
                BS.write(StringUtils.leftPad(String.valueOf(msg.length), prelen, padChar).getBytes(charset));
            BS.write(msg);
        }
    };


    // 设定发送文档编码
    private String encodingName = null;

    public void setTarget(Callable c) {
        this.target = c;
    }


    public void setPrelen(String len) {
        this.prelen = NumberUtils.toInt(len, 0);
    }

    public void setCharset(String val) {
        this.charset = Charset.forName(val);
    }

    public void setPadChar(String val) {
        // Only the first character is used, and an empty string throws.
        this.padChar = val.charAt(0);
    }


    public void setPadCharAsc(String val) {
        // The value is a decimal character code: 32 gives a space, and non-numeric text gives 0,
        // the NUL character.
        this.padChar = (char) NumberUtils.toInt(val);
    }

    /**
     * 说明：设置xml声明中的encoding，同时替换发送用的Sender对象
     * 说明：字节串的编码仍由setCharset决定
     * @param encoding xml声明中的编码名
     */
    public void setEncoding(String encoding) {
        this.encodingName = encoding;

        this.sender = new Runnable() {

            @Override
            public void run() {
                // load
                Document dom;
                try {
                    // Parses the serialized text into a fresh Document, so the declaration
                    // encoding is set on that copy.
                    dom = DocumentHelper.parseText(Xml.end().asXML());
                    dom.setXMLEncoding(encoding); // 设定xml文档编码
                } catch (DocumentException e) {
                    // run cannot throw checked exceptions, so the parse error is rethrown
                    // unchecked.
                    throw  Throwables.propagate(e);
                }

                final byte[] msg = dom.asXML().getBytes(charset);
                if(prelen > 0)
                    BS.write(StringUtils.leftPad(String.valueOf(msg.length), prelen, padChar).getBytes(charset));
                BS.write(msg);
            }
        };
    }

}
