/*
 * Compares two scripts line by line, ignoring whitespace within lines, and labels rows SAME,
 * DELETED (left only), ADDED (right only) or CHANGED. compare strips carriage returns, fills a
 * score matrix from the bottom-right corner, then walks both line lists from the top, letting the
 * matrix pick which line to skip. Runs of added and deleted lines pair into CHANGED entries, and
 * getFormattedResults turns the codes into rows of code, left line and right line.
 */
package com.brinera.calcmgr.utils;

import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to compare two scripts, and returns formatted strings.
 *
 */
public class ScriptComparer
{
	public static final int CONST_SAME = 0;
	public static final int CONST_DELETED = 1;
	public static final int CONST_ADDED = 2;
	public static final int CONST_CHANGED = 3;

	public static final Integer SAME = new Integer(CONST_SAME);
	public static final Integer DELETED = new Integer(CONST_DELETED);
	public static final Integer ADDED = new Integer(CONST_ADDED);
	public static final Integer CHANGED = new Integer(CONST_CHANGED);

	private String[] leftScript;
	private String[] rightScript;
	private int rows;
	private int cols;
	private List<Integer> results = new ArrayList<Integer>();

	private int[][] matrix;
	private boolean identical = true;

	/**
	 * Constructor for ScriptComparer.
	 * Appends a blank line to each script before splitting it into lines.
	 * @param script1 
	 * @param script2
	 */
	public ScriptComparer(String script1, String script2)
	{
		// The space joins the last line unless the script ends with a newline; then it forms its
		// own line, so split, which drops trailing empty strings, keeps trailing blank lines:
		// "a\n\n" gives ["a", "", " "].
		script1 = script1 + " \n";
		script2 = script2 + " \n";
		{
			this.leftScript = script1.split("\n");
			this.rightScript = script2.split("\n");
			this.rows = rightScript.length;
			this.cols = leftScript.length;
			this.matrix = buildArray(rows + 1, cols + 1);
		}
	}

	/**
	 * @return boolean
	 */
	public boolean isIdentical()
	{
		return identical;
	}

	/**
	 * Sets the identical.
	 * @param identical The identical to set
	 */
	public void setIdentical(boolean identical)
	{
		this.identical = identical;
	}

	/**
	 * @return String[]
	 */
	public String[] getLeftScript()
	{
		return leftScript;
	}

	/**
	 * @return String[]
	 */
	public String[] getRightScript()
	{
		return rightScript;
	}

	/**
	 * @param rows
	 * @param cols
	 * @return int[][]
	 */
	public int[][] buildArray(int rows, int cols)
	{

		// The -1 boundary in the last row and column is clamped to 0 by setMatrix; setResults
		// reads two -1 neighbours as the edge.
		int[][] arr = new int[rows][cols];
		int c = cols - 1;
		for (int i = 0; i < rows; i++)
		{
			arr[i][c] = -1;
		}
		int r = rows - 1;
		for (int j = 0; j < cols; j++)
		{
			arr[r][j] = -1;
		}

		return arr;
	}

	/**
	 * @return Integer[]
	 */
	public Integer[] compare()
	{
		// Must run before getCompareResults or getFormattedResults, which only read the list
		// filled here.
		identical = true;
		int i = 0;
		// strip carriage returns from both scripts
		for (i = 0; i < cols; i++)
		{
			leftScript[i] = leftScript[i].replace("\r", "");
		}
		for (int j = 0; j < rows; j++)
		{
			rightScript[j] = rightScript[j].replace("\r", "");
		}
		setMatrix();
		setResults();

		return getCompareResults();
	}
	/**
	 * Each cell is the larger of the cell below and the cell to the right (at least 0), plus one
	 * when left line c and right line r match without whitespace. For left [a,b] and right [a,c],
	 * only cell [0][0] is 1.
	 */
	private void  setMatrix() 
    {     
       for (int c= cols - 1; c>=0; c--)
       {    
          for (int r = rows - 1; r>=0; r--)
          {
             int val = Math.max(matrix[r + 1][c], matrix[r][c + 1]);
             if (val < 0)
             {
                val = 0;
             }
             if (leftScript[c].replaceAll("\\s","").equals(rightScript[r].replaceAll("\\s","")))
             {
                val++;
             }
             matrix[r][c] = val;
          }
       }
    }
       
