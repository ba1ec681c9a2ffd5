/*
 * Reads an optimizer warnings document into an OptimizerWarnings object. Tag names map through a
 * static table to ids 1 to 4 rather than through the base class lookup. The root element creates
 * the warnings object from six numeric attributes. Each cell element adds a CellWarning to the
 * error-cell list and becomes the current cell. Message elements are attached to that current
 * cell. The elements must therefore come in the order root, then cell, then that cell's messages.
 * Any element not in the table is skipped.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.core.OptimizerWarnings;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class OptimizationWarningsHandler extends XmlDefaultHandler
{
    final static String baseTag = "optimizewarnings";
    final static String ERRORCELLS_TAG = "errorcells";
    final static String CELL_TAG = "cell";
    final static String MESSAGE_TAG = "message";

    // Attributes
    public final static String AFFECTED_ATTR = "affected";
    public final static String AFFECTED_BLKS_ATTR = "affected_blocks";
    public final static String COUNTED_BLKS_ATTR = "counted_blocks";
    public final static String ASS_MIS_ATTR = "assign_mismatch";
    public final static String DIM_MIS_ATTR = "dim_misuse";
    public final static String PASSES_ATTR = "passes";
    public final static String IMAGE_ATTR = "image";
    public final static String START_ROW_ATTR = "start_row";
    public final static String START_COL_ATTR = "start_col";
    public final static String END_ROW_ATTR = "end_row";
    public final static String END_COL_ATTR = "end_col";
    public final static String ID_ATTR = "id";
    public final static String TEXT_ATTR = "text";

    // tag IDs
    final static int baseTag_ID = 1;
    /**
     * The ids are consecutive from 1, and as compile-time constants they can be used as switch
     * case labels.
     */
    final static int ERRORCELLS_TAG_ID = baseTag_ID + 1;
    final static int CELL_TAG_ID = ERRORCELLS_TAG_ID + 1;
    final static int MESSAGE_TAG_ID = CELL_TAG_ID + 1;

    /**
     * Shared by every instance; it is filled once in the static block and only read afterwards.
     */
    static final Map<String, Integer> tagIds = new HashMap<String, Integer>();
    static
    {
        tagIds.put(baseTag, new Integer(baseTag_ID));
        tagIds.put(ERRORCELLS_TAG, new Integer(ERRORCELLS_TAG_ID));
        tagIds.put(CELL_TAG, new Integer(CELL_TAG_ID));
        tagIds.put(MESSAGE_TAG, new Integer(MESSAGE_TAG_ID));
    }

    // vars
    private OptimizerWarnings warnings;
    /**
     * The cell warning most recently created; later message elements are added to it.
     */
    private OptimizerWarnings.CellWarning currentCellWarning;

    public OptimizationWarningsHandler()
    {
    }

    /**
     * @return the warnings
     */
    public OptimizerWarnings getWarnings()
    {
        // Null until the root element has been read.
        return warnings;
    }

    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        // When the parser is not namespace aware, SAX passes an empty local name, so the qualified
        // name is used for the lookup.
        if (localName == null || localName.isEmpty()) localName = qName;
        Integer tagid = tagIds.get(localName);
        if (tagid != null)
        {
            switch (tagid)
            {
            case baseTag_ID:
                // <optimizewarnings affected="285" affected_blocks="0" counted_blocks="0" assign_mismatch="0" dim_misuse="0"
                // passes="4">
                this.warnings = new OptimizerWarnings(ResourceUtils.getLocale());
                // Each of these six attributes is required: Long.parseLong throws
                // NumberFormatException when getValue returns null for an absent attribute.
                this.warnings.setTotalAffectedCells(Long.parseLong(attributes.getValue(AFFECTED_ATTR)));
                this.warnings.setTotalPotentialBlocks(Long.parseLong(attributes.getValue(AFFECTED_BLKS_ATTR)));
                this.warnings.setTotalCountedBlocks(Long.parseLong(attributes.getValue(COUNTED_BLKS_ATTR)));
                this.warnings.setNumAssignMisMatch(Long.parseLong(attributes.getValue(ASS_MIS_ATTR)));
                this.warnings.setNumImproperDimUsage(Long.parseLong(attributes.getValue(DIM_MIS_ATTR)));
                this.warnings.setTotalNumPasses(Long.parseLong(attributes.getValue(PASSES_ATTR)));
                break;
            case ERRORCELLS_TAG_ID:
                warnings.getErrorCells();
                break;
            case CELL_TAG_ID:
                // <cell affected="200" image="A6:B15,A1:E32,A1:B10,A5:C6" start_row="1" start_col="1" end_row="1"
                // end_col="32" id="cell@a1">
                this.currentCellWarning = this.warnings.newCellWarning();
                // With the sample above, affected is 200, start_row and start_col are 1, end_row
                // is 1 and end_col is 32.
                this.currentCellWarning.setAffectedCells(Long.parseLong(attributes.getValue(AFFECTED_ATTR)));
                this.currentCellWarning.setImage(attributes.getValue(IMAGE_ATTR));
                this.currentCellWarning.setImage_end_col(Integer.parseInt(attributes.getValue(END_COL_ATTR)));
                this.currentCellWarning.setImage_end_row(Integer.parseInt(attributes.getValue(END_ROW_ATTR)));
                this.currentCellWarning.setImage_start_col(Integer.parseInt(attributes.getValue(START_COL_ATTR)));
                this.currentCellWarning.setImage_start_row(Integer.parseInt(attributes.getValue(START_ROW_ATTR)));
                // Stored as soon as the start tag is read; later messages change the same object
                // through currentCellWarning.
                this.warnings.getErrorCells().add(this.currentCellWarning);
                break;
            case MESSAGE_TAG_ID:
                // <message text="Dimension and dimension member cannot be directly on the left hand side
                // @[WS_Level1][@[WS_Level1][p]"/>
                this.currentCellWarning.addMsgFromXML(attributes.getValue(TEXT_ATTR));
                break;
            }
        }
    }

}
