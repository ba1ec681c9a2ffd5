/*
 * Reports where classes and jars come from in the running JVM. toHTML writes a whole HTML page to
 * an output object. The page has an optional lookup of a class name typed into its form, with that
 * class's loader chain, and jar lists from the boot, extension and application class paths,
 * following manifest Class-Path entries. It also shows the web application's library and classes
 * directories and the code-source location of a fixed set of application and XML-parser classes.
 * getCalcJarsVersion and getCalcJarsVersionMap give the same fixed-class data as plain text or as
 * manifest properties keyed by jar name. Helpers turn code-source URLs into file paths, read jar
 * manifests and build table rows.
 */
package com.brinera.calcmgr.common;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

/** 
 *  This is a quick and dirty app to show what classpath (or codesource)  
 *  was used to load the classes for any given class name in the classpath 
 * 
 *****************************************************************************/
public class ClassPath
{
    //----------------------------------------------------------------------
    //  instance variables
    //----------------------------------------------------------------------
    private String              separator      = System.getProperty("path.separator");
    /**
     * Reassigned before each of the three path sections in getHTML, each time split on the path
     * separator (';' on Windows, ':' elsewhere). Because toHTML builds a fresh instance per call,
     * two pages being written at once never share it.
     */
    private StringTokenizer     tokenizer;

	private String 				msg 	= "";



    /**
     * Case-sensitive suffix shared by getJars, which filters directory listings with it, and
     * getJarName, which cuts locations just after it.
     */
    private static String JAR_EXTN = ".jar";

