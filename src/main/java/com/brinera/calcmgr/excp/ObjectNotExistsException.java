/*
 * Reports a missing repository object looked up by name or by id. The message shows the type's
 * localized name from RepoObjTypes and the name or the id as text, while the raw type and lookup
 * value stay available through the getters.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.core.RepoObjTypes;

/**
 * Exception thrown when an object of the given type doesnt exist with the given
 * name or id.
 */
public class ObjectNotExistsException extends CalcRuntimeException {

    static final long serialVersionUID = 4430592000038611566L;

    /**
     * Stays 0 when the exception is built by name; name stays null when it is built by id.
     */
    private int id = 0;
    private String name;
    private int type;

    public ObjectNotExistsException(int type, String name) {
        super(2266, new Object[] { RepoObjTypes.getLocalizedName(type), name });
        this.name = name;
        this.type = type;
    }

    public ObjectNotExistsException(int type, int id) {
        super(2267, new Object[] { RepoObjTypes.getLocalizedName(type), String.valueOf(id) });
        this.id = id;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

}
