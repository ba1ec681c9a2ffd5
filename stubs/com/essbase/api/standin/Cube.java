// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.EssOlapFileObject;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapFileObject;
import com.essbase.api.datasource.IEssPerformAllocation;
import com.essbase.api.datasource.IEssPerformCustomCalc;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

/**
 * A database seen through a connection; the alias table in use belongs to this handle.
 */
public class Cube implements IEssCube
{
	final OlapServer handle;

	final Database db;

	String aliasTable;

	Cube(OlapServer handle, Database db)
	{
		this.handle = handle;
		this.db = db;
		aliasTable = db.aliasTables.isEmpty() ? "Default" : db.aliasTables.get(0);
	}

	public String getName()
	{
		return db.name;
	}

	public String getApplicationName()
	{
		return db.app.name;
	}

	public IEssOlapApplication getApplication()
	{
		return new AppHandle(handle, db.app);
	}

	public EEssCubeType getCubeType()
	{
		return db.type;
	}

	public EEssLoadStatus getCubeLoadStatus()
	{
		return db.loaded ? EEssLoadStatus.LOADED : EEssLoadStatus.NOT_LOADED;
	}

	public EEssCubeAccess getCubeAccess()
	{
		return EEssCubeAccess.values()[handle.server.cubeAccess(handle.user, db)];
	}

	public EEssCubeAccess getUserOrGroupAccess(String user)
	{
		// Only users are looked up in this stub, so a group name gives the first EEssCubeAccess
		// value; the real API also accepts group names.
		Server.User found = user == null ? null : handle.server.users.get(user.toLowerCase());
		return EEssCubeAccess.values()[found == null ? 0 : handle.server.cubeAccess(found, db)];
	}

	/** the calling user needs at least this access (1 read, 2 write, 3 calc, 4 design) */
	void require(int access) throws EssException
	{
		handle.check();
		if (handle.server.cubeAccess(handle.user, db) < access)
			throw new EssException("User [" + handle.user.name + "] has no " + Server.ACCESS_LEVELS.get(access)
					+ " access to " + db.app.name + "." + db.name, Server.ERR_ACCESS);
	}

	public EEssCurrencyConversionType getCurrencyConvType()
	{
		Object type = db.settings.get("currency_conversion");
		int value = type instanceof Double ? ((Double) type).intValue() : 0;
		return value == 1 ? EEssCurrencyConversionType.DIVISION : value == 2 ? EEssCurrencyConversionType.MULTIPLICATION
				: EEssCurrencyConversionType.NONE;
	}

	public int getElapsedCubeTime()
	{
		return db.loaded ? (int) ((System.currentTimeMillis() - db.startTime) / 1000) : 0;
	}

	public double getTotalBlocks()
	{
		return db.blocks()[0];
	}

	public int getActualBlockSize()
	{
		return (int) db.storedCombinations(IEssDimension.EEssDimensionStorageType.DENSE);
	}

	public double getActualMaxBlocks()
	{
		return db.storedCombinations(IEssDimension.EEssDimensionStorageType.SPARSE);
	}

	public double getNonMissingLeafBlocks()
	{
		return db.blocks()[1];
	}

	public double getNonMissingNonLeafBlocks()
	{
		int[] blocks = db.blocks();
		return blocks[0] - blocks[1];
	}

	public double getBlockDensity()
	{
		double cells = getTotalBlocks() * getActualBlockSize();
		return cells == 0 ? 0 : 100.0 * db.cells.size() / cells;
	}

	public double getSparseDensity()
	{
		double blocks = getActualMaxBlocks();
		return blocks == 0 ? 0 : 100.0 * getTotalBlocks() / blocks;
	}

	/** the stand-in keeps its blocks uncompressed */
	public double getCompressionRatio()
	{
		return 1.0;
	}

	public IEssIterator getDimensions()
	{
		return new Iter(db.dims);
	}

	public IEssMember getMember(String name) throws EssException
	{
		return db.memberOrError(name, aliasTable);
	}

	public boolean isValidMember(String name)
	{
		return db.member(name, aliasTable) != null;
	}

	public String getAliasTableName()
	{
		return aliasTable;
	}

	public void setAliasTableName(String name) throws EssException
	{
		for (String table : db.aliasTables)
		{
			if (table.equalsIgnoreCase(name))
			{
				aliasTable = table;
				return;
			}
		}
		throw new EssException("Alias table [" + name + "] does not exist", Server.ERR_NOT_FOUND);
	}

	public String[] getAliasTableNames()
	{
		return db.aliasTables.toArray(new String[db.aliasTables.size()]);
	}

	public IEssCubeOutline openOutline() throws EssException
	{
		return openOutline(true, false, false);
	}

	/**
	 * The lock and keepTrying arguments are ignored in this stub, and only the access check and
	 * the read-only flag take effect; the real Essbase API locks the outline when lock is true.
	 */
	public IEssCubeOutline openOutline(boolean readOnly, boolean lock, boolean keepTrying) throws EssException
	{
		require(readOnly ? 1 : 4);
		return new CubeOutline(this, readOnly);
	}

	/**
	 * The verbose flag is dropped here as well.
	 */
	public IEssCubeOutline openOutline(boolean readOnly, boolean lock, boolean keepTrying, boolean verbose) throws EssException
	{
		return openOutline(readOnly, lock, keepTrying);
	}

