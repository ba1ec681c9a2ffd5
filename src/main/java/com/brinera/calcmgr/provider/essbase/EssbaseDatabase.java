/*
 * Essbase-specific database metadata node: both constructors defer to CMDatabase, the second
 * seeding it from a cached IDatabase, and the class adds no behavior.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.CMDatabase;
import com.brinera.calcmgr.metadata.IDatabase;

public class EssbaseDatabase extends CMDatabase {
	static final long serialVersionUID = -8712247012836279789L;
	
	public EssbaseDatabase(CMApplication app) {
		super(app);
	}
	
	public EssbaseDatabase(CMApplication app, IDatabase cachedDB) {
		super(app, cachedDB);
	}

}
