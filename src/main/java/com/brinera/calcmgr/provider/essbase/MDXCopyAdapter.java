/*
 * Copies the cell values of an MDX query result into a target cube through an Essbase grid view,
 * and can instead write #Missing to every queried cell or upload a caller-supplied string matrix
 * in the query's layout. Each public entry point signs on, runs the query through MDXQuery, opens
 * the target cube view and calls updateTargetCube. updateTargetCube measures the axes, sizes the
 * grid, writes the POV and column header rows, then recurses from the last axis inward. Member
 * names gathered on a stack become each row's labels, followed by cells read in ordinal order.
 * Rows are sent in pages by performUpdate, and the traversal fields (curRow, cellOrdinal, updRows,
 * axisInd, stack, grid) are shared across these calls.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssGridView;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.dataquery.IEssOpUpdate;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;
import com.brinera.calcmgr.common.SimpleLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class MDXCopyAdapter
{
	/**
	 * Provider name passed as the last argument of every signOn call.
	 */
	private final static String s_provider = "Embedded";
	public static final String MISSING     = "#MISSING";
	public static final String NOACCESS    = "NO ACCESS";

	/**
	 * Server used when the caller passes a null or empty server name.
	 */
	private static String LOCALHOST = "localhost";

	/**
	 * Member names of the enclosing tuples during recursion; index 0 comes from the last axis, and
	 * each entry fills one leading label column of the row.
	 */
	protected Stack<String> stack = new Stack<String>();

	protected IEssCubeView dtnCubeView;
	protected IEssGridView grid;
	protected IEssMdDataSet mddata;

	protected IEssMdAxis[] axes;

	/**
	 * Next grid row to write; fillColumnHeaders and performUpdate set it back to 0.
	 */
	protected int curRow     = 1;
	/**
	 * Position in the dataset's cells; it advances once per value cell and is not reset between
	 * pages, so each row reads the next valueCols ordinals.
	 */
	protected int cellOrdinal = 0;
	/**
	 * Axis index at which recursion stops and writes a row; with slicer, columns and rows it is 1,
	 * so the row axis (2) is walked and pushed onto the stack first.
	 */
	protected int minAxisInd = 0;

	protected int axisInd;
	/**
	 * One row for the POV when present, plus one row per dimension on the column axis.
	 */
	protected int headerRowCount = 0;
  /**
   * Product of the tuple counts of the axes after the column axis, each counted as at least 1.
   */
  protected int valuesRowCount = 0;
	/**
	 * Width of the grid: the wider of the POV row and the column headers, plus rowCols label
	 * columns.
	 */
	protected int colCount = 0;
  protected int valueCols  = 0;
	protected int rowCols  = 0;
	protected int updRows = 0;
	/**
	 * Rows per page; a value below 1 sizes one grid for all rows.
	 */
	protected int maxRows = -1;

	protected String[]  povCols = null;
	protected String[]  tgtPOVCols = null;
	protected String[][] headerCols = null;

	protected SimpleLogger logger = null;
	protected Map<String,String> mappings = null;

	protected boolean isASO = false;
	protected boolean forClear = false;
	/**
	 * When false the grid gets headers and row labels only, and performUpdate sends nothing.
	 */
	protected boolean fillData = true;
	/**
	 * When false performUpdate only logs the grid and resets curRow.
	 */
	protected boolean doUpdate = true;
	/**
	 * When true and no mapping applies, getMemberName prefers the alias over the plain name,
	 * though still after the unique name.
	 */
	protected boolean useAlias = false;

	public MDXCopyAdapter() {}

	/**
	 * Takes an already opened target cube and dataset; updateTargetCube must be called afterwards
	 * to write them.
	 */
	public MDXCopyAdapter(IEssCubeView dtnCubeView, IEssMdDataSet mddata, int maxRowPerPage)
	{
		this.mddata = mddata;
		this.dtnCubeView = dtnCubeView;
		this.maxRows = maxRowPerPage;
	}

	public boolean copyData(String user, String pwd, boolean isToken, String server, String srcApp, String srcDB, String dtnApp, String dtnDB, String mdxQuery,  Map<String, String> mappings, String[] tgtPOVCols, String loggerName, int maxRowsPerPage) throws Exception
	{
		IEssbase ess = null;
		IEssDomain dom = null;
		SimpleLogger logger = null;
		IEssOlapServer olapSvr = null;
		MDXQuery query = null;
		try
		{
			// An empty server name falls back to LOCALHOST.
			if(server == null || server.isEmpty())
				server = LOCALHOST;
			// Logging is only enabled when a logger name is given; all later logging checks the
			// local logger for null.
			if(loggerName != null && !loggerName.isEmpty())
			{
				logger = new SimpleLogger(loggerName);
				logger.printMemoryUsage();
				logger.println("Query:" + mdxQuery);
				logger.println("User:" + user);
				logger.println("Source:" + srcApp + "/" + srcDB);
				logger.println("Target:" + dtnApp + "/" + dtnDB);
				logger.println("Rows Per Page:" + maxRowsPerPage);
				if(mappings != null && mappings.size() > 0)
				{
				  Iterator<String> it = mappings.keySet().iterator();
				  logger.println("Source Mappings:");
				  while(it.hasNext())
				  {
				  	String key = it.next();
				  	String val = mappings.get(key);
						logger.println(key + "->" + val);
				  }
				}
			}
			ess = IEssbase.Home.create("11.1.2");
			dom = ess.signOn(user, pwd, isToken, null, s_provider);
			if(logger != null)
				logger.println("Signed in User:" + user);
			try
			{
				query = new MDXQuery();
				// The source dataset that updateTargetCube reads through getAllAxes and the cell
				// accessors.
				this.mddata = query.performMdxQuery(dom, srcApp, srcDB, server, mdxQuery);
				olapSvr = dom.getOlapServer(server);
				olapSvr.connect();
				// The target view whose grid updateGridSize fetches lazily.
				dtnCubeView = dom.openCubeView("Target Cube",  server, dtnApp, dtnDB);
				this.setMaxRowPerPage(maxRowsPerPage);
				// A storage type of 1 sets isASO, which makes performUpdate skip the lock and
				// unlock operations.
				this.isASO = (olapSvr.getApplication(dtnApp).getDataStorageType().intValue() == 1);
				this.tgtPOVCols = tgtPOVCols;
				this.forClear = false;
				// Mappings and logger must be set before updateTargetCube, because getMemberName
				// and performUpdate read them during the copy.
				setMemberMappings(mappings);
				setLogger(logger);
				this.updateTargetCube();
				performUpdate();
				return true;
			}
			finally 
			{
				//Clean up section
				if (query != null)
				{
					query.dispose();
					query = null;
				}
				// Each cleanup step has its own try so a failed disconnect still lets the view
				// close and the session sign off.
				try 
				{
					if(olapSvr != null)
						olapSvr.disconnect();
				}
				catch (EssException x) 
				{
					if(logger != null)
						logger.logStackTrace(x);
				}
				try 
				{
					if(dtnCubeView != null)
						dtnCubeView.close();
				}
				catch (EssException x) 
				{ 
					if(logger != null)
						logger.logStackTrace(x);
				}
				// ess is non-null here because create and signOn ran before this try began.
				if (ess.isSignedOn())
				{  
					ess.signOff(); 
				} 
			}
		}
		catch(Exception x)
		{
			// The exception is logged and rethrown unchanged; the outer finally then closes the
			// logger and ignores any error from close.
			if(logger != null)
				logger.logStackTrace(x);
			throw x;
		}
		finally
		{
			if(logger != null)
			{
				try
				{
					logger.close();
				}
				catch(Throwable t) {}
			}
		}
	}

	/**
	 * Queries and writes the same cube in one grid with no paging; setForClear makes every value
	 * cell #Missing instead of copying.
	 */
	public boolean clearData(String user, String pwd, boolean isToken, String server, String app, String db, String mdxQuery) throws Exception
	{
		IEssbase ess = null;
		IEssDomain dom = null;
		IEssOlapServer olapSvr = null;
		MDXQuery query = null;
		if(server == null || server.isEmpty())
			server = LOCALHOST;
		// Sign-on happens outside the try, so a failed sign-on leaves nothing to clean up.
		ess = IEssbase.Home.create("11.1.2");
		dom = ess.signOn(user, pwd, isToken, null, s_provider);
	  try
		{
			query = new MDXQuery();
			this.mddata = query.performMdxQuery(dom, app, db, server, mdxQuery);
			olapSvr = dom.getOlapServer(server);
			olapSvr.connect();
			dtnCubeView = dom.openCubeView("Target Cube",  server, app, db);
			this.setMaxRowPerPage(-1);
			this.isASO = (olapSvr.getApplication(app).getDataStorageType().intValue() == 1);
			this.setForClear();
			this.updateTargetCube();
			return true;
		} 
		finally 
		{
			//Clean up section
			if (query != null)
			{
				query.dispose();
				query = null;
			}
			try 
			{
				if(olapSvr != null)
					olapSvr.disconnect();
			}
			catch (EssException x) {  }
			try 
			{
				if(dtnCubeView != null)
					dtnCubeView.close();
			}
			catch (EssException x) {  }
			if (ess.isSignedOn())
			{  
				ess.signOff(); 
			} 
		}
	}

	/**
	 * Uses the query only to lay out headers and row labels, then fills the value cells from data
	 * and sends one update.
	 */
	public boolean uploadData(String user, String pwd, boolean isToken, String app, String db, String server, String mdx, String[][] data) throws Exception
	{
		IEssbase ess = null;
		IEssDomain dom = null;
		IEssOlapServer olapSvr = null;
		MDXQuery query = null;
		if(server == null || server.isEmpty())
			server = LOCALHOST;
		ess = IEssbase.Home.create("11.1.2");
		dom = ess.signOn(user, pwd, isToken, null, s_provider);
	  try
		{
			query = new MDXQuery();
			this.mddata = query.performMdxQuery(dom, app, db, server, mdx);
			olapSvr = dom.getOlapServer(server);
			olapSvr.connect();
			dtnCubeView = dom.openCubeView("Target Cube",  server, app, db);
			this.setMaxRowPerPage(-1);
			this.isASO = (olapSvr.getApplication(app).getDataStorageType().intValue() == 1);
			this.forClear = false;
			// With fillData off, updateMdDataSet writes no cells and performUpdate returns early,
			// so the grid keeps only its layout.
			this.fillData = false;//just want the grid without data
			this.updateTargetCube();
			this.fillData = true;
			this.uploadData(data);
			return true;
		} 
		finally 
		{
			//Clean up section
			if (query != null)
			{
				query.dispose();
				query = null;
			}
			try 
			{
				if(olapSvr != null)
					olapSvr.disconnect();
			}
			catch (EssException x) {  }
			try 
			{
				if(dtnCubeView != null)
					dtnCubeView.close();
			}
			catch (EssException x) {  }
			if (ess.isSignedOn())
			{  
				ess.signOff(); 
			} 
		}
	}

	public void setDestinationCube(IEssCubeView dtnCubeView)
	{
		this.dtnCubeView = dtnCubeView;
	}

	public void setMdDataSet(IEssMdDataSet mddata)
	{
		this.mddata = mddata;
	}

	public void setMaxRowPerPage(int maxRowPerPage)
	{
		this.maxRows = maxRowPerPage;
	}

	/**
	 * Resizes the grid for the next page and rewrites the header rows; label and value cells are
	 * overwritten as the next rows fill.
	 */
	void reset() throws EssException
	{
		updateGridSize();
		fillColumnHeaders();
	}

	/**
	 * Needs headerCols from setColumnInfo. For example, a slicer, a two-dimension column axis, a
	 * 30-tuple row axis and a 4-tuple outer axis give headerRowCount 3 and valuesRowCount 120.
	 */
	private void setRowsCount() throws EssException
	{
		int nTuples, axisIndex = 0; 
		valuesRowCount = 1;
		headerRowCount = 0;
		// Entry #0 may be the POV axis
		if(axes[axisIndex].isSlicerAxis())
		{
			//POV Axis will be datadump's first row
			++axisIndex;
			++headerRowCount;
		}
		else if(tgtPOVCols != null && tgtPOVCols.length > 0)
		//Source query has no POV but user provided POV (for target) - then that will be added as first row
		{
			++headerRowCount;
		}
		// Next entry is column axis
		if(axisIndex+1 < axes.length && headerCols != null) 
		{
			//Column Axis members fill the following header rows
			++axisIndex;
			headerRowCount+= headerCols.length;
		}
		for(; axisIndex < axes.length; ++axisIndex)
		{
			IEssMdAxis axis = axes[axisIndex];
			nTuples = axis.getTupleCount();
    	// An axis without tuples counts as one row, matching updateMdDataSet, which pushes its
    	// first dimension name once.
    	if(nTuples < 1) nTuples = 1;
    	valuesRowCount*= nTuples;
		}
	}

	/**
	 * Example: a slicer with 2 members plus 1 tgtPOVCols entry gives 3 POV columns. A 3-tuple
	 * single-dimension column axis gives 3, and a two-dimension row axis gives rowCols 2, so
	 * colCount is 5.
	 */
	void setColumnInfo() throws EssException
	{
		IEssMdAxis axis = axes[0];//POV axis if present, otherwise columns axis
		int index = 0;
		int povCols = 0;
		int axisCols = 0;
		minAxisInd = -1;
		headerCols = null;
		this.povCols = null;
		if(axis.isSlicerAxis())
		{
			this.povCols = getAxisMembers(axis, tgtPOVCols);
			povCols = this.povCols.length;
			minAxisInd++;
			index++;
		}
		else if(tgtPOVCols != null && tgtPOVCols.length > 0)
		{
			this.povCols = tgtPOVCols;
		}
		// A column axis is only taken when another axis follows it; a lone remaining axis is left
		// for the row labels.
		if(index+1 < axes.length)
		{
			headerCols = getDimAxisMembers(axes[index]);
			// Every dimension list holds one entry per tuple, so the first row's length is the
			// number of value columns.
			axisCols = headerCols.length > 0 ? headerCols[0].length : 0;
			minAxisInd++;
			index++;
		}
		valueCols = Math.max(1, axisCols);//this number must be at least one as there is one values column
		rowCols = getNumberColumns(index);
		colCount = Math.max(povCols, axisCols) + rowCols;
	}

	/**
	 * Counts one label column per dimension on this axis and every later one.
	 */
	protected int getNumberColumns(int index) throws EssException
	{
		int colCount = 0;
		for(; index < axes.length; ++index)
		{
			colCount+= axes[index].getDimensionCount();
		}
		return colCount;
	}

	/**
	 * Example: valuesRowCount 250, maxRows 100 and headerRowCount 2 give grids of 102, 102 and
	 * then 52 rows.
	 */
	protected void updateGridSize() throws EssException
	{
		if(grid == null)
			grid = dtnCubeView.getGridView();
		if(this.maxRows < 1)
		{
			grid.setSize(this.headerRowCount + this.valuesRowCount, colCount);
			if(logger != null)
				logger.println("Grid Size: Rows(" + (this.headerRowCount + this.valuesRowCount) + ") Cols(" + colCount + ")");
		}
		else
		{
			int remRows = this.valuesRowCount - this.updRows;//rows remaining that need updating
			if(remRows <= this.maxRows)
			{
				grid.setSize(remRows + this.headerRowCount, colCount);
				if(logger != null)
					logger.println("Grid Size: Rows(" + (remRows + this.headerRowCount) + ") Cols(" + colCount + ")");
			}
			else
			{
				grid.setSize(this.maxRows + this.headerRowCount, colCount);
				if(logger != null)
					logger.println("Grid Size: Rows(" + (this.maxRows + this.headerRowCount) + ") Cols(" + colCount + ")");
			}
		} 
	}

	public void updateTargetCube() throws EssException
	{
		axes = mddata.getAllAxes();
		// Recursion starts at the last axis and works down toward minAxisInd.
		axisInd = (axes.length - 1);
		// Cleared so updateGridSize fetches a fresh grid view from the target cube.
		grid = null;
		updRows = 0;
		cellOrdinal = 0;
		stack.clear();
		// The order matters: setColumnInfo feeds setRowsCount, both feed updateGridSize, and the
		// final performUpdate sends the last, possibly partial page.
		setColumnInfo();
		setRowsCount();
		updateGridSize();
		fillColumnHeaders();
		updateMdDataSet();
		performUpdate();
	}

	/**
	 * data is indexed like the grid, so its header rows and label columns are skipped. Examples:
	 * null, empty or #MISSING become missing; "12.5" is written as 12.5; text that does not parse,
	 * such as "abc", is written as a string.
	 */
	public void uploadData(String[][] data) throws EssException
	{
		for(int row = headerRowCount; row < data.length;  ++row)
			for(int col = rowCols; col < data[row].length; ++col )
			{
				String value = data[row][col];
				if(value == null || value.isEmpty() || MISSING.equals(value))
				{
					setMissingValue(row, col);
				}
				else if (NOACCESS.equals(value))
				{
					setNoAccessValue(row, col);
				}
				else
				{
					try
					{
						double d = Double.parseDouble(value);
						setValue(row, col, d);
					}
					catch(Throwable t) {setValue(row, col, value); }
				}
			}
		performUpdate();
	}

	/**
	 * Flattens all tuple members in tuple order and appends cols; an axis without tuples yields
	 * its first dimension name.
	 */
	String[] getAxisMembers(IEssMdAxis axis, String[] cols)  throws EssException
	{
		int tupleInd, mbrInd, nTuples = axis.getTupleCount();
    IEssMdMember[] mbrs;
    ArrayList<String> list = new ArrayList<String>();
    if(nTuples < 1)
    {
    	IEssMdMember[] dims = axis.getAllDimensions();
    	list.add(dims[0].getName());
    }
    else
    {
      for(tupleInd = 0; tupleInd < nTuples; ++tupleInd)
      {
   		  mbrs = axis.getAllTupleMembers(tupleInd);
     	  for(mbrInd = 0; mbrInd < mbrs.length; ++mbrInd)
     	  {	
     	  	list.add(this.getMemberName(mbrs[mbrInd]));
     	  }
      }
    }
    if(cols != null && cols.length > 0)
    {
    	for(String col : cols)
    	{
    		list.add(col);
    	}
    }
    return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns one row per dimension in first-seen order. Example: tuples (Jan, Actual) and (Feb,
	 * Actual) give [[Jan, Feb], [Actual, Actual]].
	 */
	String[][] getDimAxisMembers(IEssMdAxis axis)  throws EssException
	{
		int tupleInd, mbrInd, nTuples = axis.getTupleCount();
    IEssMdMember[] mbrs;
    String memberName, dimName;
    if(nTuples < 1)
    {
    	IEssMdMember[] dims = axis.getAllDimensions();
    	return new String[][] { { dims[0].getName() }} ;
    }
    int dimCount = axis.getDimensionCount();
    if(dimCount < 2)
    {
      ArrayList<String> list = new ArrayList<String>();
      for(tupleInd = 0; tupleInd < nTuples; ++tupleInd)
      {
   		  mbrs = axis.getAllTupleMembers(tupleInd);
     	  for(mbrInd = 0; mbrInd < mbrs.length; ++mbrInd)
     	  {	
     	  	list.add(this.getMemberName(mbrs[mbrInd]));
     	  }
      }
      return new String[][] { list.toArray(new String[list.size()]) } ;
    }
    
    //when there are multiple dimensions used on one axis - then Essbase headers "pivot" those dimensions
    //into side by side sub-columns over their respective member headers
    LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>(dimCount);
    ArrayList<String> list = null;
    for(tupleInd = 0; tupleInd < nTuples; ++tupleInd)
    {
 		  mbrs = axis.getAllTupleMembers(tupleInd);
  	  for(mbrInd = 0; mbrInd < mbrs.length; ++mbrInd)
  	  {	
        IEssMdMember member = mbrs[mbrInd];
   	    memberName = this.getMemberName(member);
   	    dimName = member.getDimension().getName();
       	list = map.get(dimName);
       	if(list == null)
       	{
       		list = new ArrayList<String>();
       		map.put(dimName, list);
       	}
       	list.add(memberName);
     }
    }
    Iterator<String> it = map.keySet().iterator();
    String[][] values = new String[map.size()][];
    String dim;
    int index = 0;
    list = null;
    while(it.hasNext())
    {
    	dim = it.next();
    	list = map.get(dim);
    	if(list != null && !list.isEmpty())
    	{
    	  values[index] = list.toArray(new String[list.size()]);
    	}
    	else
    	{
    		values[index] = new String[0];
    	}
    	index++;
    }
    return values;
	}

	protected void setValue(int row, int col, String value) throws EssException
	{
		grid.setValue(row, col, value);
	}

	protected void setValue(int row, int col, double value) throws EssException
	{
		grid.setValue(row, col, value);
	}

	protected void setMissingValue(int row, int col) throws EssException
	{
		grid.setCellContentType(row, col, 7);	
	}

	protected void setNoAccessValue(int row, int col) throws EssException
	{
		grid.setCellContentType(row, col, 9);	
	}
	//Write headers into first header rows
	void fillColumnHeaders() throws EssException
	{
    //Write POV columns if they are members - as all POV columns are headers, can't use plain header column too
    //write names loaded in povCols array[]
		int i, col;
		// Headers always start at grid row 0, which leaves curRow at headerRowCount for the first
		// data row.
		curRow = 0;
    if(povCols != null && povCols.length > 0)
    {
      col = rowCols;
      for(i = 0; i < povCols.length; ++i, ++col)
      {
      	this.setValue(curRow, col, povCols[i]);
      }
      ++curRow;
    }
		//other headers names (column) are already filled up in headerCols[][] matrix.
		//write names as many are rows, values are all will have same length of a row and located 
		//correspondingly to the column, where the value will appear in grid/data-dump
		if(headerCols != null)
		{	
			for(int row = 0; row < headerCols.length; ++row)
			{
				col = rowCols;
				for(i=0; i < headerCols[row].length; ++i, ++col)
				{
					this.setValue(curRow, col, headerCols[row][i]);
				}
				++curRow;
			}
		}
	}

	//** Navigates Md DataSet recursively, one tuple at a time per axis, from the last axis down to the
	//   row axis. Each innermost tuple fills up one grid row; when a page of rows is full it is
	//** written to the cube and the grid is reset for the next page
  void updateMdDataSet() throws EssException
	{
		int col, i, nTuples;
		if(axisInd == minAxisInd) //row axis
		{//----------- examine row axis ---------------
			//Static columns - one for each member name collected on the stack from the outer axes.
			col = 0;
			// Stack entries are written left to right, outermost axis first, filling the rowCols
			// label columns.
			if(!stack.isEmpty())
			{
				for(int k=0; k < stack.size(); ++k)
				{
					String name = stack.get(k);
					setValue(curRow, col, name);
					++col;
				}
			}
			if(fillData)
			{
				for(i=0; i < valueCols; ++i)//cells
				{
					// forClear is tested first, so no cell value is read when clearing, yet
					// cellOrdinal still advances.
					if(forClear || mddata.isMissingCell(cellOrdinal))
					{
						setMissingValue(curRow, col);
					}
					else if(mddata.isNoAccessCell(cellOrdinal))
					{
						setNoAccessValue(curRow, col);
					}
					else
					{
						double d = mddata.getCellValue(cellOrdinal);
						setValue(curRow, col, d);
					}
					// Incremented for missing and no-access cells too, keeping grid columns
					// aligned with the dataset's cell ordinals.
					++cellOrdinal;
					++col;
				}
			}
			++curRow;
			++updRows;
			// A full page is flushed only while rows remain; the last page is left for the
			// performUpdate in updateTargetCube.
			if(maxRows > 0 && curRow >= grid.getCountRows() && this.valuesRowCount > this.updRows)
			{
				performUpdate(); //update grid values to mddataset
				reset(); //reset grid for next set of rows
			}
			return;
		}
		//Need to recursively traverse through provided axes
		//----------- examine outer axes ---------------
		IEssMdAxis axis = axes[axisInd];
		nTuples = axis.getTupleCount();
    if(nTuples < 1)// no members (tuples) on this axis - it will be just dimensions on the axis
    {
    	IEssMdMember[] dims = axis.getAllDimensions();//first dimension only
    	// A dimension-only axis contributes its first dimension name as a single label.
    	stack.push(dims[0].getName());
    	--axisInd;
      this.updateMdDataSet();//recursive call for next axis
      ++axisInd;
      stack.pop();
    }
    else
    {
      IEssMdMember[] mbrs;
      for(int tupleInd = 0; tupleInd < nTuples; ++tupleInd)
      {
   		  mbrs = axis.getAllTupleMembers(tupleInd);
     	  for(i = 0; i < mbrs.length; ++i)
     	  {	
       	  // Each member of the tuple is pushed, and the same count is popped after the recursive
       	  // call, so stack depth is restored for the next tuple.
       	  stack.push(this.getMemberName(mbrs[i]));
      	}
    	  --axisInd;
        this.updateMdDataSet();//recursive call for next axis
        ++axisInd;
        for(i = 0; i < mbrs.length; ++i)
        {	
       	  stack.pop();
      	}
      }
    }
	}

  /**
   * For block storage the update is wrapped in a lock and an unlock; an empty grid (curRow 0) is
   * neither logged nor sent.
   */
  protected void performUpdate() throws EssException
  {
  	if(!fillData)
  	{
  		return;
  	}
  	if(curRow > 0 && logger != null)
    	this.printGrid();
  	if(curRow > 0 && doUpdate)
  	{
  		if(!isASO)
  		  dtnCubeView.performOperation(dtnCubeView.createIEssOpLock());
  		IEssOpUpdate opUpd = dtnCubeView.createIEssOpUpdate();
  		opUpd.setPreviousLockRequired(true);
      dtnCubeView.performOperation(opUpd);
  		if(!isASO) dtnCubeView.performOperation(dtnCubeView.createIEssOpUnlock());
  	}
  	// Reset so the next page's rows start over; fillColumnHeaders then advances past the header
  	// rows.
  	curRow = 0;
  }

  /**
   * Logs every grid cell tab-separated, one grid row per line.
   */
  void printGrid() throws EssException
  {
  	if(logger != null)
  	{
      int cntRows = grid.getCountRows();
      int cntCols = grid.getCountColumns();
      for(int i = 0; i < cntRows; ++i)
      {
    	  for(int j = 0; j < cntCols; ++j)
    	  {
    		  logger.print(grid.getValue(i, j) + "\t");
    	  }
    	  logger.println("");
      }
  	}
  }

  public void setUpdateOff()
  {
  	this.doUpdate = false;
  }

  public void setUpdateOn()
  {
  	this.doUpdate = true;
  }

  /**
   * Fills the grid from the target cube with a retrieve operation.
   */
  protected void retrieve() throws EssException
  {
  	dtnCubeView.performOperation(dtnCubeView.createIEssOpRetrieve());
  }

  void setLogger(SimpleLogger logger)
  {
  	this.logger = logger;
  }
  
  public void setMemberMappings(Map<String,String> mappings)
  {
  	this.mappings = mappings;
  }
  
  public int getHeaderRowCount()
  {
  	return this.headerRowCount;
  }

  public int getRowCols()
  {
  	return rowCols;
  }

  public void setForClear()
  {
  	this.forClear = true;
  }

  /**
   * Missing, empty or failing property lookups all return null, so getMemberName falls through to
   * the next name.
   */
  private String getProperty(IEssMdMember member, String propName)
  {
  	try
  	{
      IEssValueAny any = member.getPropertyValueAny(propName);
      if(any == null) return null;
      String value = any.getString();
      if(value == null || value.isEmpty())
      	return null;
      return value;
  	}
  	catch(EssException e)
  	{
  		return null;
  	}
  }
  
  /**
   * Mapping keys must be lowercase; for example, the mapping {"jan" -> "January"} turns member Jan
   * into January. Without a mapping, the unique name is used first, then the alias when useAlias
   * is set, then the plain name.
   */
  private String getMemberName(IEssMdMember member) throws EssException
  {
  	String memberName = member.getName();
  	String unqMemberName = this.getProperty(member, "MEMBER_UNIQUE_NAME");
  	String memberAlias = this.getProperty(member, "MEMBER_ALIAS");
  	if(mappings != null)
  	{
  	  String mappedName = mappings.get(memberName.toLowerCase());
  	  if(mappedName == null && unqMemberName != null)
  	  	mappedName = mappings.get(unqMemberName.toLowerCase());
  	  if(mappedName == null && memberAlias != null)
  	  	mappedName = mappings.get(memberAlias.toLowerCase());
  	  if(mappedName != null)
  	  	return mappedName;
  	}
  	if(unqMemberName != null)
  		return unqMemberName;
  	if(useAlias && memberAlias != null && !memberAlias.isEmpty())
  		return memberAlias;
  	return memberName;
  }
}
