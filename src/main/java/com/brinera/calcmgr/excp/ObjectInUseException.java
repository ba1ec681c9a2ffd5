/*
 * Reports that a named object of a given type is used by a parent, formatting message 2184 with
 * name, type and parent name in that order and keeping the three raw values for the getters.
 */
package com.brinera.calcmgr.excp;

/**
 * Exception thrown when an object is being used by a parent object
 */
public class ObjectInUseException extends CalcRuntimeException {

    static final long serialVersionUID = 2978587818929941752L;
    private String type;
    private String name;
    private String parentName;

    public ObjectInUseException(String name, String type, String parentName) {
        super(2184, new Object[] { name, type, parentName });
        this.type = type;
        this.name = name;
        this.parentName = parentName;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getParentName() {
        return this.parentName;
    }

}
