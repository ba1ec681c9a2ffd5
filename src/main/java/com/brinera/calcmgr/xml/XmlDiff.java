/*
 * Parses two XML sources with this same SAX handler into trees of XmlNode, then compares the trees
 * and signals the first difference by throwing a subclass of XmlDiffNodeException. compare drives
 * the sequence: the handlingSrc1 flag decides which root field the first element of each parse
 * fills. The stack and the text buffer carry the partly built tree between the startElement,
 * characters and endElement callbacks. XmlNode.compare then walks both trees recursively, checking
 * name, text, attributes and children in that order. Case and order sensitivity are fixed by the
 * two setters before compare is called.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles comparing two XML structures. Raises XmlDiffNodeException when two
 * sources don't match.
 *
 */
public class XmlDiff extends DefaultHandler
{
    /**
     * Root of the tree built from the first source; startElement sets it only while it is still
     * null, so the first element of the parse becomes the root.
     */
    private XmlNode srcRoot1;
    private XmlNode srcRoot2;


    /**
     * Sends the first element of a parse to srcRoot1 when true and to srcRoot2 when false; compare
     * switches it between the two parses.
     */
    private boolean handlingSrc1 = false;
    /**
     * Open elements of the current parse, innermost on top; a node is attached to the node beneath
     * it when its end tag arrives.
     */
    private ListStack<XmlNode> stack = new ListStack<XmlNode>();
    /**
     * Both flags default to false, so without the setters names, text and attribute values are
     * compared ignoring case and children may match in any order.
     */
    private boolean caseSensitive = false;
    private boolean orderSensitive = false;

    /**
     * Collects character data for the element being read and is reset at every start and end tag,
     * so an element keeps only the text after its last child: <a>x<b/>y</a> gives a the text y.
     */
    private StringBuilder builder = new StringBuilder();

    /**
     * Sets whether the comparison should be case-sensitive or not
     * @param caseSensitive
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Sets whether the element order should matter or not
     * @param orderSensitive
     */
    public void setOrderSensitive(boolean orderSensitive)
    {
        this.orderSensitive = orderSensitive;
    }