    //----------------------------------------------------------------------
    //  getWEBINFLIB()
    //
    //  Find the path to WEB-INF/lib by finding the path to the calc mgr jar 
    //----------------------------------------------------------------------
    private String getWEBINFLIB()
    {      
        // Derives the WEB-INF/lib directory from the code-source location of the server core
        // class. Any failure, including that class being absent, yields null. getHTML treats null
        // as no web library: it skips listing those jars and falls back to the context class
        // loader for the classes section.
        try
        {
            String path = getPathForClass("com.brinera.calcmgr.core.CalcMgrServer");      
            // getPathForClass returns an empty string, not null, when the class has no code
            // source. That case falls through to the index checks below and ends as null because
            // neither marker is found.
            if (path == null)
            {
                return null;
            }

            // Matching is done on a lowercased copy so WEB-INF is found in any letter case, but
            // the substring is cut from the original path so the returned directory keeps its real
            // case.
            String p = path.toLowerCase();      
            int index = p.indexOf("/web-inf/lib");

            if (index == -1)
            {
                // The backslash form is tried only when the forward-slash form is absent.
                index = p.indexOf("\\web-inf\\lib");
            }
        
            if (index == -1)
            {
                return null;
            }

            // 12 is the length of either marker, so the cut ends just after 'lib'. Example:
            // 'file:/srv/app/WEB-INF/lib/core.jar' finds the marker at the slash before WEB-INF.
            // The cut gives 'file:/srv/app/WEB-INF/lib', and removeFilePrefix turns that into
            // '/srv/app/WEB-INF/lib'.
            return removeFilePrefix(path.substring(0, index+12));
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    //----------------------------------------------------------------------
    //  makeHREF()
    //
    //  Make a HREF if the file or directory exists
    //  Else, return it in italics
    //----------------------------------------------------------------------
    private String makeHREF(String filename)
    {
        // Builds one table row for a path, and the existence check picks its style. A missing path
        // gets the listContentNF class, which the page's stylesheet shows in italics, and no link.
        // An existing file or directory becomes a link whose target is the raw path. The result
        // always holds at least the row tags, so callers' emptiness checks on it always pass.
        StringBuilder buf = new StringBuilder();
        File          file      = new File(filename);

        buf.append("<tr>");
        
        if (!file.exists())
        {
            buf.append("<td class=\"listContentNF\">");
            buf.append(filename);
        }
        else
        {
            buf.append("<td class=\"listContent\">");
            buf.append("<a href=\"").append(filename).append("\">");
            buf.append(filename);
            buf.append("</a>");
        }
        
        buf.append("</td></tr>");
        
        return buf.toString();
    }

    //----------------------------------------------------------------------
    //  makeHTML()
    //----------------------------------------------------------------------
    private String makeHTML(String[] text)
    {
        // Wraps each string as its own single-cell row without escaping, so callers can pass
        // ready-made markup such as bold names and red stack traces. An empty array gives an empty
        // string.
        StringBuilder buf = new StringBuilder();

        for (int i=0; i<text.length; i++)
        {
            buf.append("<tr><td class=\"listContent\">");
            buf.append(text[i]);
            buf.append("</td></tr>");
        }

        return buf.toString();
    }

    //----------------------------------------------------------------------
    //  getJars()
    //----------------------------------------------------------------------
    private String getJars(String directoryName)
    {
        // Returns null only when the path does not exist. An existing path that cannot be listed,
        // such as a plain file, makes list() return null, and the method then returns an empty
        // string.
        File directory = new File(directoryName);

        if (!directory.exists())
        {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        File f;
        String[] allFiles = directory.list();
        
        if (allFiles != null)
        {
            for (int i=0; i<allFiles.length; i++)
            {
                // The suffix test is case-sensitive, so a file named 'A.JAR' is skipped. Rows
                // follow the order list() returns, which is not sorted.
                if (allFiles[i].endsWith(ClassPath.JAR_EXTN))
                {
                    // Rebuilding the File against the directory gives the full path, so the row
                    // names and links to the jar itself rather than a bare file name.
                    f = new File(directory, allFiles[i]);
                    buf.append(makeHREF(f.getPath()));
                }
            }
        }
        
        return buf.toString();
    }

    //----------------------------------------------------------------------
    //  getURLS()
    //----------------------------------------------------------------------
    private String getURLS(URLClassLoader loader)
    {
        // Lists every URL of a URL-based class loader as a row. Returns null only if the loader
        // reports no URL array.
        URL[] urls = loader.getURLs();

        if (urls != null)
        {
            StringBuilder buf = new StringBuilder();
            
            for (URL url : urls)
            {
                String urlText = url.toString();
                
                try
                {
                    // Decoding turns escapes such as '%20' back into characters, so the existence
                    // check in makeHREF sees the real file name. URLDecoder also turns '+' into a
                    // space. If decoding fails, the raw URL text is kept.
                    urlText = URLDecoder.decode(urlText, "UTF-8");
                }
                catch (Throwable t)
                {
                    ;
                }

                buf.append(makeHREF(removeFilePrefix(urlText)));
            }

            return buf.toString();
        }

        return null;
    }

    //----------------------------------------------------------------------
    //  getPathForClass()
    //----------------------------------------------------------------------
    private String getPathForClass(String className) throws Throwable
    {
        // Class.forName with one argument uses this class's loader and runs the class's static
        // initialization. A missing class throws ClassNotFoundException, which every caller
        // catches.
        return getPathForClass(Class.forName(className));
    }
    
    //----------------------------------------------------------------------
    //  getPathForClass()
    //----------------------------------------------------------------------
    private String getPathForClass(Class<?> qc) throws Throwable
    {
        // The code source is the jar or directory the class was loaded from. Classes from the
        // bootstrap loader may have none, and then an empty string is returned rather than null,
        // which callers treat as location unknown.
        CodeSource source = qc.getProtectionDomain().getCodeSource();
    
        if (source != null)
        {
            URL location = source.getLocation();
            // Returned as URL text that still carries its scheme, for example
            // 'file:/opt/app/lib/core.jar'. removeFilePrefix and getJarName strip the scheme when
            // a file path is needed.
            return location.toString();
        }
        
        return "";
    }

    //---------------------------------------------------------------
    //  removeFilePrefix()
    //---------------------------------------------------------------
    private String removeFilePrefix(String text)
    {
        // Turns URL-like text into a file path by dropping everything up to and including the
        // first 'file:' marker. The backslash form is tried first. Text with neither marker comes
        // back unchanged, so plain paths pass through.
        String s = "file:\\";
        int    i = text.indexOf(s);
    
        if (i >= 0)
        {
            return text.substring(i+s.length());
        }
    
        s = "file:/";
        i = text.indexOf(s);
    
        if (i >= 0)
        {
            String rest = text.substring(i+s.length());
            // A drive letter puts ':' at index 1, so the rest is already absolute; otherwise the
            // slash consumed by the marker is put back. Example: 'file:/C:/apps/a.jar' gives
            // 'C:/apps/a.jar', while 'file:/opt/a.jar' gives '/opt/a.jar'. indexOf finds the
            // marker anywhere, so 'jar:file:/opt/a.jar!/' gives '/opt/a.jar!/'.
            return (rest.indexOf(':') == 1) ? rest : "/" + rest;
        }
    
        return text;
    }

    //---------------------------------------------------------------
    //  getJarName()
    //---------------------------------------------------------------
    private String getJarName(String jarName)
    {
        // Reduces a code-source location to the path of its jar file. Returns null when the text
        // has no '.jar' after position 0, as for a classes directory.
        jarName = removeFilePrefix(jarName);

        //  Strip off anything after the .jar extension
        int index = jarName.indexOf(JAR_EXTN);
        
        if (index > 0)
        {
            // Cutting right after the first '.jar' drops any nested-entry suffix:
            // '/opt/a.jar!/x/Y.class' becomes '/opt/a.jar'.
            jarName = jarName.substring(0, index+JAR_EXTN.length());
            return jarName;
        }
        
        return null;
    }

    //----------------------------------------------------------------------
    //  getJarImplementVersion()
    //
    //  Return the Build entry from the manifest of the jar
    //----------------------------------------------------------------------
    private String getJarImplementVersion(String jarName) throws Throwable
    {
        // Takes a code-source location, not a bare jar name. Returns the value of the manifest's
        // 'Build' main attribute, matched without regard to case. Returns null when the location
        // is not a jar, the jar has no manifest, or no such attribute exists. Errors from opening
        // the jar reach the caller.
        jarName = getJarName(jarName);

        if (jarName != null)
        {
            JarFile jarFile = null;

            try
            {
                jarFile = new JarFile(jarName);
                Manifest manifest = jarFile.getManifest();
       
                if (manifest != null)
                {
                    Attributes attributes = manifest.getMainAttributes();
    
                    for (Iterator<?> it = attributes.keySet().iterator(); it.hasNext(); )
                    {
                        // Each key is an Attributes.Name; its text form is used both for the
                        // lookup and for the comparison. The first matching key wins.
                        String entry     = it.next().toString();
                        String entryData = attributes.getValue(entry.toString());
                
                        if (entry.toString().equalsIgnoreCase("Build"))
                        {
                            return entryData;
                        }
                    }
                }
            }
            finally
            {
                // The close call sits in finally, so it runs on every path out of the try: the
                // early return of a found value, the normal end, and an exception while reading
                // the manifest.
                FileUtils.close(jarFile);
            }
        }

        return null;
    }

    //----------------------------------------------------------------------
    //  getClassPathFromJar()
    //
    //  Add all entries specified by the class-path entry in the manifest
    //----------------------------------------------------------------------
    private List<String> getClassPathFromJar(String jarName, List<String> list)
    {
        // Appends each space-separated token of the manifest's 'Class-Path' main attribute to the
        // given list and returns that same list. Every failure is swallowed, such as a directory
        // or a missing file where a jar was expected. The list then keeps whatever was added
        // before the failure.
        try
        {
            JarFile jarFile = null;

            try
            {
                jarFile = new JarFile(jarName);
                Manifest manifest = jarFile.getManifest();
       
                if (manifest != null)
                {
                    Attributes attributes = manifest.getMainAttributes();
    
                    for (Iterator<?> it = attributes.keySet().iterator(); it.hasNext(); )
                    {
                        String entry     = it.next().toString();
                        String entryData = attributes.getValue(entry.toString());
                            
                        if (entry.toString().equalsIgnoreCase("Class-Path"))
                        {
                            // Tokens are the relative entries exactly as written in the manifest.
                            // addJarsFromClassPath resolves them against the jar's directory.
                            StringTokenizer tokenizer = new StringTokenizer(entryData, " ");
                
                            while (tokenizer.hasMoreTokens())
                            {
                                list.add(tokenizer.nextToken());
                            }
                        }
                    }
                }
            }
            finally
            {
                FileUtils.close(jarFile);
            }
        }
        catch (Throwable t)
        {
            ;
        }

        return list;
    }

    //----------------------------------------------------------------------
    //  addJarsFromClassPath()
    //
    //  Add all jars specified by the class-path entry in the manifest
    //  and recurse
    //----------------------------------------------------------------------
    private void addJarsFromClassPath(String jarName, ArrayList<String> list, Map<String, String> map)
    {
        // Adds a class-path entry and then, depth first, every jar its manifest Class-Path
        // reaches. The map is keyed by the lowercased path, so a file seen twice in any letter
        // case is listed once, and a cycle of jars naming each other stops. The list keeps
        // discovery order. Example: 'lib/a.jar' with Class-Path 'b.jar ../c.jar' yields a.jar,
        // then b.jar and everything b.jar names, then c.jar, all as canonical paths.
        String jarFileName = jarName;

        try
        {
            // The canonical form resolves '..' and links, so different spellings of one file share
            // a key. If canonicalizing throws, the entry is used as given.
            jarFileName = new File(jarName).getCanonicalPath();
        }
        catch (Throwable t)
        {
            ;
        }

        // The top-level entry is recorded before its manifest is read. If one of its nested jars
        // names it back, that reference is then already a duplicate.
        if (!map.containsKey(jarFileName.toLowerCase()))
        {
            map.put(jarFileName.toLowerCase(), jarFileName);
            list.add(jarFileName);
        }

        ArrayList<String> l = new ArrayList<String>();

        getClassPathFromJar(jarName, l);

        // Class-Path entries are relative to the directory holding the jar, so each is joined to
        // this parent before canonicalizing.
        String jarParent = new File(jarName).getParent();
        String value, key;
        
        for (int i=0; i<l.size(); i++)
        {
            value = l.get(i);

            if (value != null && value.length() != 0)
            {
                File f = new File(jarParent + File.separator + value);

                try
                {
                    value = f.getCanonicalPath();
                }
                catch (Throwable t)
                {
                    // Fallback when canonicalizing throws. getAbsolutePath resolves against the
                    // working directory but leaves '..' segments in place.
                    value = f.getAbsolutePath();
                }

                key = value.toLowerCase();
                
                // Only new paths are recorded and followed. The recursive call canonicalizes the
                // same file again, finds it already in the map, and goes straight on to that jar's
                // own Class-Path entries.
                if (!map.containsKey(key))
                {
                    map.put(key, value);
                    list.add(value);
                    addJarsFromClassPath(f.getAbsolutePath(), list, map);
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //  getCalcJar()
    //
    //  Get the jar manifest properties for the given class name
    //----------------------------------------------------------------------
    private Properties getCalcJar(Map<String, Properties> map, String className, String jarName)
    {
        // Loads the class and records its code-source location under 'path'. Then copies the jar's
        // main manifest attributes into the same Properties and stores them in the map under the
        // given jar name. On any failure, a missing class or an unreadable jar, the map is left
        // unchanged and null is returned.
        String path = "";
        
        try
        {
            Properties p = new Properties();

            path = getPathForClass(className);
            p.setProperty("path", path);

            getJarManifestProperties(path, p);
       
            map.put(jarName, p);
            return p;
        }
        catch (Throwable t)
        {
            ;
        }
        
        return null;
    }

    //----------------------------------------------------------------------
    //  getCalcJarFromPath()
    //
    //  Get the jar manifest properties given the path to it
    //----------------------------------------------------------------------
    private void getCalcJarFromPath(Map<String, Properties> map, String path, String jarName)
    {
        try
        {
            // Works like the class-based lookup but takes the jar location directly, so it can
            // read a jar that no class named here is loaded from. Failures are swallowed and
            // nothing is stored.
            Properties p = new Properties();

            p.setProperty("path", path);

            getJarManifestProperties(path, p);
       
            map.put(jarName, p);
        }
        catch (Throwable t)
        {
            ;
        }
    }

    //----------------------------------------------------------------------
    //  getJarManifestProperties()
    //
    //  Get the manifest properties for a jar file
    //----------------------------------------------------------------------
    private void getJarManifestProperties(String jarName, Properties p) throws Throwable
    {
        // Copies every main manifest attribute into p as name/value strings. Nothing is copied
        // when the location is not a jar or the jar has no manifest. Errors from opening the jar
        // go to the caller, and the close call in finally runs either way.
        jarName = getJarName(jarName);

        if (jarName != null)
        {
            JarFile jarFile = null;

            try
            {
                jarFile = new JarFile(jarName);
                Manifest manifest = jarFile.getManifest();
       
                if (manifest != null)
                {
                    Attributes attributes = manifest.getMainAttributes();
    
                    for (Iterator<?> it = attributes.keySet().iterator(); it.hasNext(); )
                    {
                        String entry     = it.next().toString();
                        String entryData = attributes.getValue(entry.toString());
                            
                        p.setProperty(entry, entryData);
                    }
                }
            }
            finally
            {
                FileUtils.close(jarFile);
            }
        }
    }

    //----------------------------------------------------------------------
    //  getCalcJar()
    //
    //  Get the jar location and build for the given class name
    //----------------------------------------------------------------------
    private void getCalcJar(StringBuilder buf, String className, String jarName, boolean html)
    {
        // Appends one report line for a class: the jar name, its Build value, and the location it
        // was loaded from. In HTML mode the line becomes a table row. In text mode lines are
        // joined with newlines, with none before the first.
        String path = "";
        String version = null;
        
        try
        {
            path = getPathForClass(className);
            // The path is assigned before the version is read, so when only the manifest read
            // fails, text mode still reports the location.
            version = getJarImplementVersion(path);
        }
        catch (Throwable t)
        {
            // Only HTML mode shows the failure, replacing the path with the stack trace. CRLF is
            // replaced before bare LF; in the other order each CRLF would leave a stray carriage
            // return before its <BR>.
            if (html)
            {
                StringWriter writer = new StringWriter();
                t.printStackTrace(new PrintWriter(writer));
                path = writer.toString();
                path = path.replaceAll("\r\n", "<BR>");
                path = path.replaceAll("\n", "<BR>");
                path = "<font color=\"red\">" + path + "</font>";
            }
        }
        
        if (version == null)
        {
            // A jar without a Build attribute, a class not loaded from a jar, and a failed lookup
            // all show as 'Unknown'. Example text line: 'core.jar (Unknown) loaded from:
            // file:/opt/app/classes/'.
            version = "Unknown";
        }
        
        if (path == null)
        {
            path = "";
        }

        if (html)
        {
            buf.append(makeHTML(new String[] { "<b>" + jarName + "</b> (<i>" +
                                               version + "</i>) <font color=\"blue\">loaded from:</font> "  +
                                               path }));
        }
        else
        {
            if (buf.length() > 0)
            {
                buf.append("\n");
            }
            
            buf.append(jarName + " (" + version + ") loaded from: " + path);
        }
    }

    //----------------------------------------------------------------------
    //  getCalcJar()
    //
    //  Get the jar name for the given class
    //----------------------------------------------------------------------
    private void getCalcJar(StringBuilder buf, Class<?> cl, String context)
    {
        // Reports where an already loaded class came from, as an HTML row labelled with context.
        // The jar path is preferred. A location that is not a jar, such as a classes directory, is
        // shown as the raw code-source URL. An empty location, as for bootstrap classes, becomes a
        // red notice naming the class. A failure shows the stack trace in red, as in the other
        // overload.
        String path;
        String clpath  = "";
        
        try
        {
            clpath = getPathForClass(cl);
            path   = getJarName(clpath);
        }
        catch (Throwable t)
        {
            StringWriter writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            path = writer.toString();
            path = path.replaceAll("\r\n", "<BR>");
            path = path.replaceAll("\n", "<BR>");
            path = "<font color=\"red\">" + path + "</font>";
        }
        
        if (path == null)
        {
            // getJarName returns null for non-jar locations, so the unmodified code-source text is
            // used instead.
            path = clpath;
        }
        
        if (path == null || path.length() == 0)
        {
            path = "<font color=\"red\">Jar location could not be located for class: " + cl.getName() + "</font>";
        }

        buf.append(makeHTML(new String[] { "<b>" + context + "</b><font color=\"blue\"> loaded from:</font> "  +  path }));
    }

    //----------------------------------------------------------------------
    //  getCalcJarsVersionMap()
    //----------------------------------------------------------------------
    public Map<String, Properties> getCalcJarsVersionMap()
    {
        // Builds a map from fixed jar names to their manifest properties plus a 'path' entry, one
        // lookup per marker class. A jar whose class cannot be loaded, or whose file cannot be
        // read, is missing from the map, so callers must expect fewer keys than lookups.
        Map<String, Properties> map = new HashMap<String, Properties>();

        getCalcJar(map, "com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse", "calcmgrparser.jar");
        
        Properties p = getCalcJar(map, "com.brinera.calcmgr.metadata.IApplication", "calcmgrcommon.jar");

        if (p != null)
        {
            String path = p.getProperty("path");
        
            // Reuses the common jar's path to reach a jar in the same directory that has no marker
            // class here. The file name is swapped by plain text replacement, which changes every
            // occurrence of that name anywhere in the path. This step runs only when the common
            // jar's lookup succeeded.
            path = path.replace("calcmgrcommon.jar", "calcmgr.jar");
        
            getCalcJarFromPath(map, path, "calcmgr.jar");
        }
        getCalcJar(map, "com.brinera.calcmgr.web.util.WebAppListener", "calcmgrui.jar");
        getCalcJar(map, "com.brinera.calcmgr.abl.core.session.SessionObject", "calcmgrabl.jar");
        getCalcJar(map, "com.brinera.calcmgr.core.CalcMgrServer", "calcmgrserver.jar");
        getCalcJar(map, "com.oracle.oui.adf.faces.common.BasicComponent", "oui-custom-components.jar");

        return map;
    }

    //----------------------------------------------------------------------
    //  getCalcJarsVersion()
    //----------------------------------------------------------------------
    public String getCalcJarsVersion()
    {
        // Plain-text form of the same six lookups, one line per jar in a fixed order. Failures
        // show the build as 'Unknown' and, when the class itself was not found, an empty location
        // instead of a stack trace.
        StringBuilder buf = new StringBuilder();
        
        getCalcJar(buf, "com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse", "calcmgrparser.jar", false);
        getCalcJar(buf, "com.brinera.calcmgr.metadata.IApplication", "calcmgrcommon.jar", false);
        getCalcJar(buf, "com.brinera.calcmgr.web.util.WebAppListener", "calcmgrui.jar", false);
        getCalcJar(buf, "com.brinera.calcmgr.abl.core.session.SessionObject", "calcmgrabl.jar", false);
        getCalcJar(buf, "com.brinera.calcmgr.core.CalcMgrServer", "calcmgrserver.jar", false);
        getCalcJar(buf, "com.oracle.oui.adf.faces.common.BasicComponent", "oui-custom-components.jar", false);

        return buf.toString();
    }

    //----------------------------------------------------------------------
    //  getCalcJars()
    //----------------------------------------------------------------------
    private String getCalcJars()
    {
        // HTML rows for the six fixed classes. After them come rows for the classes that the
        // runtime's XML factories actually create, which show which parser, document and
        // transformer implementations are in use.
        StringBuilder buf = new StringBuilder();

        getCalcJar(buf, "com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse", "calcmgrparser.jar", true);
        getCalcJar(buf, "com.brinera.calcmgr.metadata.IApplication", "calcmgrcommon.jar", true);
        getCalcJar(buf, "com.brinera.calcmgr.web.util.WebAppListener", "calcmgrui.jar", true);
        getCalcJar(buf, "com.brinera.calcmgr.abl.core.session.SessionObject", "calcmgrabl.jar", true);
        getCalcJar(buf, "com.brinera.calcmgr.core.CalcMgrServer", "calcmgrserver.jar", true);
        getCalcJar(buf, "com.oracle.oui.adf.faces.common.BasicComponent", "oui-custom-components.jar", true);
        

        // Each probe has its own try, so one failing probe drops only its own row. Catching
        // Throwable also covers the factory configuration failures, which are Errors rather than
        // Exceptions.
        try
        {
            getCalcJar(buf, DocumentBuilderFactory.newInstance().getClass(), "DocumentBuilderFactory");
        }
        catch (Throwable t)
        {
            ;
        }

        try
        {
            getCalcJar(buf, DocumentBuilderFactory.newInstance().newDocumentBuilder().getClass(), "DocumentBuilder");
        }
        catch (Throwable t)
        {
            ;
        }

        try
        {
            getCalcJar(buf, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().getClass(), "Xml Document");
        }
        catch (Throwable t)
        {
            ;
        }

        try
        {
            getCalcJar(buf, TransformerFactory.newInstance().getClass(), "TransformerFactory");
        }
        catch (Throwable t)
        {
            ;
        }

        try
        {
            getCalcJar(buf, TransformerFactory.newInstance().newTransformer().getClass(), "Transformer");
        }
        catch (Throwable t)
        {
            ;
        }

        // The SAX probes depend on each other. If the factory cannot be made, spf stays null, so
        // the parser probe fails and is skipped. Likewise, a null saxParser makes the reader probe
        // fail and be skipped.
        SAXParserFactory spf        = null;
        SAXParser        saxParser  = null;

        try
        {
            spf = SAXParserFactory.newInstance();
            getCalcJar(buf, spf.getClass(), "SAXParserFactory");
        }
        catch (Throwable t)
        {
            ;
        }

        try
        {
            saxParser  = spf.newSAXParser();
            getCalcJar(buf, saxParser.getClass(), "SAXParser");
        }
        catch (Throwable t)
        {
            ;
        }

        try
        {
            getCalcJar(buf, saxParser.getXMLReader().getClass(), "SAX XML Reader");
        }
        catch (Throwable t)
        {
            ;
        }

        return buf.toString();
    }

    //----------------------------------------------------------------------
    //  toHTML()
    //----------------------------------------------------------------------
    public static Object toHTML(Object out, String classname)
    {
        // Static entry point. A new instance per call keeps the tokenizer field private to one
        // page. The page is written to out through StreamWriter and the same out object is
        // returned. The class lookup section appears only when Util.isEmpty reports classname as
        // non-empty.
        ClassPath path = new ClassPath();

        return path.getHTML(out, classname);
    }
    
    //----------------------------------------------------------------------
    //  getHTML()
    //----------------------------------------------------------------------
    private Object getHTML(Object out, String classname)
    {
        // Writes the page in a fixed order. The sections are: the lookup form, the optional
        // requested-class section, this class's loader chain, the boot, extension and application
        // class paths, the web classes directory, and the fixed jar report. The outer handler
        // swallows every Throwable. A failure partway therefore ends the page at that point, and
        // out is still returned.
        try
        {
            StreamWriter.writeln(out, "<html>");    
            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "<head>");
            StreamWriter.writeln(out, "<title>WebLogic Classpath Tester</title>");
            StreamWriter.writeln(out, "</head>");
            StreamWriter.writeln(out, "");

            StreamWriter.writeln(out, "<style>");
            StreamWriter.writeln(out, "a              { text-decoration: underline; color: #336699; }");
            StreamWriter.writeln(out, "a:hover        { text-decoration: none; color: #cc0000; }");
            StreamWriter.writeln(out, "td             { font-family: verdana, arial,helvetica; color: #333333; font-size: 10pt; }");
            StreamWriter.writeln(out, ".pageTitle     { color: #FFFFFF; font-size: 14pt; line-height: 20pt; text-align: center; background-color: #000000; }");
            StreamWriter.writeln(out, ".sectionTitle  { color: #FFFFFF; font-size: 10pt; line-height: 15pt; font-weight: bold; padding-left: 10px; background-color: #000000; }");
            StreamWriter.writeln(out, ".listContent   { padding-left: 10px; padding-right: 10px; vertical-align: top; background-color: #EEEEEE; }");
            StreamWriter.writeln(out, ".listContentNF { padding-left: 10px; vertical-align: top; background-color: #EEEEEE; font-style: italic; }");
            StreamWriter.writeln(out, ".errMsg        { padding-left: 10px; padding-right: 10px; text-align: center; vertical-align: top; background-color: #EEEEEE; font-style: italic; color: #CC3333; font-weight: bold; }");
            StreamWriter.writeln(out, "</style>");
            StreamWriter.writeln(out, "");

            //  body
            StreamWriter.writeln(out, "<body bgcolor=\"#FFFFFF\" text=\"#333333\" topmargin=\"0\" leftmargin=\"0\" marginheight=\"0\" marginwidth=\"0\">");
            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "<!-- center -->");
            StreamWriter.writeln(out, "<br>");
            StreamWriter.writeln(out, "<table cellpadding=\"0\" cellspacing=\"2\" border=\"0\" width=\"80%\" bgcolor=\"#003366\">");
            StreamWriter.writeln(out, "  <tr>");
            StreamWriter.writeln(out, "    <td class=\"pageTitle\">Classpath Tester</td>");
            StreamWriter.writeln(out, "  </tr>");
            StreamWriter.writeln(out, "  <tr>");
            StreamWriter.writeln(out, "    <td bgcolor=\"#FFFFFF\">");
            StreamWriter.writeln(out, "      <table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" border=\"0\">");
            StreamWriter.writeln(out, "        <tr>");
            StreamWriter.writeln(out, "          <td>&nbsp;</td>");
            StreamWriter.writeln(out, "        </tr>");
            StreamWriter.writeln(out, "        <tr>");
            StreamWriter.writeln(out, "          <td align=\"center\">");
            StreamWriter.writeln(out, "            <form action=\"Classpath.jsp\" method=\"POST\">");
            StreamWriter.writeln(out, "              <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" bgcolor=\"#003366\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                  <td bgcolor=\"#FFFFFF\">");
            StreamWriter.writeln(out, "                    <table cellpadding=\"1\" cellspacing=\"0\" border=\"0\">");
            StreamWriter.writeln(out, "                      <tr>");
            StreamWriter.writeln(out, "                        <td><b>Class to load:</b></td>");
            StreamWriter.writeln(out, "                        <td><input type=\"text\" name=\"classname\"></td>");
            StreamWriter.writeln(out, "                        <td><INPUT TYPE=\"submit\" VALUE=\"Submit\"></td>");
            StreamWriter.writeln(out, "                      </tr>");
            StreamWriter.writeln(out, "                    </table>");
            StreamWriter.writeln(out, "                  </td>");
            StreamWriter.writeln(out, "                </tr>");
            StreamWriter.writeln(out, "              </table>");
            StreamWriter.writeln(out, "            </form>");
            StreamWriter.writeln(out, "            </td>");
            StreamWriter.writeln(out, "        </tr>");
            StreamWriter.writeln(out, "");

            //----------------------------------------------------------------------
            //  First, try to find the specified class name
            //----------------------------------------------------------------------
            if (!Util.isEmpty(classname))
            {
                try
                {
                    // Passing false for initialize runs none of the requested class's static
                    // initializers. Using this class's own loader shows what this application can
                    // see. Surrounding blanks are trimmed from the typed name.
                    Class<?> c = Class.forName(classname.trim(), false, getClass().getClassLoader());

                    StreamWriter.writeln(out, "");
                    StreamWriter.writeln(out, "        <tr>");
                    StreamWriter.writeln(out, "          <td align=\"center\">");
                    StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
                    StreamWriter.writeln(out, "              <tr>");
                    StreamWriter.writeln(out, "                <td colspan=\"2\" class=\"sectionTitle\">");
                    StreamWriter.writeln(out, "                        Successfully loaded class:&nbsp ");
                    StreamWriter.write(out, c.getName());
                    StreamWriter.writeln(out, "");
                    StreamWriter.writeln(out, "                </td>");
                    StreamWriter.writeln(out, "              </tr>");
                    StreamWriter.writeln(out, "              <tr>");
                    StreamWriter.writeln(out, "                <td class=\"listContent\">");
                    StreamWriter.writeln(out, "                  ClassLoader: ");
                    StreamWriter.writeln(out, "                </td>");
                    StreamWriter.writeln(out, "                <td class=\"listContent\">");
                    StreamWriter.writeln(out, "                  ");
                    // A null loader means the bootstrap loader, which has no Java object whose
                    // class could be named.
                    StreamWriter.write(out, c.getClassLoader() == null ? "Bootstrap classloader" : c.getClassLoader().getClass().getName());
                    StreamWriter.writeln(out, "");
                    StreamWriter.writeln(out, "                </td>");
                    StreamWriter.writeln(out, "              </tr>");
                    StreamWriter.writeln(out, "");

                    // The walk starts at the parent because the row above already shows the
                    // class's own loader. A bootstrap-loaded class has no parent chain at all.
                    ClassLoader loader = c.getClassLoader() == null ? null : c.getClassLoader().getParent();

                    boolean        firstTime = true;

                    // The first parent shares the row holding the 'Parent(s):' label; each later
                    // one gets a new row with a blank label cell. The 'Bootstrap classloader' cell
                    // is written after the loop, since getParent returns null rather than an
                    // object for the bootstrap loader. With no parents, it shares the label row.
                    StreamWriter.writeln(out, "<tr><td class=\"listContent\">Parent(s):</td>");

                    while (loader != null)
                    {
                        if (firstTime)
                        {
                            firstTime = false;
                        }
                        else
                        {
                            StreamWriter.writeln(out, "<tr><td class=\"listContent\">&nbsp;</td>");
                        }

                        StreamWriter.writeln(out, "<td class=\"listContent\">");
                        StreamWriter.writeln(out, loader.getClass().getName());
                        StreamWriter.writeln(out, "</td></tr>");

                        loader = loader.getParent();
                    }

                    if (!firstTime)
                    {
                        StreamWriter.writeln(out, "<tr><td class=\"listContent\">&nbsp;</td>");
                    }

                    StreamWriter.writeln(out, "<td class=\"listContent\">Bootstrap classloader</td></tr>");

                    //----------------------------------------------------------------------
                    //  Find the physical location of the class if possible
                    //----------------------------------------------------------------------
                    String resourceName = classname;

                    if (!resourceName.startsWith("/"))
                    {
                        resourceName = "/" + resourceName;
                    }

                    resourceName = resourceName.replace('.', '/');
                    resourceName += ".class";

                    // The resource is looked up through this class's loader. url.getFile keeps the
                    // path part, which for a class inside a jar looks like
                    // 'file:/opt/a.jar!/java/lang/String.class'.
                    URL url = getClass().getResource(resourceName);

                    if (url != null)
                    {
                        StreamWriter.writeln(out, "<tr>");
                        StreamWriter.writeln(out, "<td class=\"listContent\">Class found in file: </td>");
                        StreamWriter.writeln(out, "<td class=\"listContent\">" + url.getFile() + "</td></tr>");
                    }

                    StreamWriter.writeln(out, "</table>");
                }
                catch (ClassNotFoundException cnfException)
                {
                    StreamWriter.writeln(out, "<tr><td class=\"listContentNF\">");
                    // The typed name is echoed into the page only after fixClassName has replaced
                    // its angle brackets.
                    StreamWriter.writeln(out, "ClassNotFoundException loading class: " + fixClassName(classname));
                    StreamWriter.writeln(out, "</td></tr>");
                }
                catch (Exception e)
                {
                    // For any other Exception, the class is tried once more with the one-argument
                    // Class.forName, untrimmed and with initialization. If that gives a code
                    // source, the location is shown; otherwise a generic message is written.
                    // LinkageError and other Errors are not Exceptions, so they go to the outer
                    // handler instead.
                    boolean loaded = false;
                    
                    try
                    {
                        Class<?> qc = Class.forName(classname);
                        CodeSource source = qc.getProtectionDomain().getCodeSource();
                        
                        if (source != null)
                        {
                            URL location = source.getLocation();
                            StreamWriter.writeln(out, "<tr><td class=\"listContentNF\">");
                            StreamWriter.writeln(out, "Loaded class from: " + location.toString());
                            StreamWriter.writeln(out, "</td></tr>");
                            loaded = true;
                        }
                        
                    }
                    catch (Throwable t)
                    {
                        ;
                    }
                    
                    if (!loaded)
                    {
                        StreamWriter.writeln(out, "<tr><td class=\"listContentNF\">");
                        StreamWriter.writeln(out, "Exception loading class: " + fixClassName(classname));
                        StreamWriter.writeln(out, "</td></tr>");
                    }
                }

                StreamWriter.writeln(out, "</td>");
                StreamWriter.writeln(out, "</tr>");
                StreamWriter.writeln(out, "<tr><td>&nbsp;</td></tr>");
            }

            //----------------------------------------------------------------------
            //  Second, find the classloaders for the JSP
            //----------------------------------------------------------------------
            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "    <tr>");
            StreamWriter.writeln(out, "        <td align=\"center\">");
            StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td colspan=2 class=\"sectionTitle\">Classloaders for this JSP</td>");
            StreamWriter.writeln(out, "                </tr>        ");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td class=\"listContent\">ClassLoader: </td>");
            StreamWriter.writeln(out, "                    <td class=\"listContent\">");
            StreamWriter.write(out, getClass().getClassLoader().getClass().getName());
            StreamWriter.writeln(out, "</td>");
            StreamWriter.writeln(out, "                </tr>");

            // Same row layout as the requested-class chain. The first parent shares the
            // 'Parent(s):' row, and the bootstrap loader closes the list.
            ClassLoader loader = getClass().getClassLoader().getParent();

            boolean        firstTime = true;

            StreamWriter.writeln(out, "<tr><td class=\"listContent\">Parent(s):</td>");

            while (loader != null)
            {
                if (firstTime)
                {
                    firstTime = false;
                }
                else
                {
                    StreamWriter.writeln(out, "<tr><td class=\"listContent\">&nbsp;</td>");
                }

                StreamWriter.writeln(out, "<td class=\"listContent\">");
                StreamWriter.writeln(out, loader.getClass().getName());
                StreamWriter.writeln(out, "</td></tr>");

                loader = loader.getParent();
            }

            if (!firstTime)
            {
                StreamWriter.writeln(out, "<tr><td class=\"listContent\">&nbsp;</td>");
            }

            StreamWriter.writeln(out, "<td class=\"listContent\">Bootstrap classloader</td></tr>");

            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "            </table>");
            StreamWriter.writeln(out, "        </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "");

            //----------------------------------------------------------------------
            //  Third, find all jars from sun.boot.class.path
            //----------------------------------------------------------------------
            StreamWriter.writeln(out, "    <tr>");
            StreamWriter.writeln(out, "        <td align=\"center\">");
            StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td class=\"sectionTitle\">Boot Classes <i>(from sun.boot.class.path)</i></td>");
            StreamWriter.writeln(out, "                </tr>        ");

            // The empty default means that on a runtime that doesn't define this property, no
            // tokens are produced and the section holds only its title.
            String bootClasspath = System.getProperty("sun.boot.class.path", "");

            tokenizer = new StringTokenizer(bootClasspath, separator);

            // The list and map serve both the boot and the application sections and are cleared
            // between them, so duplicates are removed only within a section.
            ArrayList<String>      list = new ArrayList<String>();
            Map<String, String> map  = new HashMap<String, String>();
            String         s, token;

            while (tokenizer.hasMoreTokens())
            {
                token = tokenizer.nextToken();
                
                if (token != null && token.length() > 0)
                {
                    // Each entry is expanded through manifest Class-Path references before
                    // anything is written, so jars reached indirectly appear right after the jar
                    // that names them.
                    addJarsFromClassPath(token, list, map);
                }
            }

            for (int i=0; i<list.size(); i++)
            {
                s = list.get(i);

                if (s != null && s.length() > 0)
                {
                    s = makeHREF(s);

                    if (s != null && s.length() > 0)
                    {
                        StreamWriter.writeln(out, s);
                    }
                }
            }

            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "            </table>");
            StreamWriter.writeln(out, "        </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "");

            //----------------------------------------------------------------------
            //  Fourth, find all jars from java.ext.dirs
            //----------------------------------------------------------------------
            StreamWriter.writeln(out, "    <tr>");
            StreamWriter.writeln(out, "        <td align=\"center\">");
            StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td class=\"sectionTitle\">Extension Classes <i>(from java.ext.dirs)</i></td>");
            StreamWriter.writeln(out, "                </tr>        ");

            String extensionClasspath = System.getProperty("java.ext.dirs", "");

            // Extension entries are directories, so each is expanded by getJars into its .jar
            // files instead of being followed through manifests. A directory that does not exist
            // contributes nothing.
            tokenizer = new StringTokenizer(extensionClasspath, separator);

            while (tokenizer.hasMoreTokens())
            {
                token = tokenizer.nextToken();

                if (token != null && token.length() > 0)
                {
                    token = getJars(token);

                    if (token != null && token.length() > 0)
                    {
                        StreamWriter.writeln(out, token);
                    }
                }
            }

            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "            </table>");
            StreamWriter.writeln(out, "        </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "");

            //----------------------------------------------------------------------
            //  Fifth, find all jars from java.class.path entry
            //----------------------------------------------------------------------
            StreamWriter.writeln(out, "    <tr>");
            StreamWriter.writeln(out, "        <td align=\"center\">");
            StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td class=\"sectionTitle\">Application Classes <i>(from java.class.path)</i></td>");
            StreamWriter.writeln(out, "                </tr>        ");

            // Unlike the two properties above, this one is read without a default.
            String systemClasspath = System.getProperty("java.class.path");

            tokenizer = new StringTokenizer(systemClasspath, separator);

            list.clear();
            map.clear();

            while (tokenizer.hasMoreTokens())
            {
                token = tokenizer.nextToken();
                
                if (token != null && token.length() > 0)
                {
                    addJarsFromClassPath(token, list, map);
                }
            }

            for (int i=0; i<list.size(); i++)
            {
                token = list.get(i);

                if (token != null && token.length() > 0)
                {
                    StreamWriter.writeln(out, makeHREF(token));
                }
            }

            // path is computed here and reused by the next section, which derives WEB-INF/classes
            // from it, so this lookup must stay ahead of that section. The web library jars are
            // added to this list directly, without manifest expansion or duplicate checks against
            // the entries above.
            String path = getWEBINFLIB();
            
            if (path != null)
            {
                StreamWriter.writeln(out, getJars(path));
            }

            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "            </table>");
            StreamWriter.writeln(out, "        </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "");

            //----------------------------------------------------------------------
            //  Sixth, find the WEB-INF directory
            //----------------------------------------------------------------------
            StreamWriter.writeln(out, "    <tr>");
            StreamWriter.writeln(out, "        <td align=\"center\">");
            StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td class=\"sectionTitle\">WEB-INF Classes</td>");
            StreamWriter.writeln(out, "                </tr>        ");
            StreamWriter.writeln(out, "");

