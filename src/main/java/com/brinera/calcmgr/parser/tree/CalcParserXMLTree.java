/*
 * Adapts SimpleNode parse-tree nodes to the generic ParserXMLTree dumper by mapping ID, name,
 * child count and child lookup onto the node's own jjt accessors. The static helpers parse a calc
 * script with CalcScriptParseHelper, wrap the root node it produces, and pass a writer to the
 * inherited printXMLTree, which writes the whole XML document and then closes that writer.
 */
package com.brinera.calcmgr.parser.tree;

import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParseTreeConstants;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CalcParserXMLTree extends ParserXMLTree<SimpleNode>
{
    public CalcParserXMLTree(SimpleNode rootNode)
    {
        super(rootNode);
    }
    
    @Override
    protected int getNodeID(SimpleNode node) 
    {
        return node.getId();
    }
    
    @Override
    protected String getNodeName(SimpleNode node) 
    {
        // Uses the node ID as an index into the jjtNodeName table, so an ID outside that array's
        // bounds throws.
        return CLBParseTreeConstants.jjtNodeName[node.getId()];
    }

    @Override
    protected int getNumChildren(SimpleNode node) 
    {
        return node.jjtGetNumChildren();
    }

    @Override
    protected SimpleNode getChild(SimpleNode node, int index) 
    {
        return (SimpleNode)node.jjtGetChild(index);
    }
    

    public static void printXMLTree(String text, File outFile) throws IOException
    {
        CalcScriptParseHelper tester = new CalcScriptParseHelper();
        tester.parse(text);   
        CalcParserXMLTree tree = new CalcParserXMLTree(tester.getRootNode());
        // A failure to open the file surfaces as an IOException. Once the writer exists, write
        // errors are caught and printed inside the base printXMLTree rather than thrown.
        PrintWriter writer = new PrintWriter(new FileWriter(outFile));
        tree.printXMLTree(writer);
    }
    
    public static void printXMLTree(String text, String outFile) throws IOException
    {
        printXMLTree(text, new File(outFile));
    }
    
    public static String printXMLTree(String text) 
    {
        try
        {
            CalcScriptParseHelper tester = new CalcScriptParseHelper();
            tester.parse(text);   
            StringWriter stream = new StringWriter();
            CalcParserXMLTree tree = new CalcParserXMLTree(tester.getRootNode());
            tree.printXMLTree(stream);
            return stream.toString();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            // Any failure, during parsing or writing, is printed and reaches the caller only as an
            // empty string.
            return "";
        }
    }

}
