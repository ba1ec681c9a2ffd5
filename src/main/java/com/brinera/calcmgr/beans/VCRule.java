/*
 * Collects one rule from SAX attribute callbacks: an anchor dimension with its others and defines
 * values, plus a map from lower-cased dimension names to selection text. Call setAnchor before
 * setAnchorSelect, and addDim before its matching setDimSelect, because each select method stores
 * under the name those calls last saved.
 */
package com.brinera.calcmgr.beans;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class VCRule {
    @Override
	public String toString() {
        StringBuilder retval = new StringBuilder();
        retval.append("\nanchor: ");
        retval.append(anchorDim);
        retval.append("\nothers: ");
        retval.append(others);
        retval.append("\ndefines: ");
        retval.append(defines);
        retval.append("\ndims: ");
        // HashMap iteration, so dimensions print in no fixed order.
        for (String dim : dims.keySet()) {
            retval.append("\n");
            retval.append(dim);
            retval.append(":");
            retval.append(dims.get(dim));
        }
        return retval.toString();
    }
    public String anchorDim;
    public String others;
    public String defines;
    public HashMap<String,String> dims = new HashMap<String,String>();
    public String curDim;
    public String comment;
    /**
     * The attributes are ignored; later calls fill the fields.
     */
    public VCRule(Attributes attributes) {
    }
    public void setAnchor(Attributes attributes) {
        // Lower-casing matches the keys addDim stores, so the anchor's selection shares an entry
        // with a dim of the same name.
        anchorDim = attributes.getValue("dim").toLowerCase();
        others = attributes.getValue("others");
        defines = attributes.getValue("defines");
    }
    public void addDim(Attributes attributes) {
        curDim = attributes.getValue("name").toLowerCase();
        // An empty selection stays until setDimSelect replaces it; repeating a name resets its
        // earlier selection.
        dims.put(curDim, "");
    }
    public void setComment(String s) {
        comment = s;
    }
    public void setAnchorSelect(String s) {
        dims.put(anchorDim, s);
    }
    public void setDimSelect(String s) {
        dims.put(curDim, s);
    }
}
