package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.Util;

/**
 * Holds the children of a member or dimension. In calculation management module, {@code IMember} and 
 * {@code CMMembers} comprise the member hierarchy (or tree).
 */
public class CMMembers {
	
	/** The serial version UID. */
	static final long serialVersionUID = 1065138735560180942L;

	/** {@code true} only if initialized. */
	protected boolean mbrsInitialized = false;

	/** The parent member or dimension. */
	protected Object parent;

	/** The members of this member. */
	protected IMember[] members = IMember.EMPTY_ARRAY;

	/**
	 * Creates {@code CMMembers}.
	 * @param parent The parent member or dimension.
	 */
	public CMMembers(Object parent) {
		this.parent = parent;

		// Same parent rule as CMMember: null, IDimension or IMember.
		if (this.parent != null && 
		    !(this.parent instanceof IDimension) && !(this.parent instanceof IMember)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns an array of members.
	 * @return An array of members.
	 * @throws Exception The exception.
	 */
	public IMember[] getMembers() throws Exception {
		refreshMembers(false);
		return this.members;
	}

	/**
	 * Sets the the members.
	 * @param members The members.
	 */
	public void setMembers(IMember[] members) {
		// The copies are built outside the lock; the array and the flag are then replaced together
		// under it.
		members = createMembers(members);
		synchronized (this) {
			this.members = members;
			this.mbrsInitialized = true;
		}
	}

	/**
	 * Creates members of members.
	 * @param members The members.
	 * @return The created members.
	 */
	public IMember[] createMembers(IMember[] members) {
		if (!Util.isEmpty(members)) {
			IMember[] mbrs = new IMember[members.length];
			for (int i = 0; i < mbrs.length; i++) {
				// Each child becomes a new CMMember parented to this holder's parent, not to the
				// given member's parent.
				mbrs[i] = new CMMember(this.parent, members[i]);
			}
			return mbrs;
		}
		return IMember.EMPTY_ARRAY;
	}

	/**
	 * Returns the <code>IMember</code> object given a member name.
	 * @param name The name of the member.
	 * @return The <code>IMember</code> object.
	 * @throws Exception The exception.
	 */
	public IMember findMember(String name) throws Exception {
		refreshMembers(false);

		synchronized (this) {
			for (int i = 0; i < this.members.length; i++) {
				if ( this.members[i].getName().equalsIgnoreCase(name) )
					return this.members[i];
			}
		}
		return null;
	}

	/**
	 * Returns if the member children is initialized.
	 * @return {@code true} if the member children is initialized.
	 */
	public boolean isMembersInitialized() {
		return this.mbrsInitialized;
	}

	/**
	 * Refreshes members.
	 * @param force {@code true} to force members refresh.
	 * @throws Exception The exception.
	 */
	void refreshMembers(boolean force) throws Exception {
		// The lock is held during the provider fetch, and setMembers re-enters it. Without a
		// provider nothing loads and the flag stays false, so the next call tries again.
		synchronized (this) {
			if ( force || !this.mbrsInitialized ) {
				if ( parent instanceof IDimension ) {
					if (getProvider() != null) {
						setMembers(getProvider().getMembers((IDimension)parent));
					}
				} else if ( parent instanceof IMember ) {
					if (getProvider() != null) {
						setMembers(getProvider().getMembers((IMember)parent));
					}
				}
			}
		}
	}

	/**
	 * Returns the {@code IProvider} object retrieved through the parent object.
	 * @return The {@code IProvider} object retrieved through the parent object.
	 */
	protected IProvider getProvider() {
		if (parent instanceof IDimension) {
			return ((IDimension) parent).getProvider();
		} else if (parent instanceof IMember) {
			return ((IMember) parent).getProvider();
		}
		return null;
	}

	/**
	 * Releases the member object.
	 */
	public void release() {
		// Releases every child recursively. Afterwards the array is null and the parent is gone,
		// so getMembers can no longer load and returns null.
		if (this.members != null) {
			for (int i = 0; i < members.length; i++) {
				members[i].release();
			}
			this.members = null;
		}
		this.mbrsInitialized = false;
		this.parent = null;
	}
}
