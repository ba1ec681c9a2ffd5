package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.excp.ObjectNotExistsException;

/**
 * A reference to an application, carrying the product ID next to the ID and name kept by
 * IReference.
 */
public class IApplicationReference extends IReference {
    /**
     * Changing this breaks deserialization of previously serialized instances.
     */
    static final long serialVersionUID = -4926675985243300407L;
    private int productId;

    /**
     * @param productId
     * @param id
     * @param name
     */
    public IApplicationReference(int productId, int id, String name) {
        super(id, name);
        // object type of an application
        setObjectType(15);
        this.productId = -1;
        this.productId = productId;
    }

    @Override
    public boolean isValid(IUserContext context) throws ObjectNotExistsException {
        // Always returns false, and never throws the declared exception.
        return false;
    }
    
    @Override
    public CoreBean getCoreBean(IUserContext userContext){
        // Always returns null, so callers must not expect a bean for an application reference.
        return null;
    }
    
    /**
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * @param productId the productId to set
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }
}