            if (path != null)
            {
                // The parent of WEB-INF/lib is WEB-INF. The 'classes' directory under it is then
                // shown, in italics without a link when it does not exist.
                path = new File(path).getParent();
            }

            if (path == null)
            {
                // Without a WEB-INF location, the context class loader's URLs are listed instead
                // when that loader is URL based. Any other kind of loader gives a 'Not found' row.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                
                if (cl instanceof URLClassLoader)
                {
                    StreamWriter.writeln(out, getURLS((URLClassLoader)cl));
                }
                else
                {
                    StreamWriter.writeln(out, "<tr><td class=\"listContentNF\">Not found</td>");
                }
            }
            else
            {
                File webInf = new File(path);
                File classes = new File(webInf, "classes");

                //  Show the /WEB-INF/classes directory
                StreamWriter.writeln(out, makeHREF(classes.getPath()));
            }

            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "            </table>");
            StreamWriter.writeln(out, "        </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "");

            //----------------------------------------------------------------------
            //  Find the build info for Calc Mgr
            //----------------------------------------------------------------------
            StreamWriter.writeln(out, "    <tr>");
            StreamWriter.writeln(out, "        <td align=\"center\">");
            StreamWriter.writeln(out, "            <table cellpadding=\"2\" cellspacing=\"1\" border=\"0\" width=\"95%\">");
            StreamWriter.writeln(out, "                <tr>");
            StreamWriter.writeln(out, "                    <td class=\"sectionTitle\">Calc Manager Jars</td>");
            StreamWriter.writeln(out, "                </tr>        ");
            StreamWriter.writeln(out, "");

            // getCalcJars never returns null, so this check always passes and the section always
            // gets its rows.
            String clacJars = getCalcJars();

            if (clacJars != null)
            {
                StreamWriter.writeln(out, clacJars);
            }

            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "            </table>");
            StreamWriter.writeln(out, "        </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "    </td>");
            StreamWriter.writeln(out, "    </tr>");
            StreamWriter.writeln(out, "</table>");
            StreamWriter.writeln(out, "<!-- /center -->");
            StreamWriter.writeln(out, "<h6 style=\"text-align: center\">Created by Pat Sample</h6>");

			if (msg.length() > 0)
			{
				StreamWriter.writeln(out, "");
				StreamWriter.writeln(out, "<h4 style=\"text-align: center\">");
				StreamWriter.write(out, msg);
				StreamWriter.writeln(out, "</h4>");
			}
            
            StreamWriter.writeln(out, "");
            StreamWriter.writeln(out, "</body>");
            StreamWriter.writeln(out, "</html>");
            StreamWriter.writeln(out, "");
        }
        catch (Throwable t)
        {
            ;
        }

        return out;
    }

    private String fixClassName(String classname)
    {
        // Replaces '<' and '>' with spaces so the echoed class name holds no angle brackets. Every
        // other character passes through unchanged.
        classname = classname.replace('<', ' ');
        classname = classname.replace('>', ' ');
        return classname;
    }
}
