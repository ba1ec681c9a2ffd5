package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdMember;
import com.brinera.calcmgr.interfaces.IMDXExport;

import java.util.ArrayList;

/**
 * Exports the members of the axes of an MDX Query to an export handler
 *
 */
public class MDXMetadataExport extends MDXDataExport
{
	IEssMdAxis[] axes = null;
	ArrayList<String> curRowList = new ArrayList<String>();
	IMDXExport exportHandler;
	
	public MDXMetadataExport()
    {
    }

    /**
     * It works by calling back on the exportHandler to notify the callbacks 
     * 
     * @param user
     * @param pwd
     * @param isPwdToken
     * @param application
     * @param database
     * @param server
     * @param mdx
     * @param exportHandler
     * @throws Exception
     */
    public void exportMetadata(String user, String pwd, boolean isPwdToken, String application, String database, String server,
                             String mdx, IMDXExport exportHandler) throws Exception
    {
    	IEssCubeView cubeView = null;
        
    	try
        {
    		// The query is asked for no cell data, since only axis members are reported.
    		this.bDataLess = true;// Optimize for metadata
    		this.exportHandler = exportHandler;
    		
            cubeView = prepareMDXQuery(user, pwd, isPwdToken, server, application, database, mdx);
            cubeView.close();cubeView=null;
            this.getAxisInfo();//This is overridden
            // With no extra column axis, headerCols is null and is passed to the handler as null.
            super.setColumnInfo();//This is same
            
            exportHandler.addColDimMembers(headerCols);//Pass the values only once
            // The int argument selects this class's walk, not the base data walk.
            updateMdDataSet(0);            
            exportHandler.setPOVMbrs(povCols);//Slicer axis, after exportHanlder has learnt the axis from other callbacks
        }
        catch (Exception t)
        {
            throw t;
        }
        finally
        {
            if (ess.isSignedOn())
            {
                ess.signOff();
            }
        }
    }
    
    /**
     * We don't take care of slicer axis dimensionality
     */
    @Override
    protected void getAxisInfo() throws EssException
    {
        // Every non-slicer axis after the first is walked in order as a row axis.
        IEssMdAxis[] axes = mddata.getAllAxes();
        ArrayList<IEssMdAxis> axisList = new ArrayList<IEssMdAxis>();

        for(IEssMdAxis axis : axes)
        {
            if(axis.isSlicerAxis())
                slicerAxis = axis;
            else if(colAxis == null)
                colAxis = axis;//We expect only one columns axis
            else
                axisList.add(axis);
        }
        this.axes = axisList.toArray(new IEssMdAxis[axisList.size()]);
    }
        
    /**
     * Emits one row per combination of tuples across the row axes. Axes with 3 and 4 tuples give
     * 12 calls. With no row axes there is a single call with an empty array, and an axis with no
     * tuples yields no rows.
     */
    protected void updateMdDataSet(int axisIndex) throws Exception
    {
        if(axisIndex>=axes.length)
        {
        	exportHandler.addRowDimMembers(curRowList.toArray(new String[curRowList.size()]));
        	return;
        }

        int nTuples = axes[axisIndex].getTupleCount();
        for(int tupleInd=0;tupleInd<nTuples;++tupleInd)
        {
            IEssMdMember[] mbrs = axes[axisIndex].getAllTupleMembers(tupleInd);
            for(int mbrInd=0;mbrInd<mbrs.length;++mbrInd)
            {
            	// Plain member names are used here; the alias and unique name settings do not
            	// apply.
            	curRowList.add(mbrs[mbrInd].getName());
            }
            updateMdDataSet(axisIndex+1);
            for(int mbrInd = 0;mbrInd < mbrs.length;++mbrInd)
            {
            	// Removes exactly the members added for this tuple so curRowList matches the
            	// current depth.
            	curRowList.remove(curRowList.size()-1);
            }
        }
    }        
}
