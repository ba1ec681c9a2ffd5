/*
 * Fills one IDimension from a dimension element. The identifying attributes arrive through
 * setAttributes and the scalar properties through setProperty. Members and UDAs are parsed by
 * nested MembersHandler and UDASHandler instances, and the names of associated dimensions come
 * from nameRef attributes. The result of each nested handler is copied onto the dimension when
 * that child's end tag arrives. The collected nameRef list is applied only when this handler's own
 * end tag, id 1004, closes.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.CMDimension;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DimensionHandler extends PlanningXmlDefaultHandler {

    private static final String DENSITY = "density";
    private static final String DENSE = "dense";
    private static final String SPARSE = "sparse";
    private static final String PERF_ORDER = "perfOrder";
    private static final String ATTR_DATA_TYPE = "AttributeDataType";
    private static final String ATTR_DATA_BOOLEAN = "Boolean";
    private static final String ATTR_DATA_TEXT = "Text";
    private static final String ATTR_DATA_NUMERIC = "Numeric";
    private static final String ATTR_DATA_DATE = "Date";

    private static final String TIME_PERIOD_TYPE = "TimePeriod";
    private static final String PERIOD_TYPE = "Period";

    private static final String DATASTORAGE = "dataStorage";
    private static final String MEMBER_COUNT = "memberCount";
    private static final String STORAGE_MEMBER_COUNT = "storageMemberCount";

    static final String ALIAS = "alias";

    /**
     * This is the object being filled, and every setter writes straight into it, so callers see
     * the changes through getDimension.
     */
    private IDimension dimension;
    /**
     * The list is created only at the first non-empty nameRef, so a dimension without any nameRef
     * never has setAssociatedDims called.
     */
    private List<String> attribDims = null;

    public DimensionHandler() {
        this((IDimension) null);
    }

    /**
     * The new CMDimension gets the given plan type, which may itself be null, as when
     * DimensionsHandler was built without one.
     */
    public DimensionHandler(IDatabase planType) {
        this(new CMDimension(planType, null));
    }

    public DimensionHandler(IDimension dimension) {
        super(1004);
        this.dimension = dimension;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        switch (tagid) {
        case 1011: {
            super.setHandler(localName, new MembersHandler(), attributes);
            break;
        }
        case 1013: {
            super.setHandler(localName, new UDASHandler(), attributes);
            break;
        }
        case 1016: {
            String text = attributes.getValue("nameRef");
            // Empty or missing nameRef values are dropped, while duplicates are kept.
            if(!Util.isEmpty(text)) {
                if(attribDims == null) {
                    attribDims = ArrayListCache.getArrayList();
                }
                attribDims.add(text);
            }
            break;
        }
        default: {
            super.startTagElement(localName, tagid, attributes);
            break;
        }
        }
    }

    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagsID(localName);
        switch (tagid) {
        case 1004: {
            if(attribDims != null) {
                // The names are copied in the order they were added, so two nameRef elements give
                // a two-element array. The list is then cleared and set to null, so dispose finds
                // nothing left to release.
                String[] dims = attribDims.toArray(new String[attribDims.size()]);
                dimension.setAssociatedDims(dims);
                attribDims.clear();
                attribDims = null;
            }
            break;
        }
        case 1011: {
            MembersHandler handler = (MembersHandler) super.getHandler();
            dimension.setMembers(handler.getMembers());
            break;
        }
        case 1013: {
            UDASHandler handler = (UDASHandler) super.getHandler();
            dimension.setUDAs(handler.getUDAs());
            break;
        }
        case 1016: {
            // The nameRef element was fully handled at its start tag.
            break;
        }
        default: {
            super.endTagElement(tagid);
            break;
        }
        }
    }

    protected void setProperty(String key, String value) {
        // Keys match case-insensitively, and unknown keys or values leave the dimension unchanged.
        // Density maps dense to 1 and sparse to 2.
        if (DENSITY.equalsIgnoreCase(key)) {
            if (DENSE.equalsIgnoreCase(value)) {
                dimension.setDensity(1);
            }
            else if (SPARSE.equalsIgnoreCase(value)) {
                dimension.setDensity(2);
            }
        }
        else if (PERF_ORDER.equalsIgnoreCase(key)) {
            // Unlike dataStorage, this parse has no catch, so a non-numeric value propagates as a
            // NumberFormatException. The same holds for memberCount and storageMemberCount.
            dimension.setPerfIndex(Integer.parseInt(value));
        }
        else if (ATTR_DATA_TYPE.equalsIgnoreCase(key)) {
            // The attribute data types Boolean, Text, Numeric and Date map to 1, 2, 3 and 4.
            if (ATTR_DATA_BOOLEAN.equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(1);
            }
            else if (ATTR_DATA_TEXT.equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(2);
            }
            else if (ATTR_DATA_NUMERIC.equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(3);
            }
            else if (ATTR_DATA_DATE.equalsIgnoreCase(value)) {
                dimension.setAttributeDimensionType(4);
            }
        }
        else if (DATASTORAGE.equalsIgnoreCase(key)) {
            try {
                // Codes map to storage names, so 4 becomes DynamicCalcAndStore. The code 3, any
                // code other than 0, 1, 2, 4 or 5, and non-numeric text all leave the storage
                // unchanged.
                int val = Integer.parseInt(value);
                switch (val) {
                case 0:
                    dimension.setStorage("StoreData");
                    break;
                case 1:
                    dimension.setStorage("NeverShare");
                    break;
                case 2:
                    dimension.setStorage("LabelOnly");
                    break;
                case 4:
                    dimension.setStorage("DynamicCalcAndStore");
                    break;
                case 5:
                    dimension.setStorage("DynamicCalc");
                    break;
                }
            }
            catch (NumberFormatException nfe) {
            }
        }
        else if (MEMBER_COUNT.equalsIgnoreCase(key)) {
            dimension.setMemberCount(Integer.parseInt(value));
        }
        else if (STORAGE_MEMBER_COUNT.equalsIgnoreCase(key)) {
            dimension.setStorageMemberCount(Integer.parseInt(value));
        }
    }

    public void setAttributes(Attributes attributes) {
        String text = attributes.getValue("id");
        // A non-empty id must be numeric, or parseInt throws NumberFormatException.
        if (!Util.isEmpty(text)) dimension.setDimensionID(Integer.parseInt(text));
        text = attributes.getValue("name");
        if (!Util.isEmpty(text)) dimension.setName(text);
        text = attributes.getValue("type");
        if (!Util.isEmpty(text)) {
            // A type of TimePeriod, in any letter case, is stored as Period; every other type is
            // stored as given.
            if (TIME_PERIOD_TYPE.equalsIgnoreCase(text)) dimension.setDimensionClass(PERIOD_TYPE);
            else
                dimension.setDimensionClass(text);
        }
        text = attributes.getValue(ALIAS);
        if (!Util.isEmpty(text)) dimension.setAlias(text);
    }

    public IDimension getDimension() {
        return dimension;
    }

    public void dispose() {
        // Gives the pooled list back here in case the end tag never flushed it.
        if(attribDims != null) {
            ArrayListCache.releaseList(attribDims);
            attribDims = null;
        }
        dimension = null;
        super.dispose();
    }
}
