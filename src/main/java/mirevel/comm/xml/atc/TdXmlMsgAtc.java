/*
 * Provides two named actions that open and close the current Xml document. BeginXml ends any
 * document still open, ignoring a failure there, then begins a new one, optionally loaded from a
 * Msg entry.
 */
package mirevel.comm.xml.atc;

import javax.inject.Named;

import mirevel.annotations.Optional;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;

public class TdXmlMsgAtc {

    // 装载XML文档
    @Named("BeginXml")
    public static int BeginXml (@Named("Source") @Optional String source){

        try {
            Xml.end(); // 结束之前未结束的文档
        } catch (Exception e) {
            Log.ignore(e);
        }

        Xml.begin();
        // With no Source given, the new document starts empty.
        if(null != source)
            Xml.push((String)Msg.get(source));

        return 0;
    }


    @Named("EndXml")
    public static int EndXml(){
        Xml.end();

        return 0;
    }
}
