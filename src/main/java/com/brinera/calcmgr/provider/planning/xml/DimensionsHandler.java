/*
 * Gathers the dimensions of a dimensions section. It creates a DimensionHandler for each child
 * with tag id 1004 and adds that child's dimension when the child ends. The optional plan type is
 * passed to every DimensionHandler, so each new CMDimension is tied to it. Results come back
 * sorted by PlanningDimensionSorter rather than in document order.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.provider.epma.PlanningDimensionSorter;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DimensionsHandler extends PlanningXmlDefaultHandler {

    private ArrayList<IDimension> dimensions;

    private IDatabase planType;

    public DimensionsHandler() {
        this(null);
    }

    public DimensionsHandler(IDatabase planType) {
        super(1003);
        dimensions = ArrayListCache.getArrayList();
        this.planType = planType;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        if (tagid == 1004) {
            super.setHandler(localName, new DimensionHandler(planType), attributes);
        }
        else {
            super.startTagElement(localName, tagid, attributes);
        }
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagsID(localName);
        if (tagid == 1004) {
            DimensionHandler handler = (DimensionHandler) super.getHandler();
            // A handler whose dimension is null adds nothing.
            if (handler.getDimension() != null) {
                dimensions.add(handler.getDimension());
            }
        }
        else {
            super.endTagElement(tagid);
        }
    }

    public IDimension[] getDimensions() {
        // Each call sorts a fresh copy, so the pooled list keeps document order and repeated calls
        // return independent arrays.
        IDimension[] dims = dimensions.toArray(new IDimension[dimensions.size()]);
        Arrays.sort(dims, new PlanningDimensionSorter());
        return dims;
    }

    public void dispose() {
        // The list goes back to ArrayListCache, so getDimensions must run before dispose.
        if (dimensions != null) {
            ArrayListCache.releaseList(dimensions);
            dimensions = null;
        }
        planType = null;
        super.dispose();
    }
}
