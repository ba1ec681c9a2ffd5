package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.UserTagHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class will store user or group information that is created for the purpose of role based access to
 * Calculation Manager.
 *
 */
public class UserBean extends Properties implements Comparable<Object> {
    static final long serialVersionUID = 2859914783682957503L;
    /**
     * An empty array of UserBean
     */
    public final static UserBean[] EMPTY_ARRAY = new UserBean[0];
    /**
     * user id (or group id)
     */
    public int id = -1;

    /**
     * the name of user as set by user.
     */
    public String name ="";

    /**
     * the user identity in case of user or group, typically mapped to the security service.
     */
    public String uidentity ="";

    /**
     * the type id: 4 for a user, 5 for a group
     */
    public int type = 4;

    /**
     * an array of strings representing the roles in the current OLAP application.
     * it can be non-null if user objects have
     * the roles resolved from the security service
     */
    public String[] roles;
    
    /**
     * Check if the current type of the userbean is "user"
     */
    public boolean isUser() {
        return isUser(type);
    }
    
    /**
     * Check if the current type of the userbean is "group"
     */
    public boolean isGroup() {
        return isGroup(type);
    }
    
    /**
     * get the array of roles of this user
     * @see #roles
     */
    public String[] getRoles() {
        return roles;
    }
    
    /**
     * set the roles of the user
     */
    public void setRoles(String[] roles) {
        this.roles = roles;
    }
    
    /**
     * get the identity of the user
     */
    public String getIdentity() {
        return uidentity;
    }
    
    /**
     * set the identity of the user
     */
    public void setIdentity(String uidentity) {
        this.uidentity = uidentity;
    }
    
    /**
     * get the user name (or group name)
     */
    public String getName() {
        return name;
    }
    
    /**
     * set the user name (or the group name)
     */
    public void setName(String name) {
        // Null becomes "", so getName() is never null and the comparators can call length() and
        // compareTo() on it.
        if (name == null) name = "";
        this.name = name;
    }
    
    /**
     * get the type of user (4 for user, 5 for group)
     */
    public int getType() {
        return type;
    }

    /**
     * set the type of the user bean (4 for user, 5 for group)
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }
    
    /**
     * get the user id
     */
    public int getUserid() {
        return id;
    }
    
    /**
     * set the user id
     */
    public void setUserid(int id) {
        this.id = id;
    }
    
    /**
     * Overwrite the setProperty to set some attributes as
     * object variable rather than private properties.
     */
    public Object setProperty(String key, String value) {
        // Null values are ignored. "name" and "identity" go to fields instead of the table, and
        // the old field value is returned.
        if (value == null) return null;
        if (key.equals("name"))     { Object old = name;      setName    (value); return old; }
        if (key.equals("identity")) { Object old = uidentity; setIdentity(value); return old; }
        return super.setProperty(key, value);
    }
    
