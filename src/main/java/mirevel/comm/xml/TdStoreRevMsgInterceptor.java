/*
 * Reads every incoming byte, stores the raw array in the Msg pool under tmpName (#tmp unless
 * setTmpNam changes it), and then calls the target.
 */
package mirevel.comm.xml;

import java.util.concurrent.Callable;

import mirevel.engine.context.BS;
import mirevel.engine.context.Msg;
import mirevel.interceptor.Interceptor;

/**
 * 储存收到字节流至Msg池中。
 *
 * <p>存储接收的应答数据<br>
 */
public class TdStoreRevMsgInterceptor implements Interceptor{
    private Callable target = null;
    private String tmpName = "#tmp";

    public Object call() throws Exception {
        final byte[] msg = BS.readAll();
        Msg.set(tmpName, msg);
        return target.call();
    }


    public void setTarget(Callable c) {
        this.target = c;
    }


    public void setTmpNam(String name) {
        this.tmpName = name;
    }
}
