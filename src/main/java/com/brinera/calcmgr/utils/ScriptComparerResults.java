package com.brinera.calcmgr.utils;

/**
 * This class is used to collect comparison results of script comparison.
 *
 */
public class ScriptComparerResults
{
    /**
     * Holder built by ScriptComparer.getFormattedResultsInfo. Each row is {status code, left line,
     * right line}, with "" for a missing side.
     */
    boolean isIdentical = false;
    String[][] formattedResult =(String[][]) null;

    /**
     * Constructor for ScriptComparerResults.
     * @param isIdentical boolean
     * @param formattedResults String[][]
     */
    public ScriptComparerResults(boolean isIdentical, String[][] formattedResults)
    {
        this.isIdentical = isIdentical;
        // The array is stored without copying.
        this.formattedResult = formattedResults;
    }

    /**
     * @return boolean
     */
    public boolean isIdentical()
    {
        return this.isIdentical;
    }

    /**
     * Sets the isIdentical.
     * @param isIdentical The isIdentical to set
     */
    public void setIdentical(boolean isIdentical)
    {
        this.isIdentical = isIdentical;
    }

    /**
     * @return String[][]
     */
    public String[][] getFormattedResult()
    {
        return this.formattedResult;
    }

    /**
     * Sets the formattedResult.
     * @param formattedResult The formattedResult to set
     */
    public void setFormattedResult(String[][] formattedResult)
    {
        this.formattedResult = formattedResult;
    }
}
