/*
 * Collects an MDX query result into an in-memory grid of strings by extending MDXCopyAdapter and
 * overriding its grid-sizing and cell-writing methods. getGridValues signs on, stores the query
 * result in the inherited mddata, calls the inherited updateTargetCube and returns gridValues as
 * it stands afterward. The update and retrieve hooks do nothing.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

public class MDXDataRetrieveAdapter extends MDXCopyAdapter
{
    /**
     * Null until updateGridSize sizes it from the inherited header row, value row and column
     * counts.
     */
    String[][] gridValues = null;

    public MDXDataRetrieveAdapter()
    {
        super(null, null, -1);
    }

    public MDXDataRetrieveAdapter(IEssMdDataSet mddata)
    {
        super(null, mddata, -1);
    }

    @Override
    protected void updateGridSize() throws EssException
    {
        gridValues = new String[headerRowCount + valuesRowCount][colCount];
    }

    @Override
    protected void setValue(int row, int col, String value) throws EssException
    {
        gridValues[row][col] = value;
    }

    @Override
    protected void setValue(int row, int col, double value) throws EssException
    {
        // String.valueOf keeps the decimal point, so 5 is stored as "5.0".
        gridValues[row][col] = String.valueOf(value);
    }

    /**
     * Missing and no-access cells are stored as fixed marker strings rather than left null.
     */
    @Override
    protected void setMissingValue(int row, int col) throws EssException
    {
        gridValues[row][col] = "#MISSING";
    }

    @Override
    protected void setNoAccessValue(int row, int col) throws EssException
    {
        gridValues[row][col] = "NO ACCESS";
    }
 
    //No sheet avilable
    @Override
    protected void performUpdate() throws EssException
    {

    }
 
    //No sheet avilable
    @Override
    protected void retrieve() throws EssException
    {
    }

    /**
     * Return a two dimensional grid of values that are from mdx query
     *
     * @param user
     * @param pwd
     * @param isToken
     * @param server
     * @param application
     * @param database
     * @param mdx
     * @return
     * @throws Exception
     */
    public String[][] getGridValues(String user, String pwd, boolean isToken, String server, String application,
                                    String database, String mdx)
        throws Exception
    {
        IEssbase ess = null;
        IEssDomain dom = null;

        MDXQuery query = null;
        try
        {
            ess = IEssbase.Home.create("11.1.2");
            dom = ess.signOn(user, pwd, isToken, null, "Embedded");
            query = new MDXQuery();
            mddata = query.performMdxQuery(dom, application, database, server, mdx);

            updateTargetCube();
            return(gridValues);
        }
        finally
        {
            // The query is disposed and sign-off errors are ignored, so the grid or the original
            // exception still reaches the caller.
            if(query!=null)
            {
                query.dispose();
                query = null;
            }

            try
            {
                if (ess.isSignedOn())
                    ess.signOff();
            }
            catch (EssException x)
            {
            }

        }
    }
}
