/*
 * Runs an MDX query against an Essbase cube through the Essbase Java API and writes the result as
 * delimited text to a UTF-8 file. It can also clear a region of a cube with MaxL, or read the
 * first cell of a query as a count. In an export, exportToFile signs on and stores the query
 * result in mddata through prepareMDXQuery and performMdxQuery. export then sorts the axes, writes
 * header lines and column-member lines, and walks the slicer and row tuples recursively in
 * updateMdDataSet. That walk shares a stack of member names, used as each row's leading fields,
 * and cellOrdinal, a cursor into the flat cell array. All output goes through the protected writer
 * methods over the shared ps stream, and the option fields must be set before the export call.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;

public class MDXDataExport
{
    /**
     * Passed as the provider argument of every signOn in this class, selecting the API's embedded
     * mode.
     */
    private static final String s_provider = "Embedded";
    private static final String DQUOTES = "\"";
    public static final String COMMA = ",";

    /**
     * Writes at most 8 fraction digits, rounded half-even, with no grouping and no forced integer
     * digit: 1234.5 gives "1234.5", 0.25 gives ".25", and 3.14159265359 gives "3.14159265".
     */
    private static DecimalFormat df = new DecimalFormat("################.########");

    protected IEssbase ess = null;
    protected IEssDomain dom = null;
    protected IEssOlapServer olapSvr = null;
    protected IEssMdDataSet mddata;
    /**
     * Holds the names of the enclosing slicer tuple and the current row tuple, written left to
     * right as the leading fields of each data line; every push in updateMdDataSet is matched by a
     * pop.
     */
    protected Stack<String> stack = new Stack();

    protected IEssMdAxis slicerAxis;
    protected IEssMdAxis colAxis;
    protected IEssMdAxis rowAxis;

    /**
     * Index of the next cell in mddata's flat cell array; export resets it to 0, and each row
     * tuple advances it by valueCols, including rows that zero suppression skips.
     */
    protected int cellOrdinal = 0;
    /**
     * Set in setColumnInfo to the column-axis tuple count, with a minimum of 1 when there is no
     * column axis.
     */
    protected int valueCols = 0; /**<---Number of value columns that is after row headers    */
    protected String[] povCols = null; /**<---string array of POV columns, null if no slicer axis     */
    protected String[][] headerCols = null; /**<---string array of Columns header columns, null if no column axis   */
    protected PrintStream logger = null;
    protected File exportFile = null;
    protected PrintStream ps = null;
    /**
     * Written between fields of every line; setSeperator replaces the default comma.
     */
    protected String seperator = COMMA;
    /**
     * Text written for a missing cell; while null, nothing is written, so the field stays empty
     * between separators.
     */
    protected String missingValue = null;
    protected boolean useUniqueName = false;
    protected boolean useAliaseName = false;
    /**
     * When set, a row whose value cells are all zero, missing or no-access is left out of the
     * output.
     */
    protected boolean supressZeros = false;
    /**
     * Has effect only when export receives no caller-supplied dimension names.
     */
    protected boolean autoGenerateHeaders = true;

    /**
     * These flags are copied into the query operation by performMdxQuery, so they must be set
     * before a query runs.
     */
    boolean bDataLess = false;
    boolean bHideData = true;
    boolean xmlaMode = false;
    boolean needFormattedCellValue = false;
    boolean needSmartlistName = false;
    boolean needFormatString = false;
    boolean needMeaninglessCells = false;
    boolean needCellAttributes = false;
    boolean needProcessMissingCells = false;
    
    public MDXDataExport()
    {
    }

    /**
     * Signs on, connects to the server and runs a MaxL clear of the region given by mdx. The
     * finally block disconnects and signs off whether or not the statement succeeded.
     */
    public void clearDataASO(String user, String pwd, boolean isPwdToken, String application, String database,
                             String server, String mdx) throws Exception
    {
        try
        {
            // The same API version string is requested in prepareMDXQuery and in
            // MDXDataRetrieveAdapter.
            ess = IEssbase.Home.create("11.1.2");
            dom = ess.signOn(user, pwd, isPwdToken, null, s_provider);
                      
            olapSvr = dom.getOlapServer(server);
            olapSvr.connect();
            
            IEssMaxlSession maxlSession = olapSvr.openMaxlSession(server);

            // Each name passes through quoteMaxlString, so a quote inside it cannot end the
            // single-quoted MaxL literal. For example, app App, database Db and mdx {[Jan]} give:
            // alter database 'App'.'Db' clear data in region '{[Jan]}'.
            String maxl = "alter database '" + quoteMaxlString(application)
                + "'.'" + quoteMaxlString(database) + "' clear data in region '" + quoteMaxlString(mdx) + "'";
            maxlSession.execute(maxl);
            maxlSession.close();
        }
        catch (Exception t)
        {
            throw t;
        }
        finally
        {
            // Errors while disconnecting are swallowed so that the sign-off below still runs.
            if (olapSvr != null)
                try
                {
                    if (olapSvr.isConnected())
                        olapSvr.disconnect();
                }
                catch (Throwable t)
                {
                }

            if (ess.isSignedOn())
            {
                ess.signOff();
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before a quote would itself be doubled. For example, a'b\c becomes a\'b\\c. Null is returned
     * unchanged.
     */
    private static String quoteMaxlString(String text)
    {
        if(text == null)
            return(text);

        return(text.replace("\\", "\\\\").replace("'", "\\'"));
    }

    /**
     * A null file name makes the export go to a new temporary file.
     */
    public File exportToFile(String user, String pwd, boolean isPwdToken, String application, String database, String server,
                             String mdx, String[] dimensions) throws Exception
    {
        return exportToFile(user, pwd, isPwdToken, null, application, database, server, mdx, dimensions);
    }

    /**
     * Export query in the Mdx Query format to a File
     *
     * @param user
     * @param pwd
     * @param isPwdToken
     * @param fileName
     * @param application
     * @param database
     * @param server
     * @param mdx
     * @param dimensions
     * @return
     * @throws Exception
     */
    public File exportToFile(String user, String pwd, boolean isPwdToken, String fileName, String application, String database, String server,
                              String mdx, String[] dimensions)  throws Exception
    {
        IEssCubeView cubeView = null;
 
        try
        {
            // Without a name, a temp file named export…mdx is created in the default temp
            // directory; with a name, the PrintStream below truncates any existing file at that
            // path.
            if(fileName == null)
                exportFile = File.createTempFile("export",".mdx");
            else
                exportFile = new File(fileName);
            ps = new PrintStream(exportFile,"UTF-8");
            cubeView = prepareMDXQuery(user, pwd, isPwdToken, server, application, database, mdx);
            // The cube view is closed before export runs, so export reads only the data set
            // already held in mddata.
            cubeView.close();cubeView=null;
            export(dimensions);
            return exportFile;
        }
        catch (Exception t)
        {
            // On failure, the query text and stack trace are appended to the export file after any
            // rows already written, and the exception is then thrown on.
            if(ps != null)
            {
                ps.println("Query: " + mdx);
                t.printStackTrace(ps);
            }
            throw t;
        }
        catch(Throwable t)
        {
            if(ps != null)
            {
                ps.println("Query: " + mdx);
                t.printStackTrace(ps);
            }
            throw new Exception(t);
        }
        finally
        {
            // The stream is closed and the session signed off on success and on failure alike.
            try{ps.close();}catch(Throwable t){}
            if (ess.isSignedOn())
            {
                ess.signOff();
            }
        }
    }

    /**
     * return the double value at the cell position(0) of Mdx Query
     *
     * @param user
     * @param pwd
     * @param isPwdToken
     * @param application
     * @param database
     * @param server
     * @param mdx
     * @return
     * @throws Exception
     */
    public long getCount(String user, String pwd, boolean isPwdToken, String application, String database, String server,
                          String mdx)throws Exception
    {
        IEssCubeView cubeView = null;
        try
        {
            cubeView = prepareMDXQuery(user, pwd, isPwdToken, server, application, database, mdx);
            cubeView.close();cubeView=null;
            // The first cell is read as a double, and the cast truncates toward zero, so 41.9
            // becomes 41.
            double d = mddata.getCellValue(0);
            return((long)d);
            
        }
        catch (Exception t)
        {
            throw t;
        }
        finally
        {
            try{ps.close();}catch(Throwable t){}
            if (ess.isSignedOn())
            {
                ess.signOff();
            }
        }
    }

    /**
     * Sets the ess and dom fields, which the callers' finally blocks use to sign off. Stores the
     * query result in mddata and returns the open cube view, which the caller must close.
     */
    protected IEssCubeView prepareMDXQuery(String user, String pwd, boolean isPwdToken, String server, String application, String database,
        String mdx)
        throws Exception
    {
        ess = IEssbase.Home.create("11.1.2");
        dom = ess.signOn(user, pwd, isPwdToken, null, s_provider);

        IEssCubeView cubeView = dom.openCubeView("Source Cube", server, application,database);

        mddata = performMdxQuery(cubeView, mdx);
        return cubeView;
    }

    /**
     * Builds the operation from the option flags, identifying members by NAME, runs it on the view
     * and returns the view's data set.
     */
    protected IEssMdDataSet performMdxQuery(IEssCubeView cubeView, String mdxQuery) throws Exception {

            IEssOpMdxQuery op = cubeView.createIEssOpMdxQuery();
            op.setQuery(bDataLess, bHideData, mdxQuery, needCellAttributes, IEssOpMdxQuery.EEssMemberIdentifierType.NAME);
            op.setXMLAMode(xmlaMode);
            op.setNeedFormattedCellValue(needFormattedCellValue);
            op.setNeedSmartlistName(needSmartlistName);
            op.setNeedFormatString(needFormatString);
            op.setNeedMeaninglessCells(needMeaninglessCells);
            op.setNeedProcessMissingCells(needProcessMissingCells);

            cubeView.performOperation(op);

            return cubeView.getMdDataSet();
    }

    /**
     * Among the non-slicer axes, the first becomes the column axis and the second the row axis;
     * any further ones are ignored. With only one non-slicer axis, that axis becomes the row axis
     * and colAxis stays null, giving one value column per line.
     */
    protected void getAxisInfo() throws EssException
    {
        IEssMdAxis[] axes = mddata.getAllAxes();

        slicerAxis = null;
        colAxis = null;
        rowAxis = null;

        for(IEssMdAxis axis : axes)
        {
            if(axis.isSlicerAxis())
                slicerAxis = axis;
            else
            {
                if(colAxis == null)
                    colAxis = axis;
                else
                {
                    if(rowAxis == null)
                        rowAxis = axis;
                }
            }
        }
        
        //Its potentially one dimensional. There is no rows dimension at all
        if(rowAxis==null)
        {
            rowAxis = colAxis;
            colAxis = null;
        }

    }

    /**
     * Writes, in this order: the caller's header line or an automatic one, the column-member
     * lines, then one data line per row tuple. cellOrdinal is reset so the cell walk starts at the
     * first cell.
     */
    protected void export(String[] dimensions) throws EssException
    {
        // The caller's names are written quoted and separated, all on one line.
        if(dimensions != null && dimensions.length > 0)
        {
            for(int i=0;i<dimensions.length;i++)
            {
                if(i!=0)
                    addSeperator();
                
                setValue(dimensions[i]);
            }
            moveToNextLine();
        }
        
        getAxisInfo();
        
        // Dimension names go on one line, slicer first, then row, then column. needSep is carried
        // from axis to axis so a separator also falls between axes.
        if (autoGenerateHeaders&& ((dimensions == null) || (dimensions.length == 0)))
        {    
            boolean needSep = false;
            
            if(slicerAxis!=null)
                needSep = printDimensionHeaders(slicerAxis, needSep);
            
            if(rowAxis!=null)
                needSep = printDimensionHeaders(rowAxis, needSep);
            
            if(colAxis!=null)
                needSep = printDimensionHeaders(colAxis, needSep);

            if(needSep)
                moveToNextLine();
        }
        
        setColumnInfo();
        
        fillColumnHeaders();
        
        cellOrdinal=0;
        updateMdDataSet(null);
    }
 
    public boolean isDataLess()
    {
        return bDataLess;
    }

    public void setDataLess(boolean bDataLess)
    {
        this.bDataLess = bDataLess;
    }

    public boolean isHideData()
    {
        return bHideData;
    }

    public void setHideData(boolean bHideData)
    {
        this.bHideData = bHideData;
    }

    public boolean isNeedFormattedCellValue()
    {
        return needFormattedCellValue;
    }

    public void setNeedFormattedCellValue(boolean needFormattedCellValue)
    {
        this.needFormattedCellValue = needFormattedCellValue;
    }

    public boolean isNeedSmartlistName()
    {
        return needSmartlistName;
    }

    public void setNeedSmartlistName(boolean needSmartlistName)
    {
        this.needSmartlistName = needSmartlistName;
    }

    public boolean isNeedFormatString()
    {
        return needFormatString;
    }

    public void setNeedFormatString(boolean needFormatString)
    {
        this.needFormatString = needFormatString;
    }

    public boolean isNeedMeaninglessCells()
    {
        return needMeaninglessCells;
    }

    public void setNeedMeaninglessCells(boolean needMeaninglessCells)
    {
        this.needMeaninglessCells = needMeaninglessCells;
    }

    public boolean isNeedCellAttributes()
    {
        return needCellAttributes;
    }

    public void setNeedCellAttributes(boolean needCellAttributes)
    {
        this.needCellAttributes = needCellAttributes;
    }

    public boolean isNeedProcessMissingCells()
    {
        return needProcessMissingCells;
    }

    public void setNeedProcessMissingCells(boolean needProcessMissingCells)
    {
        this.needProcessMissingCells = needProcessMissingCells;
    }

    /**
     * Returns true once any name has been written, so the next axis keeps adding to the same line.
     */
    protected boolean printDimensionHeaders(IEssMdAxis axis, boolean needSep) throws EssException
    {
        IEssMdMember[] dims = axis.getAllDimensions();
        for(IEssMdMember dim : dims)
        {
            if(needSep)
                addSeperator();
            else
                needSep = true;

            setValue(dim.getName());
        }
        return(needSep);
    }
    
    /**
     * povCols flattens the slicer members. headerCols holds one array per column dimension, each
     * with one entry per tuple, so valueCols is the tuple count. For example, three tuples of
     * (Year, Scenario) give two arrays of three entries and valueCols 3.
     */
    protected void setColumnInfo() throws EssException
    {
        int axisCols = 0;

        headerCols = null;
        povCols = null;
        if(slicerAxis != null)
            povCols = getAxisMembers(slicerAxis);
        
        if(colAxis != null)
        {
            headerCols = getDimAxisMembers(colAxis);
            axisCols = headerCols.length>0?headerCols[0].length:0;
        }
        
        // The minimum of 1 gives each row one value cell when there is no column axis.
        valueCols = Math.max(1, axisCols);
    }

    /**
     * Each headerCols array becomes one line, starting at the first field, with no empty fields
     * for the row-member columns.
     */
    protected void fillColumnHeaders()
    {
        if(headerCols != null)
        {
            for(int row =0;row< headerCols.length;row++)
            {
                for(int i = 0;i < headerCols[row].length;i++)
                {
                    if(i!=0)
                        addSeperator();
                
                    setValue(headerCols[row][i]);
                }

                moveToNextLine();
            }
        }
    }

    /**
     * A null argument starts the walk at the slicer axis if there is one, otherwise at the row
     * axis. At slicer level, each slicer tuple's names are pushed and the whole row axis is walked
     * beneath them; cellOrdinal is not reset between slicer tuples.
     */
    protected void updateMdDataSet(IEssMdAxis axis) throws EssException
    {
        if(axis == null)//Initial call
        {
            if(slicerAxis != null)
                axis = slicerAxis;
            else
                axis = rowAxis;
        }
        
        if(axis == slicerAxis)
        {
            int nTuples = axis.getTupleCount();

            // A slicer with no tuples contributes its first dimension's name as the single leading
            // field.
            if(nTuples < 1)//single member 
            {
                IEssMdMember[] dims = axis.getAllDimensions();
                stack.push(dims[0].getName());
                updateMdDataSet(rowAxis);
                stack.pop();
            }
            else
            {
                for(int tupleInd=0;tupleInd<nTuples;++tupleInd)
                {
                    IEssMdMember[] mbrs = axis.getAllTupleMembers(tupleInd);
                    for(int mbrInd=0;mbrInd<mbrs.length;++mbrInd)
                    {
                        stack.push(getMemberName(mbrs[mbrInd]));
                    }

                    updateMdDataSet(rowAxis);
                    for(int mbrInd = 0;mbrInd < mbrs.length;++mbrInd)
                    {
                        stack.pop();
                    }
                }
            }
            return;
        }

        // At row level, each tuple becomes one output line holding the stacked names followed by
        // valueCols cells.
        int nTuples = axis.getTupleCount();
        for(int tupleInd=0;tupleInd<nTuples;++tupleInd)
        {
            // Looks ahead at this row's cells through a local index without moving cellOrdinal.
            // For example, with valueCols 3 and cells missing, 0, 0, the row is skipped and
            // cellOrdinal advances by 3, keeping the next tuple aligned with its cells.
            if(supressZeros)
            {
                boolean allZeros = true;
                for(int i=0, cellOrd = cellOrdinal;i< valueCols;++i, ++cellOrd)
                {
                    if(!mddata.isMissingCell(cellOrd) && !(mddata.isNoAccessCell(cellOrd)))
                    {
                        double d = mddata.getCellValue(cellOrd);
                        if(d != 0.0)
                        {
                            allZeros = false;
                            break;
                        }
                    }
                }
                if(allZeros)
                {
                    cellOrdinal +=valueCols;
                    continue;//Supress data with all zeros
                }

            }
            
            // Names are pushed only after the suppression check, so a skipped row leaves the stack
            // untouched.
            IEssMdMember[] mbrs = axis.getAllTupleMembers(tupleInd);
            for(int mbrInd=0;mbrInd<mbrs.length;++mbrInd)
            {
                stack.push(getMemberName(mbrs[mbrInd]));
            }
            
            // col counts the fields already on the line, so a separator goes before every field
            // except the first.
            int col=0;
            if(!stack.isEmpty())
            {
                for(int k=0 ;k< stack.size();k++)
                {
                    String name = stack.get(k);
                    if(col!=0)
                        addSeperator();

                    setValue(name);
                    col++;
                }
            }
            
            // Cells are taken in order, valueCols per row tuple. After the loop, cellOrdinal
            // points at the next row's first cell.
            for(int i=0;i< valueCols;++i,++cellOrdinal)
            {
                if(mddata.isMissingCell(cellOrdinal))
                {
                    if(col!=0)
                        addSeperator();

                    setMissingValue();
                }
                else if(mddata.isNoAccessCell(cellOrdinal))
                {
                    if(col!=0)
                        addSeperator();

                    setNoAccessValue();
                }
                else
                {
                    double d = mddata.getCellValue(cellOrdinal);
                    if(col!=0)
                        addSeperator();

                    setValue(d);
                }
                col++;
            }
            moveToNextLine();
            
            // Exactly as many names are popped as were pushed, leaving only the slicer prefix for
            // the next tuple.
            for(int mbrInd = 0;mbrInd < mbrs.length;++mbrInd)
            {
                stack.pop();
            }
        }
    }

    /**
     * With no tuples, returns the first dimension's name alone. With one dimension, returns a
     * single array of all tuple members. Otherwise returns one array per dimension, in order of
     * first appearance, where entry i is that dimension's member in tuple i. For example,
     * (Jan,Actual),(Feb,Actual) gives [[Jan,Feb],[Actual,Actual]].
     */
    protected String[][] getDimAxisMembers(IEssMdAxis axis) throws EssException
    {
        int nTuples = axis.getTupleCount();
        if(nTuples<1)
        {
            IEssMdMember[] dims = axis.getAllDimensions();
            return(new String[][]{{dims[0].getName()}});
        }
        
        int dimCount = axis.getDimensionCount();
        if(dimCount<2)
        {
            ArrayList<String> list = new ArrayList();
            for(int tupleInd=0;tupleInd<nTuples;++tupleInd)
            {
                IEssMdMember[] mbrs = axis.getAllTupleMembers(tupleInd);
                for(int mbrInd=0;mbrInd<mbrs.length;++mbrInd)
                {
                    list.add(getMemberName(mbrs[mbrInd]));
                }
            }
            return(new String[][]{list.toArray(new String[list.size()])});            
        }

        // A LinkedHashMap keeps dimensions in the order first seen; dimCount only sizes the map at
        // the start.
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap(dimCount);
        //First Dimension as primary sorted
        for(int tupleInd=0;tupleInd<nTuples;++tupleInd)
        {
            IEssMdMember[] mbrs = axis.getAllTupleMembers(tupleInd);
            //Add members in the same sequence they come
            ArrayList<String> list = null;
            for(int mbrInd=0;mbrInd<mbrs.length;++mbrInd)
            {
                IEssMdMember member = mbrs[mbrInd];
                String memberName = getMemberName(member);
                String dimName = member.getDimension().getName();

                list = map.get(dimName);
                if(list == null)
                {
                    list = new ArrayList();
                    map.put(dimName,list);
                }
                
                list.add(memberName);
            }            
        }
        Iterator<String> it = map.keySet().iterator();
        String[][] values = new String[map.size()][];
        int index = 0;
        ArrayList<String> list = null;
        while(it.hasNext())
        {
            String dim = it.next();
            list = map.get(dim);
            if(list!=null && !list.isEmpty())
                values[index] = list.toArray(new String[list.size()]);
            else
                values[index] = new String[0];
            
            index++;
        }
        
        return(values);
    }

    /**
     * Flattens every tuple's members in order. With no tuples, the first dimension's name stands
     * in as the only entry.
     */
    String[] getAxisMembers(IEssMdAxis axis) throws EssException
    {
        int nTuples = axis.getTupleCount();
        ArrayList<String> list = new ArrayList();
        if(nTuples<1)
        {
            IEssMdMember[] dims = axis.getAllDimensions();
                 list.add(dims[0].getName());
        }
        else
        {
            for(int tupleInd=0;tupleInd<nTuples;++tupleInd)
            {
                IEssMdMember[] mbrs = axis.getAllTupleMembers(tupleInd);
                for(int mbrInd=0;mbrInd<mbrs.length;++mbrInd)
                {
                    list.add(getMemberName(mbrs[mbrInd]));
                }
            }
        }
        return(list.toArray(new String[list.size()]));        
    }
    
    /**
     * Returns the property's string only when it is non-empty. An empty value, a missing value or
     * an EssException all give null, so callers fall back to another name.
     */
    private String getProperty(IEssMdMember member, String propName)
    {
        try 
        {
            IEssValueAny any = member.getPropertyValueAny(propName);
            
            if(any==null)
                return(null);
            
            String value = any.getString();
            if(value!=null && !value.isEmpty())
                return(value);
            
            return(null);
        } 
        catch (EssException e) 
        {
            return(null);
        }
    }

    /**
     * With unique names off, the alias is used when requested and present, otherwise the member
     * name. With unique names on, the unique name comes first, then the alias if requested, then
     * the member name.
     */
    private String getMemberName(IEssMdMember member) throws EssException
    {
        if(useUniqueName==false)
        {
            if(useAliaseName)
            {
                String alias = getProperty(member,"MEMBER_ALIAS");
                if(alias!=null)
                    return(alias);
            }

            return(member.getName());
        }
        
        String memberName = member.getName();
        
        String unqMemberName = getProperty(member, "MEMBER_UNIQUE_NAME");
        if(unqMemberName!=null)
            return(unqMemberName);
        
        if(useAliaseName)
        {
            String alias = getProperty(member, "MEMBER_ALIAS");
            if(alias!=null)
                return(alias);
        }

        return(memberName);
    }

    /**
     * Writes the text without quoting, unlike setValue(String).
     */
    protected void setRawValue(String value)
    {
        ps.print(value);
    }

    /**
     * Wraps the text with dQuoteString; a null value is printed as the word null.
     */
    protected void setValue(String value)
    {
        ps.print(dQuoteString(value));
    }

    protected void addSeperator()
    {
        ps.print(seperator);
    }

    protected void moveToNextLine()
    {
        ps.println();
    }
 
    /**
     * The regex strips a trailing dot with only zeros after it, for example "1250." or "1250.000"
     * becomes "1250". Numbers are written without quotes.
     */
    protected void setValue(double value)
    {
        String text = df.format(value).replaceAll("\\.[0]*$","");
        ps.print(text);
    }

    /**
     * With missingValue null, nothing is written and the field stays empty.
     */
    protected void setMissingValue()
    {
        if(missingValue!=null)
            ps.print(missingValue);
    }

    // No-access cells are written as empty values
    protected void setNoAccessValue()
    {
    }
    
    /**
     * Takes effect only for output written after the call.
     */
    public void setSeperator(String sep)
    {
        seperator = sep;
    }

    public void setMissingValue(String missingValue)
    {
        this.missingValue = missingValue;
    }

    public void setUseUniqueName(boolean useUniqueName)
    {
        this.useUniqueName = useUniqueName;
    }
    
    public void setUseAliasName(boolean useAliasName)
    {
        this.useAliaseName = useAliasName;
    }

    public void setSupressZeros(boolean supressZeros)
    {
        this.supressZeros = supressZeros;
    }

    public void setAutoGenerateHeaders(boolean generate)
    {
        this.autoGenerateHeaders = generate;
    }

    /**
     * Adds a quote only on the side that lacks one and does not escape inner quotes. For example,
     * abc becomes "abc", "abc becomes "abc", and a"b becomes "a"b".
     */
    public static String dQuoteString(String text)
    {
        if(text == null)
            return(text);
        
        if(text.startsWith(DQUOTES))
        {
            if(text.endsWith(DQUOTES))
                return(text);
            
            return(text + DQUOTES);
        }
        else
        {
            if(text.endsWith(DQUOTES))
                return(DQUOTES + text);
        }
        
        return(DQUOTES + text + DQUOTES);
    }
}