	/**
	 * For left [a,b] and right [a,c]: SAME for a; at c=1, r=1 both neighbours are -1 with c on the
	 * last column, so ADDED and r passes the end; the tail loop adds DELETED for b, giving [SAME,
	 * ADDED, DELETED].
	 */
	private void setResults()
    {
       int c = 0, r = 0;
       int lastCol = cols-1, lastRow = rows-1;
       int addCnt = 0;
       int delCnt = 0;
       int resLen = 0;
       // Cleared after a match on the last row or column so that final line is not matched again
       // while the other side is consumed.
       boolean shouldCompare = true;
       
       while (c < cols || r < rows) {
          if (shouldCompare && c < cols && r < rows && leftScript[c].replaceAll("\\s","").equals(rightScript[r].replaceAll("\\s",""))) {
             // A match closes a mixed run: with [A, A, A, D] and min 1, the trailing D is dropped
             // and the last A becomes CHANGED.
             if(delCnt>0 && addCnt>0) {
                results = makeAddedAndDeletedChanged(results,Math.min(addCnt, delCnt));
                addCnt = 0;
                delCnt = 0;
             }
             results.add(SAME);
             addCnt = 0;
             delCnt = 0;
             if (c < lastCol) {
                if (r < lastRow) {
                   c++; 
                   r++; 
                   continue;
                }
                else {
                   c++;
                   if(r==lastRow) {
                       shouldCompare = false;
                   }
                   continue;
                }
             }
             else if(r < lastRow) {
                r++; 
                if(c==lastCol) {
                    shouldCompare = false;
                }
                continue;
             }
             break;
          }
          
          identical = false;
          
          if (c < cols && r < rows) {
             resLen = ((List) results).size();
             int lastResult = (resLen>0) ? results.get(resLen - 1).intValue() : -1;
             // bottom scores skipping the right line (ADDED), right scores skipping the left line
             // (DELETED); on a tie the previous direction wins, so a run continues and can pair
             // into CHANGED.
             int bottom = matrix[r + 1][c];
             int right = matrix[r][c + 1];
             if(bottom == right && resLen>0) {
                if(lastResult == ADDED.intValue()) {
                    right--;
                }
                else if(lastResult == DELETED.intValue()) {
                    bottom--;
                }
             }
             if (bottom < right) {
                results.add(DELETED);                
                if(++delCnt==addCnt) {
                    results = makeAddedAndDeletedChanged(results,addCnt);
                    delCnt = 0;
                    addCnt = 0;
                }
                c++;
                continue;
             }
             else if (bottom > right) {
                results.add(ADDED);
                addCnt ++;
                r++;
                continue;
             }
             else {
                // At the boundary, the right line is ADDED on the last left line, the left line
                // DELETED on the last right line; r advances either way.
                if(bottom==-1 && right==-1) {
                    if(c==lastCol) {
                        results.add(ADDED);
                        addCnt ++;
                    }
                    else if(r==lastRow) {
                        results.add(DELETED);
                        delCnt ++;
                    }
                }
                else {
                    results.add(ADDED);
                    addCnt ++;
                }
                r++;
                continue;
             }
          }
          
          // One side is used up, so the other's remaining lines are all DELETED or ADDED.
          if (c < cols) {
             for (; c < cols; c++) {
                results.add(DELETED);             
                identical = false;
             }
          }
          
          if (r < rows) {          
             for (; r < rows; r++) {
                results.add(ADDED);
                identical = false;
             }
          }
          break;
       }
       
       for(int i=results.size(); i<Math.max(cols,rows);i++) {           
           results.add(i,c < cols?DELETED:ADDED);
           identical = false;
       }
       
    }
	
	   
	   /**
	    * Drops the last num entries and relabels the num before them as CHANGED; the result is a
	    * subList view, so later adds write through to arrayList.
	    */
	   private List<Integer> makeAddedAndDeletedChanged(List<Integer> arrayList,int num)
	   {
	       List<Integer> res = arrayList.subList(0, arrayList.size()-num);
	       for(int i=res.size()-1; i>=0; i--,num--) {
	           if(num<=0) {
	               break;
	           }
	           res.set(i,CHANGED);
	       }
	       return res;
	       
	   }
	/**
	 * Returns the compareResults.
	 * @return Integer[]
	 */
	public Integer[] getCompareResults()
	{
		return results.toArray(new Integer[results.size()]);
	}

    // get formatted results, which will be displayed 
    public ScriptComparerResults getFormattedResultsInfo() 
    {
      ScriptComparerResults results=new ScriptComparerResults(this.isIdentical(), this.getFormattedResults());
      return results;
   }

	/**
	 * Returns the FormattedResults.
	 * @return String[][]
	 */
	public String[][] getFormattedResults()
	{
		// Handed back by releaseList in the finally block, after its rows are copied into the
		// returned array.
		ArrayList<String[]> list = ArrayListCache.getArrayList();
		int i = 0, leftCursor = 0, rightCursor = 0;
		Integer o;
		String[] ar;
		int count = results.size();
		try
		{
    		for (i = 0; i < count; i++)
    		{
    			o =  results.get(i);
    			ar = new String[3];
    			ar[0] = o.toString();
    			switch (o)
    			{
    				case 0 :
    				case 3 :
    					// changed or same
    					ar[1] = leftCursor < leftScript.length ? leftScript[leftCursor++] : null;
    					ar[2] = rightCursor < rightScript.length ? rightScript[rightCursor++] : null;
    					break;
    
    				case 1 :
    					// deleted
    					ar[1] = leftCursor < leftScript.length ? leftScript[leftCursor++] : null;
    					ar[2] = null;
    					break;
    
    				case 2 :
    					// added
    					ar[1] = null;
    					ar[2] = rightCursor < rightScript.length ? rightScript[rightCursor++] : null;
    					break;
    			}
    			
    			// Rows with neither line are dropped; a missing side becomes an empty string.
    			if (ar[1] != null || ar[2] != null){
    				if (ar[1] == null)
    					ar[1] = "";
    				if (ar[2] == null)
    					ar[2] = "";
    				list.add(ar);
    			}
    		}
    		return list.toArray(new String[list.size()][]);
		}
		finally
		{
		    ArrayListCache.releaseList(list);
		}
	}
}
