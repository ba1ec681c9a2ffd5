/*
 * Builds a DOM document from arbitrary Java objects by reflection and serializes it to text. Each
 * object becomes an element named after its simple class name, and each public non-static get or
 * is method becomes a property node. Arrays become a wrapper element named after the component
 * type plus s, and other values recurse into nested elements. Callers add objects under the single
 * root, call toXML, then dispose; the static toXML helpers do all three. Failures while adding are
 * swallowed, so the output may be partial.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.Util;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectToXML {

    /**
     * The root element is appended in the constructor, so the document holds one root before
     * anything is added.
     */
    Document doc = XmlObject.createXmlDocument();
    Element root;
    /**
     * An optional fixed getter list. It is used for an object only if the object is an instance of
     * every declaring class; otherwise the object's own methods are used.
     */
    Method methods[] = null;

    public ObjectToXML() throws ParserConfigurationException {
        this(null, null);
    }

    public ObjectToXML(String root) throws ParserConfigurationException {
        this(root, null);
    }

    /**
     * @param root    Name of the root element
     * @param methods Methods from which data will be extracted
     * @throws ParserConfigurationException
     */
    public ObjectToXML(String root, Method methods[]) throws ParserConfigurationException {
        // A null root name falls back to Root.
        this.root = doc.createElement(root != null ? root : "Root");
        this.methods = methods;
        doc.appendChild(this.root);
    }

    public String toXML() {
        StringWriter writer = new StringWriter();
        toXML(writer);
        return writer.toString();
    }

    public void toXML(Writer writer) {
        XmlObject.getStreamFromDocument(doc, writer);
    }

    /**
     * Returns null if building the element fails, and in that case nothing is appended.
     */
    public Element addObjectToRoot(Object object) {
        Element child = null;
        try {
            root.appendChild(child = addObjectElelment(object));
        } catch (Throwable e) {
        }
        return child;
    }

    public Element addObjectToRoot(String nodeName, String[] values) {
        Element elem = null;
        try {
            elem = doc.createElement(nodeName);
            root.appendChild(elem);

            elem.appendChild(doc.createTextNode(Util.arryToString(values)));

        } catch (Throwable e) {
        }
        return elem;
    }

    /**
     * With a null node name the objects go straight under the root. A null array still leaves the
     * empty wrapper element in place.
     */
    public Element addObjectsToRoot(String nodeName, Object[] objects) {

        Element elem = null;

        try {

            if (nodeName != null) {
                elem = doc.createElement(nodeName);
                root.appendChild(elem);
            } else {
                elem = root;
            }

            if (objects != null) {
                for (Object o : objects) {
                    addObjectToParent(elem, o);
                }
            }

        } catch (Throwable e) {
        }

        return elem;

    }

    /**
     * Unlike the other adders, this one stores the value as an attribute. It returns null on
     * failure even if the element was already appended.
     */
    public Element addObjectToRoot(String nodeName, String nodeValue) {
        Element elem = null;
        try {
            elem = doc.createElement(nodeName);
            root.appendChild(elem);

            elem.setAttribute("value", nodeValue);

        } catch (Throwable e) {
            elem = null;
        }
        return elem;
    }

    public void addObjectsToParent(Object parent, Object[] objects) {

        if (objects != null) {
            for (Object o : objects) {
                addObjectToParent(parent, o);
            }
        }

    }

    public void addObjectToParent(Object parent, Object object) {

        // Does nothing, without error, when parent is not an Element or the object cannot be
        // converted.
        try {
            ((Element) parent).appendChild(addObjectElelment(object));
        } catch (Throwable t) {
        }

    }

    /**
     * Property names drop the get or is prefix; for example, getName produces a Name property.
     */
    Element addObjectElelment(Object object) {

        Element elem = doc.createElement(object.getClass().getSimpleName());

        // A single method that does not apply to this object discards the whole fixed list for
        // that object.
        Method[] methods = this.methods;
        if (methods != null) {
            for (Method m : methods) {
                if (!m.getDeclaringClass().isInstance(object)) {
                    methods = null;
                    break;
                }
            }
        }
        // Fallback uses getDeclaredMethods filtered by Util.getPrimitiveMethods, so inherited
        // getters are not written.
        if (methods == null)
            methods = Util.getPrimitiveMethods(object.getClass().getDeclaredMethods());

        for (Method method : methods) {
            int mod = method.getModifiers();

            if (Modifier.isStatic(mod) || !Modifier.isPublic(mod)) continue;

            String name = method.getName();

            if (name.startsWith("get")) {
                name = name.substring(3);
            } else if (name.startsWith("is")) {
                name = name.substring(2);
            } else {
                continue;
            }

            try {
                // Any getter that throws is skipped, and null values are written as the literal
                // text <NULL>.
                Object value = method.invoke(object, (Object[]) null);
                if (value == null) {
                    XmlUtil.createPropertyNode(doc, elem, name, "<NULL>");
                } else if (value.getClass().isArray()) {
                    // The wrapper is named after the component type, not the property; for
                    // example, a String[] property gives a Strings element.
                    addObjectArray(value, elem);
                } else {
                    if (Util.isPrimitive(value.getClass())) {
                        XmlUtil.createPropertyNode(doc, elem, name, Util.toString(value));
                    } else {
                        elem.appendChild(addObjectElelment(value));
                    }
                }
            } catch (Throwable t) {
            }

        }

        return elem;
    }

    /**
     * Null items are written as <NULL>, primitive-like items as text property nodes, and all other
     * items as nested elements.
     */
    void addObjectArray(Object object, Element parent) {

        if (object == null) return;

        Element elem = doc.createElement(object.getClass().getComponentType().getSimpleName() + "s");

        if (parent == null) {
            addObjectToRoot(elem);
        } else {
            parent.appendChild(elem);
        }

        String itemName = object.getClass().getComponentType().getSimpleName();
        int n = Array.getLength(object);
        for (int i = 0; i < n; i++) {
            Object item = Array.get(object, i);
            if (item == null) {
                XmlUtil.createPropertyNode(doc, elem, itemName, "<NULL>");
            } else if (Util.isPrimitive(item.getClass())) {
                XmlUtil.createPropertyNode(doc, elem, itemName, Util.toString(item));
            } else {
                elem.appendChild(addObjectElelment(item));
            }
        }

    }

    void addObjects(Object[] objects, Element parent) {
        if (Util.isEmpty(objects)) return;
        Element elem = null;
        if (parent == null) {
            elem = doc.createElement(objects.getClass().getComponentType().getSimpleName() + "s");
            addObjectToRoot(elem);
            parent = elem;
        }
        for (Object o : objects) {
            parent.appendChild(addObjectElelment(o));
        }

    }

    /**
     * After this the instance cannot be used; later adds fail silently.
     */
    public void dispose() {
        doc = null;
        root = null;
        methods = null;
    }

    public static String toXML(Object[] objects) {
        return toXML(objects, null, null, null);
    }

    public static String toXML(Object[] objects, String rootNode) {
        return toXML(objects, null, rootNode, null);
    }

    public static String toXML(Object[] objects, Method[] methods, String rootNode) {
        return toXML(objects, methods, rootNode, null);
    }

    /**
     * Returns the XML text only when no writer is given. With a writer, or when anything throws,
     * it returns an empty string, and the builder is disposed in every case.
     */
    public static String toXML(Object[] objects, Method[] methods, String rootNode, Writer writer) {

        ObjectToXML objXml = null;

        try {

            objXml = new ObjectToXML(rootNode, methods);
            objXml.addObjectsToRoot(null, objects);

            if (writer == null) {
                return objXml.toXML();
            } else {
                objXml.toXML(writer);
            }

        } catch (Throwable e) {
        } finally {
            if (objXml != null) {
                objXml.dispose();
            }
        }

        return "";
    }

}