	public IEssMemberSelection openMemberSelection(String name) throws EssException
	{
		handle.check();
		return new MemberSelection(this);
	}

	public void calculate(String calcScript, boolean syntaxCheckOnly) throws EssException
	{
		require(syntaxCheckOnly ? 1 : 3);
		synchronized (handle.server)
		{
			new CalcScript(this).run(calcScript, syntaxCheckOnly);
		}
	}

	public IEssPerformCustomCalc getPerformCustomCalcInstance() throws EssException
	{
		handle.check();
		return new AsoCalculation(this);
	}

	public IEssPerformAllocation getPerformAllocationInstance() throws EssException
	{
		handle.check();
		return new AsoCalculation(this);
	}

	public void createSubstitutionVariable(String name, String value) throws EssException
	{
		require(4);
		synchronized (handle.server)
		{
			Server.setVariable(db.variables, name, value, db.app.name, db.name);
		}
	}

	public String[][] getSubstitutionVariables() throws EssException
	{
		handle.check();
		return OlapServer.rows(db.visibleVariables(), 4);
	}

	public IEssIterator getOlapFileObjects(int type) throws EssException
	{
		handle.check();
		List<IEssBaseObject> list = new ArrayList<IEssBaseObject>();
		for (Database.StoredFile file : db.files.values())
		{
			if (file.type == type)
				list.add(new EssOlapFileObject(file.name));
		}
		return new Iter(list);
	}

	public IEssOlapFileObject getOlapFileObject(int type, String name) throws EssException
	{
		handle.check();
		Database.StoredFile file = db.file(type, name);
		return file == null ? null : new EssOlapFileObject(file.name);
	}

	private Database.StoredFile existing(int type, String name) throws EssException
	{
		Database.StoredFile file = db.file(type, name);
		if (file == null)
			throw new EssException("File [" + name + "] of type " + type + " does not exist on " + db.app.name + "."
					+ db.name, Server.ERR_NOT_FOUND);
		return file;
	}

	private void checkLock(Database.StoredFile file) throws EssException
	{
		if (file != null && file.lockedBy != null && !file.lockedBy.equalsIgnoreCase(handle.user.name))
			throw new EssException("File [" + file.name + "] is locked by user [" + file.lockedBy + "]", Server.ERR_LOCKED);
	}

	public void lockOlapFileObject(int type, String name) throws EssException
	{
		require(4);
		synchronized (handle.server)
		{
			Database.StoredFile file = existing(type, name);
			checkLock(file);
			file.lockedBy = handle.user.name;
		}
	}

	public void copyOlapFileObjectToServer(int type, String name, byte[] content, boolean unlock) throws EssException
	{
		require(4);
		synchronized (handle.server)
		{
			checkLock(db.file(type, name));
			db.putFile(type, name, content.clone());
			if (unlock)
				db.file(type, name).lockedBy = null;
		}
	}

	public void copyOlapFileObjectFromServer(int type, String name, String localPath, boolean unlock) throws EssException
	{
		handle.check();
		synchronized (handle.server)
		{
			Database.StoredFile file = existing(type, name);
			try
			{
				FileOutputStream out = new FileOutputStream(localPath);
				try
				{
					out.write(file.content);
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				throw new EssException("Cannot write " + localPath + ": " + e.getMessage(), Server.ERR_ARGUMENT);
			}
			if (unlock && handle.user.name.equalsIgnoreCase(file.lockedBy))
				file.lockedBy = null;
		}
	}

	public void deleteOlapFileObject(int type, String name) throws EssException
	{
		require(4);
		synchronized (handle.server)
		{
			Database.StoredFile file = existing(type, name);
			checkLock(file);
			db.files.values().remove(file);
		}
	}

	public void createLocationAlias(String alias, String host, String application, String database, String user,
			String password) throws EssException
	{
		require(4);
		synchronized (handle.server)
		{
			if (db.locationAliases.containsKey(alias.toLowerCase()))
				throw new EssException("Location alias [" + alias + "] already exists", Server.ERR_ARGUMENT);
			// The password is not stored in this stub; the real server keeps the credentials of a
			// location alias so that it can connect through it.
			db.locationAliases.put(alias.toLowerCase(), new String[] { alias, host, application, database, user });
		}
	}

	public void deleteLocationAlias(String alias) throws EssException
	{
		require(4);
		synchronized (handle.server)
		{
			if (db.locationAliases.remove(alias.toLowerCase()) == null)
				throw new EssException("Location alias [" + alias + "] does not exist", Server.ERR_NOT_FOUND);
		}
	}

	public void start() throws EssException
	{
		handle.check();
		db.start();
	}

	public void stop() throws EssException
	{
		require(4);
		db.loaded = false;
	}

	public void setActive() throws EssException
	{
		handle.check();
		db.start();
		handle.active = this;
		handle.session.application = db.app.name;
		handle.session.database = db.name;
	}

	public boolean isActive()
	{
		return handle.active != null && handle.active.db == db;
	}

	public void clearActive()
	{
		handle.active = null;
		if (handle.session != null)
		{
			handle.session.application = "";
			handle.session.database = "";
		}
	}

	/** records a finished request in the history that display database shows */
	void request(int type, Date start, String calcScript)
	{
		db.addRequest(type, handle.user.name, start, calcScript);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Cube && ((Cube) other).db == db;
	}

	@Override
	public int hashCode()
	{
		return db.hashCode();
	}

	@Override
	public String toString()
	{
		return db.name;
	}
}