    /**
     * return a string (lower case) representation of the type of
     * this user bean
     * @return "user" or "group"
     * @throws IllegalArgumentException if the type is unknown
     */
    public String getTypeString() {
        // Only 4 and 5 are known; any other type throws here, and generateXML throws with it.
        switch(type) {
        case 4:  return "user";
        case 5: return "group";
        default:
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * get the type of user from it string representation (user or group)
     * @param type the string representation (case insensitive)
     * @return 4 for user, 5 for group
     */
    public static int getType(String type) {
        // A null type fails in isUser.
        if (isUser(type)) return 4;
        if (isGroup(type)) return 5;
        throw new IllegalArgumentException();
    }
    
    /**
     * check if the type is "user"
     * @param type case insensitive string value
     */
    public static boolean isUser(String type) {
        return type.equalsIgnoreCase("user");
    }
    
    /**
     * check if the type is "group"
     * @param type case insensitive string value
     */
    public static boolean isGroup(String type) {
        return type.equalsIgnoreCase("group");
    }
    
    /**
     * check if the type is "user"
     * @param type either user or group identifiers
     */
    public static boolean isUser(int type) {
        return type == 4;
    }
    
    /**
     * check if the type is "group"
     * @param type either user or group identifiers
     */
    public static boolean isGroup(int type) {
        return type == 5;
    }
    
    /**
     * set the access "yes" or "no" of this user
     */
    public void setAccess(boolean access) {
        super.setProperty("access", access ? "yes" : "no");
    }
    
    /**
     * check whether the access is "yes"
     */
    public boolean getAccess() {
        String access = getProperty("access");
        // A missing access value, or any value other than "yes" (case-insensitive), means no
        // access.
        return access != null && access.equalsIgnoreCase("yes");
    }

    /**
     * @return the access as a string ("yes" or "no")
     */
    public String getAccessString() {
        String access = getProperty("access");
        if (access == null)
            access = "no";
        return access;
    }

    /**
     * Import the XML representation of this user/group.
     */
    public void importXML(String xml) throws Exception {
        // Null or empty XML leaves the bean unchanged.
        if (xml != null && xml.length() > 0) {
	        UserTagHandler handler = new UserTagHandler(this);
	        XmlUtil.parseXML(handler, xml);
	        handler.dispose();
        }
    }
    
    /**
     * Generate the XML representation of the user/group bean.
     * @model.xml <access> (concatenation  of <property> nodes
     *			<property/>
     * 			...
     *          <property/>
     * 		</access>
     */
    public Element generateXML(Document document) throws Exception {
        Element node = XmlUtil.createNode(document, null, "access");
        XmlUtil.setAttribute(node, "id"  , "" + getUserid());
        XmlUtil.setAttribute(node, "type", getTypeString());
        // name and identity are fields rather than table entries, so they are written explicitly
        // before the remaining properties.
        XmlUtil.createPropertyNode(document, node, "name", getName());
        XmlUtil.createPropertyNode(document, node, "identity", getIdentity());
        XmlUtil.createPropertyNodes(document, node, this);
        return node;
    }
    
    /**
     * compute the hashcode of the user
     */
    public int hashCode() {
        // Same order as compareTo: identity first, then name, then id.
        if (!Util.isEmpty(uidentity)) return uidentity.hashCode();
        if (!Util.isEmpty(name)) return name.hashCode();
        return id;
    }
    
    /**
     * compare the user element to the object 'o'
     */
    public int compareTo(Object o) {
        if (o == this) return 0;
        if (!(o instanceof UserBean)) return -1;
        UserBean u = (UserBean)o;
        
        // Identity decides whenever this bean has one. A bean without identity sorts after one
        // that has it, and name is compared only when neither has an identity.
        if (!Util.isEmpty(uidentity)) return uidentity.compareTo(u.uidentity);
        if (!Util.isEmpty(u.uidentity)) return 1;
        
        if (!Util.isEmpty(name)) return name.compareTo(u.name);
        if (!Util.isEmpty(u.name)) return 1;
        
        return 0;
    }
    
    /**
     * compare the user to another user element
     */
    public boolean equals(Object o) {
        // Equality follows compareTo, so the same identity means equal even when names differ; id
        // is never compared.
        return compareTo(o) == 0;
    }
    
    /**
     * Return a string representation of this object
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Any type other than 4 is printed as Group.
        buf.append("Type:" + (type == 4 ? "User" : "Group"));
        buf.append(" ID:" + (id));
        buf.append(" Name:" + (name == null ? "" : name));
        buf.append(" Identity:" + (uidentity == null ? "" : uidentity));
        return buf.toString();
    }

    /**
     * sort the input array of users and return the array itself
     */
    public static UserBean[] sort(UserBean[] users)
    {
    	// Null or empty input gives the shared EMPTY_ARRAY; otherwise the array is sorted in place
    	// and returned.
    	if (Util.isEmpty(users)) return EMPTY_ARRAY;
    	Arrays.sort(users, new UserComparator());
    	return users;
    }
    
    /**
     * key generator used with sorting user using hash table
     */
    public static class UserKeyGen implements IKeyGenerator<String, UserBean> {
        /**
         * @return the uppercase name of this user used as a key in a hash table
         */
        public String generateKey(UserBean user) {
            // Keys are case-folded, so names that differ only in case map to the same key.
            return user.getName().toUpperCase();
        }
    }
   
    /**
     * user comparator
     */
    public static class UserComparator implements Comparator<Object> 
    {
        /**
         * @return compare the names of the two users using identities if the names are not available
         */
        public int compare(Object o1, Object o2) 
        {
            UserBean u1 = (UserBean)o1;
            UserBean u2 = (UserBean)o2;
            // Named users compare by name. An unnamed user sorts before a named one, and two
            // unnamed users compare by identity.
            if (u1.getName().length() > 0 && u2.getName().length() > 0)
                return u1.getName().compareTo(u2.getName());
            if (u1.getName().length() > 0 || u2.getName().length() > 0)
                return u1.getName().length() > 0 ? 1 : -1;
            return u1.getIdentity().compareTo(u2.getIdentity());
        }
    }
    
    public boolean hasRole(String[] roles) {
    	// Either side empty gives false; otherwise any exact, case-sensitive shared role gives
    	// true.
    	if(Util.isEmpty(roles) || Util.isEmpty(this.roles)) return false;
    	for (int i = 0; i < roles.length; i++) {
    		for (int j = 0; j < this.roles.length; j++) {
				if(roles[i].equals(this.roles[j])) return true;
			}
		}
    	return false;
    }

}
