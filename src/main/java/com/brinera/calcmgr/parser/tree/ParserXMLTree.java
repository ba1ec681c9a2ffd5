/*
 * Walks any tree depth-first through four abstract accessors (ID, name, child count, child by
 * index) that a subclass implements for its node type, writing each node before its children.
 * printTree writes an indented text dump with one line per node. The private printXMLTree writes
 * nested Token elements inside a single Parser element, and the protected printXMLTree(Writer)
 * starts that walk from the root given to the constructor.
 */
package com.brinera.calcmgr.parser.tree;

import com.brinera.calcmgr.xml.SAXXmlFormatter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public abstract class ParserXMLTree<T>
{
    protected T rootNode;
    
    public ParserXMLTree(T rootNode)
    {
        this.rootNode = rootNode;
    }
    
    /**
     * Each non-root node starts on a new line, indented two spaces per level. Node text is cut to
     * its first 20 characters but, unlike the XML form, is not trimmed.
     */
    protected void printTree(PrintWriter stream, T currNode, int level) 
    {
        String text = "";
          
        if(currNode != null)
        {
            text = currNode.toString();
        }
        
        if (level != 0) 
        {
            stream.write("\n");
            for (int i = 0; i < level; i++) 
            {
                stream.write("  ");
            }
        }

        stream.write("ID:" + getNodeID(currNode));
        stream.write(" Name:" + getNodeName(currNode));
        stream.write(" Text:" + (text.length() > 20 ? text.substring(0, 20) : text));


        int count = getNumChildren(currNode);
        if (count > 0) 
        {
           level++;
           for (int i = 0; i < count; i++) 
           {
              T child = getChild(currNode, i);
              printTree(stream, child, level);
           }
        }
    }
    
    private void writeIndent(Writer stream, int level) throws IOException
    {
        for (int i = 0; i < level; i++) 
        {
            stream.write("  ");
        }
    }
    
    /**
     * Only the root call (level 0) opens and closes the Parser element. For a root with one leaf
     * child, the output is <Parser>, the root Token and its Text block, then the child Token
     * indented two spaces, then the root's </Token> and finally </Parser>. The Text attribute
     * holds at most the first 20 characters, trimmed, while the Text element holds the whole
     * trimmed text; both are XML-escaped.
     */
    private void printXMLTree(Writer stream, T currNode, int level) throws IOException 
    {
        String text = "";
          
        if(currNode != null)
        {
            text = currNode.toString();
        }
        
        if (level != 0) 
        {
            stream.write("\n");
            writeIndent(stream, level);
        }
        else
        {
            stream.write("<Parser>\n");
        }
        stream.write("<Token ");
        stream.write("ID=\"" + getNodeID(currNode) + "\"");
        stream.write(" Name=\"" + SAXXmlFormatter.escapeXMLString(getNodeName(currNode), true) + "\"");
        String txt = (text.length() > 20 ? text.substring(0, 20) : text).trim();
        stream.write(" Text=\"" + SAXXmlFormatter.escapeXMLString(txt, true) + "\"");
        stream.write(">\n");
        
        writeIndent(stream, level);
        stream.write("<Text>\n");
        stream.write(SAXXmlFormatter.escapeXMLString(text.trim(), true));
        stream.write("\n");
        writeIndent(stream, level);
        stream.write("</Text>");

        int count = getNumChildren(currNode);
        if (count > 0) 
        {
           level++;
           for (int i = 0; i < count; i++) 
           {
              T child = getChild(currNode, i);
              printXMLTree(stream, child, level);
           }
           // Restores the parent's level so its closing tag lines up with its opening tag and the
           // level-0 test below still fires for the root. Without this step the root would never
           // write </Parser>.
           level--;
           stream.write("\n");
        } else {
            stream.write("\n");
        }
        writeIndent(stream, level);
        stream.write("</Token>"); 
        if(level == 0)
        {
            stream.write("\n");
            stream.write("</Parser>"); 
        }
    }
    
    protected void printXMLTree(Writer writer)
    {
        try
        {
            printXMLTree(writer, rootNode, 0);
            // Closes the writer only after the whole tree is written. Any Throwable is printed
            // here and is not passed to the caller.
            writer.close();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

    }

    protected abstract int getNodeID(T node);
    
    protected abstract String getNodeName(T node);
    
    protected abstract int getNumChildren(T node);
    
    protected abstract T getChild(T node, int index);
}
