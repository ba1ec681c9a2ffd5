/*
 * Reports a name clash, keeping the clashing name and an int id beside a translated message whose
 * key is 2193 unless a message id is passed.
 */
package com.brinera.calcmgr.excp;

/**
 * Exception thrown when an object with the same name already exists.
 */
public class ObjectExistsException extends CalcRuntimeException {

    static final long serialVersionUID = -1950537329709392872L;

    private int id;
    private String name;

    public ObjectExistsException(int type, String name) {
        super(2193, name);
        this.name = name;
        // The type argument is stored as the id that getId returns.
        this.id = type;
    }

    public ObjectExistsException(int id, String name, int messageId) {
        super(messageId, name);
        this.name = name;
        this.id = id;
    }

    public ObjectExistsException(int id, String name, int messageId, Object args) {
        super(messageId, args);
        this.name = name;
        this.id = id;
    }

    public ObjectExistsException(String name, int messageId) {
        super(messageId, name);
        // This constructor leaves id at 0.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return this.id;
    }
    
    public static void throwException(int id, Object args, int type, String objectName) throws ObjectExistsException {
        // The id parameter becomes the message key and type becomes the stored id; args are the
        // message arguments, while objectName is kept for getName.
        throw new ObjectExistsException(type, objectName, id, args);
    }
    
}
