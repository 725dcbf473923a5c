/*
 * Builds a tree of XmlElement nodes from an XML file with a SAX parser. Each start tag creates a
 * node under the currently open one, copies its attributes by qualified name and runs
 * ElementChecker on it. Each end tag moves back to the parent. The first element created is the
 * root, which parse returns. A ValidationException from the checker is rethrown as SAXException,
 * which ends the parse.
 */
package PelveBex;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** A schema-file element, named as written (e.g. "rsb:info"). */
public class XmlElement {
    public final String name;
    public final Hashtable<String, String> attributes = new Hashtable<>();
    public final int position;
    public ElementValidator validator;
    private final XmlElement parent;
    private final Vector<XmlElement> children = new Vector<>();

    /**
     * Linking the element into its parent here keeps each parent's children in document order.
     */
    XmlElement(String name, XmlElement parent, int position) {
        this.name = name;
        this.parent = parent;
        this.position = position;
        if (parent != null)
            parent.children.add(this);
    }

    public XmlElement getParent() {
        return parent;
    }

    public Vector<XmlElement> getChildren() {
        return children;
    }

    /** Parses a file; each element gets its validator as it is read, and a misplaced one fails. */
    public static XmlElement parse(File file) throws Exception {
        // The array slots let the anonymous handler update both references, since it cannot assign
        // captured local variables.
        XmlElement[] at = new XmlElement[2]; // the open element, the root
        SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
            Locator locator;

            public void setDocumentLocator(Locator l) {
                locator = l;
            }

            public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
                XmlElement e = new XmlElement(qName, at[0], locator.getLineNumber());
                for (int i = 0; i < atts.getLength(); i++)
                    e.attributes.put(atts.getQName(i), atts.getValue(i));
                try {
                    // The check runs after the attributes are filled but before the element
                    // becomes the open one, so an element that fails never gets children.
                    ElementChecker.check(e);
                } catch (ValidationException ex) {
                    throw new SAXException(ex.getMessage(), ex);
                }
                if (at[1] == null)
                    at[1] = e;
                at[0] = e;
            }

            public void endElement(String uri, String local, String qName) {
                at[0] = at[0].parent;
            }
        });
        return at[1];
    }
}
