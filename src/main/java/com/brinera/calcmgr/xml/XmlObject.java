/*
 * Builds, serializes, formats and empties W3C DOM documents. All parsing and new documents go
 * through getDocumentBuilder, whose factory has external entity and external DTD loading turned
 * off. The getXML overloads pick a target (string, stream, writer or file) and delegate to
 * getStreamFromDocument, which writes with an identity Transformer. In a finally block,
 * getStreamFromDocument then strips the document's content through releaseDocument, so a document
 * can be written only once and is unusable afterwards. The format methods hand text to a
 * SAXXmlFormatter and log, rather than throw, any failure.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlObject
{
	/**
     * Get document builder class
     *
     * @return document builder
     */
    public static DocumentBuilderFactory getDocumentFactoryInstance()
    {
    	// A new factory is built on every call, so each builder gets its own copy of the settings
    	// below.
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// do not resolve external entities or external DTDs while parsing
    	try
    	{
    		// The three features are set in order. If the parser rejects one, the later ones are
    		// not set: the exception is only logged and the factory is still returned.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}
    	catch(ParserConfigurationException e)
    	{
    		GenericLogger.logStackTrace(e);
    	}
    	return factory;
    }

    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
    {
        GenericLogger.entering();
        try
        {
            // Each call goes through getDocumentFactoryInstance, so every builder handed out has
            // the entity and DTD settings applied.
            return getDocumentFactoryInstance().newDocumentBuilder();
        }
        finally
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Create xml document
     * @param xml The document xml in file format
     * @return A java dom document
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public static Document createXmlDocument( String xml) throws ParserConfigurationException,
            IOException, SAXException
    {
        GenericLogger.entering();
        try
        {
            // DocumentBuilder.parse(String) reads its argument as a URI of the content to load, so
            // callers pass a file path or URI here, not the markup text itself.
            return getDocumentBuilder().parse(xml);
        }
        finally
        {
            GenericLogger.exiting();
        }
    }

    public static Document createXmlDocument() throws ParserConfigurationException
    {
        GenericLogger.entering();
        try
        {
            return getDocumentBuilder().newDocument();
        }
        finally
        {
            GenericLogger.exiting();
        }
    }

    public static Document createExportXmlDocument() throws ParserConfigurationException
    {
        GenericLogger.entering();
        try
        {
            // Builds a plain empty document from the same configured builder and wraps it with
            // DocumentProxy. The deploy variant below does the same with the deploy proxy.
            return DocumentProxy.createExportDocumentProxy( getDocumentBuilder().newDocument());
        }
        finally
        {
            GenericLogger.exiting();
        }
    }

    public static Document createDeployXmlDocument() throws ParserConfigurationException
    {
        GenericLogger.entering();
        try
        {
            return DocumentProxy.createDeployDocumentProxy( getDocumentBuilder().newDocument());
        }
        finally
        {
            GenericLogger.exiting();
        }
    }

    public static String getXML( Document doc) throws Exception
    {
    	GenericLogger.entering();
    	// The 1024 is only an initial capacity; the buffer grows as the transformer writes.
    	ByteArrayOutputStream out = new ByteArrayOutputStream( 1024);

    	try
    	{
    		getStreamFromDocument( doc, out);
    		// The bytes are decoded as UTF-8 after the whole document has been written. The stream
    		// is closed in the finally block whether or not serialization succeeds.
    		return out.toString("UTF-8");
    	}
    	finally
    	{
    		FileUtils.close(out);
    		GenericLogger.exiting();
    	}
    }

    public static Object getXML( Document doc, Object stream) throws Exception
    {
    	GenericLogger.entering();

		try
		{
			// Dispatches on the runtime type of the target. A null or any other type falls through
			// to the String overload, so the caller then gets the XML text back instead of the
			// target.
			if( stream instanceof File)
	    		return getXML( doc, (File)stream);
	    	else if( stream instanceof OutputStream)
	    		return getXML( doc, (OutputStream)stream);
	    	else if( stream instanceof Writer)
	    		return getXML( doc, (Writer)stream);
			else
				return getXML( doc);
		}
		finally
		{
			GenericLogger.exiting();
    	}
    }

    public static OutputStream getXML( Document doc, OutputStream out) throws Exception
    {
    	GenericLogger.entering();

    	try
    	{
    		getStreamFromDocument( doc, out);
    		return out;
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }

    public static Writer getXML( Document doc, Writer out) throws Exception
    {
    	GenericLogger.entering();

    	try
    	{
    		getStreamFromDocument( doc, out);
    		return out;
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }

	public static File getXML( Document doc, File out) throws Exception
	{
		GenericLogger.entering();

		try
		{
    		getStreamFromDocument( doc, out);
			return out;
		}
		finally
		{
			GenericLogger.exiting();
		}
	}

    /**
     * Get transformer class
     *
     * @return transformer
     */
    public static TransformerFactory getTransformerFactoryInstance()
    {
        return TransformerFactory.newInstance();
    }

    public static Transformer getTransformer() throws TransformerConfigurationException
    {
        // newTransformer() with no stylesheet is the identity transform, so the DOM is copied to
        // the result as it stands. A new factory is created on each call.
        return TransformerFactory.newInstance().newTransformer();
    }

    /**
     * Serialize XML node into string
     *
     * @param node node to transform
     * @return serialized string
     * @throws TransformerException Thrown when a transformer encounters a problem
     */
    public static String getNodeContent( Node node) throws TransformerException
    {
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult( sw);
        DOMSource source = new DOMSource( node);
        // Unlike getStreamFromDocument, this leaves the node and its subtree untouched after
        // serializing.
        getTransformer().transform( source, result);
        return sw.toString();
    }

    public static OutputStream getStreamFromDocument( Document document, OutputStream outStream)
    {
        GenericLogger.entering();
        try
        {
	        // Configuration and transform failures are both logged and rethrown as the unchecked
	        // IllegalStateException, so callers never see a checked TransformerException.
	        getTransformer().transform( new DOMSource( document), new StreamResult( outStream));
        }
        catch(TransformerConfigurationException e)
        {
        	GenericLogger.logStackTrace(e);
	        throw new IllegalStateException(e);
        }
        catch(TransformerException e)
        {
        	GenericLogger.logStackTrace(e);
	        throw new IllegalStateException(e);
        }
        finally
        {
            // This runs even when the transform fails, so after any call the document has lost its
            // content and must not be reused or written again.
            releaseDocument( document);
            GenericLogger.exiting();
        }
        return outStream;
    }

    public static Writer getStreamFromDocument( Document document, Writer outStream)
    {
        GenericLogger.entering();
        try
        {
	        getTransformer().transform( new DOMSource( document), new StreamResult( outStream));
        }
        catch(TransformerConfigurationException e)
        {
        	GenericLogger.logStackTrace(e);
	        throw new IllegalStateException(e);
        }
        catch(TransformerException e)
        {
        	GenericLogger.logStackTrace(e);
	        throw new IllegalStateException(e);
        }
        finally
        {
            releaseDocument( document);
            GenericLogger.exiting();
        }
        return outStream;
    }

    public static File getStreamFromDocument( Document document, File outFile)
    {
        GenericLogger.entering();
        try
        {
        	getTransformer().transform( new DOMSource( document), new StreamResult( outFile));
        }
        catch(TransformerConfigurationException e)
        {
        	GenericLogger.logStackTrace(e);
	        throw new IllegalStateException(e);
        }
        catch(TransformerException e)
        {
        	GenericLogger.logStackTrace(e);
	        throw new IllegalStateException(e);
        }
        finally
        {
            releaseDocument( document);
            GenericLogger.exiting();
        }
        return outFile;
    }

    public static void releaseDocument( Document document)
    {
    	GenericLogger.entering();

    	try
    	{
            if( document != null)
            {
                NodeList list = document.getChildNodes();
                // Only the nodes below each top-level child are removed, never the top-level
                // children themselves, so the list length stays fixed while this loop runs.
                for( int i = 0; i < list.getLength(); i++ )
                {
                    removeNodes( list.item(i));
                }
            }
    	}
    	finally
    	{
            GenericLogger.exiting();
    	}
    }

    static void removeNodes( Node node)
    {
        Node child;
        // Removes children depth-first. For <a><b><c/></b></a>, removeNodes(a) first recurses into
        // b and removes c, then detaches b from a, leaving <a/>.
        while( (child = node.getFirstChild()) != null)
        {
            removeNodes( child);
            node.removeChild( child);
        }
    }

    /**
     * To format an input stream or file
     * @param inputStream - input stream of input file
     * @param outputStream - output stream of out file where the formatted XML is written
     */
    public static void format( Object inputStream, Object outputStream)
    {
        GenericLogger.entering();
        SAXXmlFormatter formatter = new SAXXmlFormatter();
        try
        {
        	// Any exception from the formatter is logged and swallowed, so a failed format leaves
        	// the output partly written or empty, and the caller is not told.
        	formatter.format(inputStream, outputStream);
        }
        catch(Exception e)
        {
        	GenericLogger.logStackTrace(e);
        }
        finally
        {
        	// Runs on success and on failure, so the formatter is always released before this
        	// method returns.
        	formatter.dispose();
        	GenericLogger.exiting();
        }
    }

    /**
     * To format a string as XML
     * @param xml - input string
     * @return formatted string
     */
    public static String formatXML( String xml)
    {
    	GenericLogger.entering();
    	try
    	{
    		// The input length is only the starting capacity. A null xml fails here with
    		// NullPointerException before the formatter is reached.
    		StringBuffer buf = new StringBuffer(xml.length());
    		format(xml, buf);
    		return buf.toString();
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }

    /**
     * To format a string as XML
     * @param xml - input string
     * @param outfile - file to which the formatted xml should be written
     */
    public static void formatXML( String xml, String outfile)
    {
    	GenericLogger.entering();
    	try
    	{
    		// Converts the path to a File and reuses the File overload, so both share the same
    		// logging-only error handling.
    		formatXML(xml, new File(outfile));
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }
    
    /**
     * To format a string as XML
     * @param xml - input string
     * @param outfile - file to which the formatted xml should be written
     */
    public static void formatXML( String xml, File outfile)
    {
    	GenericLogger.entering();
    	try
    	{
    		// The writer is closed only after format returns normally. An exception, including one
    		// from opening the file, is logged and not rethrown.
    		FileWriter stream = new FileWriter(outfile);
    		format(xml, stream);
    		stream.close();
    	}
    	catch(Exception e)
    	{
    		GenericLogger.logStackTrace(e);
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }

}
