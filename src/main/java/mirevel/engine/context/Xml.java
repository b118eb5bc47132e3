/*
 * Builds one XML document per thread: begin opens an empty document, push adds a parsed fragment,
 * and end returns the document and closes it. push and end throw IllegalStateException when no
 * document is open.
 */
package mirevel.engine.context;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.exception.TdWrapException;

public class Xml {
	private static final ThreadLocal<Document> CURRENT = new ThreadLocal<Document>();

	public static void begin() {
		CURRENT.set(DocumentHelper.createDocument());
	}

	public static void push(String xml) {
		try {
			Document dom = current();
			// The first pushed fragment becomes the root; later ones are appended as its children.
			Branch parent = dom.getRootElement() == null ? dom : dom.getRootElement();
			parent.add((Element) DocumentHelper.parseText(xml).getRootElement().detach());
		} catch (DocumentException e) {
			throw TdWrapException.wrap(e);
		}
	}

	public static Document end() {
		Document dom = current();
		CURRENT.remove();
		return dom;
	}

	private static Document current() {
		Document dom = CURRENT.get();
		if (dom == null)
			throw new IllegalStateException("没有打开的XML文档!");
		return dom;
	}
}