    /**
     * Compares the two XML sources. Raises XmlDiffNodeException if there is a difference.
     * @param source1
     * @param source2
     * @throws IOException,SAXException
     */
    public void compare(Object source1, Object source2) throws
            IOException, SAXException
    {
        // The flag must be set before parsing so that startElement stores the first root in
        // srcRoot1 rather than srcRoot2.
        this.handlingSrc1 = true;
        stack.clear();
        XmlUtil.parse(this, source1);
        this.handlingSrc1 = false;
        stack.clear();

        XmlUtil.parse(this, source2);
        stack.clear();
        stack = null;

        // Differences surface as unchecked XmlDiffNodeException subclasses thrown from here;
        // returning normally means the trees matched.
        srcRoot1.compare(srcRoot2, this.caseSensitive, this.orderSensitive);
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException
    {
        // Without namespace processing a SAX parser may pass an empty local name, so the qualified
        // name is used instead.
        if (null == localName||localName.isEmpty())
            localName = qName;

        // Attribute names are lowercased inside XmlNode when caseSensitive is false, so the setter
        // must be called before compare, not only before the tree comparison.
        XmlNode curNode = new XmlNode(localName, attributes, caseSensitive);
        stack.push(curNode);

        if (handlingSrc1)
        {
            if (null == srcRoot1)
                srcRoot1 = curNode;
        }
        else
        {
            if (null == srcRoot2)
                srcRoot2 = curNode;
        }

        // Discards text seen before this child so it is never given to the parent element.
        builder.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        XmlNode curNode = stack.pop();
        // Elements with no character data keep null text; whitespace-only content becomes an empty
        // string after trimming, which the text comparison treats as equal to null.
        if (builder.length() > 0)
        {
            curNode.text = builder.toString().trim();

        }

        // Only the root has nothing beneath it on the stack; every other node is added as a child
        // of the enclosing element.
        if(!stack.isEmpty())
            stack.peek().add(curNode);
        builder.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one run of text over several calls, so the pieces are appended rather than
        // assigned.
        builder.append(ch, start, length);
    }

    /**
     * Releases both trees and the working buffers; afterwards the instance holds only nulls.
     */
    public void dispose()
    {
        if (null != stack)
        {
            this.stack.clear();
            this.stack = null;
        }
        if (null != srcRoot1)
        {
            srcRoot1.dispose();
            srcRoot1 = null;
        }

        if (null != srcRoot2)
        {
            srcRoot2.dispose();
            srcRoot2 = null;
        }

        this.builder = null;
    }

    /**
     * One parsed element: name, attributes keyed by name, trimmed text and a child list, with a
     * back link to the parent that add sets.
     */
    public static class XmlNode
    {
        protected String name;
        /**
         * Null when the element had no attributes; children likewise stays null until the first
         * add, and the count methods map both cases to zero.
         */
        protected Map<String,String> attributes;
        protected String text;

        protected ArrayList<XmlNode> children;
        protected XmlNode parent = null;

        public XmlNode(String name, Attributes attributes, boolean caseSensitive)
        {
            this.name = name;
            int count = attributes.getLength();
            if (count > 0)
            {
              this.attributes = new HashMap<String,String>(count);
                String localName = null;
                String value = null;
                for (int i = 0; i < count; i++ )
                {
                    localName = attributes.getLocalName(i);
                    value = attributes.getValue(i);
                    // Falls back to the qualified name as startElement does, so attributes are
                    // keyed by prefix:name when namespaces are not processed.
                    if (null == localName||localName.isEmpty())
                        localName = attributes.getQName(i);
                    // Without case sensitivity the keys are lowercased while the values keep their
                    // case; two names that differ only in case then share one key and the later
                    // value wins, which lowers the count.
                    if (caseSensitive)
                      this.attributes.put(localName, value);
                    else
                      this.attributes.put(localName.toLowerCase(), value);
                }
            }
        }

        public String getName()
        {
            return name;
        }

        public Map<String, String> getAttributes()
        {
            return attributes;
        }

        public String getText()
        {
            return text;
        }

        public ArrayList<XmlNode> getChildren()
        {
            return children;
        }

        public XmlNode getParent()
        {
            return parent;
        }

        public void add(XmlNode node)
        {
            if (null == children)
                children = new ArrayList<XmlNode>();
            node.parent = this;
            children.add(node);
        }

        /**
         * Compare the attributes and the count and then recursively calls each subnode for comparison
         * @param node
         * @param caseSensitive
         * @param orderSensitive
         */
        public void compare(XmlNode node, boolean caseSensitive,boolean orderSensitive)
        {
            //first compare the names
            if (!Util.compare(name,node.name,!caseSensitive))
                throw new XmlDiffNodeNameException(this,node);
            //compare the text
            int comp = compare(text,node.text,!caseSensitive);
            // The helper returns -1 when the texts match, 0 when one side is missing or one text
            // is a prefix of the other, and otherwise the 1-based position of the first differing
            // character; that value is reported as the offset.
            if (comp>=0)
                throw new XmlDiffNodeTextException(this,node,comp);

            //compare attribute count
            if (getAttributeCount() != node.getAttributeCount())
                throw new XmlDiffNodeAttributeCountException(this,node);

            // The counts are equal here, so checking that each of the other node's keys exists in
            // this map with a matching value proves that both maps hold the same entries.
            int count = getAttributeCount();
            if (count > 0)
            {
              String localName = null;
              String value = null;
              String value1 = null;
              Iterator<String> it = node.attributes.keySet().iterator();
              while(it.hasNext())
              {
                localName = it.next();
                value = node.attributes.get(localName);
                if (!attributes.containsKey(localName))
                {
                    throw new XmlDiffNodeMissingAttributeCountException(localName,this, node);
                }
                value1 = attributes.get(localName);
                // Values are compared with the same flag as the names, while the keys were already
                // normalised when the tree was parsed.
                if (!Util.compare(value1,value, !caseSensitive))
                {
                    throw new XmlDiffNodeAttributeValueException(localName,this,node);
                }
              }
            }
          //compare children count
            if (getChildCount() != node.getChildCount())
                throw new XmlDiffNodeChildCountException(this,node);

            XmlNode node1 = null;
            XmlNode node2 = null;
            count = getChildCount();
            if (count > 0)
            {
              // In the order-insensitive path, matched marks children of the other node that are
              // already paired, so each can satisfy only one child of this node.
              boolean[] matched = new boolean[count];
              for (int i = 0; i < count; i++ )
              {
                node1 = children.get(i);
                node2 = node.children.get(i);
                // With order sensitivity the i-th children are compared directly, and the first
                // difference propagates unchanged.
                if (orderSensitive)
                {
                  node1.compare(node2, caseSensitive, orderSensitive);
                  continue;
                }
                XmlDiffNodeException firstDiff = null;
                int j = 0;
                // The first unmatched child of the other node that compares without an exception
                // is claimed, so one level of n children can take up to n*n recursive comparisons.
                for (; j < count; j++)
                {
                  if (matched[j])
                    continue;
                  try
                  {
                    node1.compare(node.children.get(j), caseSensitive, orderSensitive);
                    matched[j] = true;
                    break;
                  }
                  catch (XmlDiffNodeException e)
                  {
                    // Only the first failure is kept, so the reported difference is the one
                    // against the earliest unmatched candidate.
                    if (null == firstDiff)
                      firstDiff = e;
                  }
                }
                // j reaches count only when no candidate matched; firstDiff is non-null then,
                // because equal counts leave at least one unmatched candidate that was tried.
                if (j == count)
                  throw firstDiff;
              }
            }
        }


        /**
         * Examples: abc against abD case-sensitively returns 3, ab against abc returns 0, and null
         * against an empty string returns -1.
         */
        private int compare(String s1, String s2, boolean ignoreCase)
        {
            if (null == s1 && null == s2)
                return -1;
            // A null side counts as equal only to an empty string; the length check runs before
            // trimming, so null against a whitespace-only string returns 0.
            if (null == s1)
            {
                if (s2.length() == 0)
                    return -1;
                else
                    return 0;
            }
            if (null == s2)
            {
                if (s1.length() == 0)
                    return -1;
                else
                    return 0;
            }
            // Leading and trailing whitespace is ignored for the character walk and for the final
            // length check.
            s1 = s1.trim();
            s2 = s2.trim();
            int len = Math.min(s1.length(), s2.length());
            char ch1 = 0;
            char ch2 = 0;
            for (int i = 0; i < len; i++)
            {
                ch1 = s1.charAt(i);
                ch2 = s2.charAt(i);
                if (ignoreCase)
                {
                    if (Character.toLowerCase(ch1) != Character.toLowerCase(ch2))
                        return i + 1;
                }
                else if (ch1 != ch2)
                    return i + 1;
            }
            // All shared characters matched, so only a length difference can remain; it is
            // reported as 0 because there is no differing character position.
            if (s2.length() != s1.length())
                return 0;
            else
                return -1;
        }

        public int getChildCount()
        {
            return null == children?0:children.size();
        }

        public int getAttributeCount()
        {
            return null == attributes?0:attributes.size();
        }

        /**
         * Breaks the parent link and releases the attributes; the children are handed to
         * Util.dispose.
         */
        void dispose()
        {
            this.parent = null;
            if (null != attributes)
            {
              attributes.clear();
              attributes = null;
            }

            Util.dispose(children,false);
        }
    }

    /**
     * Base exception class handling XMLdiff
     *
     */
    public static class XmlDiffNodeException extends RuntimeException
    {
        /**
         * srcNode always comes from the first source's tree and compNode from the second, so a
         * caller can locate the mismatch on both sides.
         */
        public XmlNode srcNode;
        public XmlNode compNode;

        public XmlDiffNodeException(String message, XmlNode srcNode,XmlNode compNode)
        {
            super(message);
            this.compNode = compNode;
            this.srcNode = srcNode;
        }

    }

    public static class XmlDiffNodeNameException extends XmlDiffNodeException
    {
        public XmlDiffNodeNameException(XmlNode srcNode,XmlNode compNode)
        {
            super("Different Node Names:[" + srcNode.name + "," + compNode.name +"]", srcNode,compNode);
        }
    }

    public static class XmlDiffNodeTextException extends XmlDiffNodeException
    {
        public XmlDiffNodeTextException(XmlNode srcNode,XmlNode compNode,int offset)
        {
            // offset is the helper result: 0 means missing text or a length difference, and a
            // positive value is the 1-based position of the first mismatch.
            super("Different Node Texts:[" + srcNode.name + "," + compNode.name +"] at offset:" + String.valueOf(offset), srcNode,compNode);
        }
    }

    public static class XmlDiffNodeAttributeCountException extends XmlDiffNodeException
    {
        public XmlDiffNodeAttributeCountException(XmlNode srcNode,XmlNode compNode)
        {
            super("Different Node attribute counts: [" + srcNode.name + "," + compNode.name +"]", srcNode,compNode);
        }
    }

    /**
     * Raised when an attribute of the second source's node has no key in the first source's node.
     */
    public static class XmlDiffNodeMissingAttributeCountException extends XmlDiffNodeException
    {
        public XmlDiffNodeMissingAttributeCountException(String attrName,XmlNode srcNode,XmlNode compNode)
        {
            super("Missing attribute Name: " + attrName  + "-> [" + srcNode.name + "," + compNode.name +"]", srcNode,compNode);
        }
    }

    public static class XmlDiffNodeAttributeValueException extends XmlDiffNodeException
    {
        public XmlDiffNodeAttributeValueException(String attrName,XmlNode srcNode,XmlNode compNode)
        {
            super("Attribute value for Name: " + attrName  + " different -> [" + srcNode.name + "," + compNode.name +"]", srcNode,compNode);
        }
    }

    public static class XmlDiffNodeChildCountException extends XmlDiffNodeException
    {
        public XmlDiffNodeChildCountException(XmlNode srcNode,XmlNode compNode)
        {
            super("Different Node children counts: [" + srcNode.name + "," + compNode.name +"]", srcNode,compNode);
        }
    }
}
