/*
 * Holds a named context with an include or exclude rule over a list of category names. It answers
 * whether a given category is available under that rule, and writes itself out as a context XML
 * element. The type string is turned into an int when the object is built, and both isAvailable
 * and generateXML read it back.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import javax.xml.stream.XMLStreamWriter;

public class ContextCategory {

    private static final String INCLUDE = "include";
    private static final int INCLUDED = 0;
    private static final int EXCLUDED = 1;

    private String name;
    private int type;
    private String[] categories;

    public ContextCategory(String name, String type) {
        this.name = name;
        // A null type defaults to included; any other string except "include" (case ignored) means
        // excluded, so "exclude" and "other" both give EXCLUDED.
        this.type = (type != null ? (type.equalsIgnoreCase(INCLUDE) ? INCLUDED : EXCLUDED) : INCLUDED);

    }

    public ContextCategory(String name, String type, String[] categories) {
        this.name = name;
        this.type = (type != null ? (type.equalsIgnoreCase(INCLUDE) ? INCLUDED : EXCLUDED) : INCLUDED);
        this.categories = categories;
    }

    public boolean isAvailable(String category) {

        // With no category list, every category is available, whatever the type.
        if (categories == null) {
            return true;
        }

        boolean found = false;
        for (String cgy : categories) {
            if (cgy.equalsIgnoreCase(category)) {
                found = true;
                break;
            }
        }
        // Example: with categories {"a","b"}, an included context gives true for "A" and false for
        // "c"; an excluded context gives the reverse.
        if (type == INCLUDED) {
            return found;
        } else {
            return !found;
        }
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Equality and hash use only the name, case-sensitively, so type and categories have no effect
     * on them.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ContextCategory)) {
            return false;
        }

        return name.equals(((ContextCategory) o).name);
    }

    /**
     * Generate Xml for context category like:
     * <context name='enterprise' type='include'> id,menu_id,ancestors,action </context>
     */

    public void generateXML(XMLStreamWriter writer) throws Exception {
        XmlUtil.createNode(writer, "context");
        XmlUtil.setAttribute(writer, "name", name);

        XmlUtil.setAttribute(writer, "type", type == INCLUDED ? INCLUDE : "exclude");
        XmlUtil.createTextNode(writer, Util.arryToString(categories));
        XmlUtil.endNode(writer);
    }
}
