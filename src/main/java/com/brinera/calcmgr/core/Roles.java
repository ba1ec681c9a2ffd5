/*
 * Maps native directory role identifiers to role bitmasks and to symbolic role names. Each mask
 * ORs an access bit (ADMINISTRATOR, DESIGNER or VIEWER) with one or more product bits (HP_ROLE,
 * HFM_ROLE, ESSBASE_ROLE). roleBindings is filled once in the static block and read by both
 * getRoleValue overloads. mapRoles does not consult roleBindings; it builds its own
 * identifier-to-name table on each call.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.Util;

import java.util.HashMap;
import java.util.Map;

public class Roles {
    public static final String HP_ROLE_ADMIN_USER = 
    		"native://DN=cn=HP:0003,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String HP_ROLE_INTERACTIVE_USER = 
    		"native://DN=cn=HP:0002,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String HFM_ROLE_CALC_ADMIN_USER = 
    		"native://DN=cn=HFM:55,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String HFM_ROLE_CALC_DESIGNER_USER = 
    		"native://DN=cn=HFM:56,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String HFM_ROLE_CALC_VIEWER_USER = 
    		"native://DN=cn=HFM:57,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";

    public static final String ESSBASE_BSO_ROLE_CALC_ADMIN_USER = 
    		"native://DN=cn=ESBAPP:0002,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String ESSBASE_BSO_ROLE_CALC_DESIGNER = 
    		"native://DN=cn=ESBAPP:0006,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";

    public static final String FUSION_ROLE_CALC_ADMIN_USER = 
    		"native://DN=cn=CALCMGR:0001,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String FUSION_ROLE_CALC_DESIGN_USER = 
    		"native://DN=cn=CALCMGR:0002,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String FUSION_ROLE_CALC_INTERACTIVE_USER = 
    		"native://DN=cn=CALCMGR:0003,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";

    public static final String FUSION_ROLE_ESSBASE_ADMIN_USER = 
    		"native://DN=cn=ESB:0001,ou=ESB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String FUSION_ROLE_ESSBASE_FILTER_USER = 
    		"native://DN=cn=ESBAPP:0007,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";
    public static final String FUSION_ROLE_ESSBASE_CALC_USER = 
    		"native://DN=cn=ESBAPP:0005,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";

    /**
     * Access levels occupy the low bits 0x1, 0x2 and 0x4, so they combine with the product bits
     * below by OR without overlapping.
     */
    public static final int ADMINISTRATOR = 0x0001;
    public static final int DESIGNER = 0x0002;
    public static final int VIEWER = 0x0004;
    public static final int NO_ACCESS = 0x0000;

    /**
     * Product bits sit in the next four bits, so HFM_DESIGNER is 0x20 | 0x02 = 0x22. Level and
     * product can then be tested separately with AND.
     */
    public static final int HP_ROLE = 0x0010;
    public static final int HFM_ROLE = 0x0020;
    public static final int ESSBASE_ROLE = 0x0040;

    public static final int HP_ADMINISTRATOR = HP_ROLE | ADMINISTRATOR;
    public static final int HP_DESIGNER = HP_ROLE | DESIGNER;

    public static final int HFM_ADMINISTRATOR = HFM_ROLE | ADMINISTRATOR;
    public static final int HFM_DESIGNER = HFM_ROLE | DESIGNER;
    public static final int HFM_VIEWER = HFM_ROLE | VIEWER;

    public static final int ESSBASE_ADMINISTRATOR = ESSBASE_ROLE | ADMINISTRATOR;
    public static final int ESSBASE_DESIGNER = ESSBASE_ROLE | DESIGNER;
    public static final int ESSBASE_VIEWER = ESSBASE_ROLE | VIEWER;

    /**
     * 0xff covers every access and product bit defined above.
     */
    public static final int ANY_ROLE = 0xff;

    /**
     * Carries all three product bits plus ADMINISTRATOR: 0x10 | 0x20 | 0x40 | 0x01 = 0x71.
     */
    public static final Integer ADMINISTRATOR_ROLE = new Integer(HP_ROLE | HFM_ROLE | ESSBASE_ROLE | ADMINISTRATOR);
    public static final Integer HP_ADMINISTRATOR_ROLE = new Integer(HP_ADMINISTRATOR);
    public static final Integer HP_EDIT_ROLE = new Integer(HP_DESIGNER);
    public static final Integer HFM_ADMINISTRATOR_ROLE = new Integer(HFM_ADMINISTRATOR);
    public static final Integer HFM_DESIGNER_ROLE = new Integer(HFM_DESIGNER);
    public static final Integer HFM_VIEWER_ROLE = new Integer(HFM_VIEWER);
    public static final Integer ESSBASE_ADMINISTRATOR_ROLE = new Integer(ESSBASE_ADMINISTRATOR);
    public static final Integer ESSBASE_DESIGNER_ROLE = new Integer(ESSBASE_DESIGNER);
    public static final Integer ESSBASE_VIEWER_ROLE = new Integer(ESSBASE_VIEWER);
    public static final Integer NO_ACCESS_ROLE = new Integer(NO_ACCESS);

    /**
     * Lookups need an exact, case-sensitive string match on the identifier. Only the static block
     * writes this map; every method below only reads it.
     */
    private static HashMap<String, Integer> roleBindings = new HashMap<String, Integer>();

    static {
        roleBindings.put(
                HP_ROLE_ADMIN_USER, HP_ADMINISTRATOR_ROLE);
        roleBindings.put(
                HP_ROLE_INTERACTIVE_USER, HP_EDIT_ROLE);
        roleBindings.put(
                HFM_ROLE_CALC_ADMIN_USER, HFM_ADMINISTRATOR_ROLE);
        roleBindings.put(
                HFM_ROLE_CALC_DESIGNER_USER, HFM_DESIGNER_ROLE);
        roleBindings.put(
                HFM_ROLE_CALC_VIEWER_USER, HFM_VIEWER_ROLE);

        // These four identifiers are bound only here, as literals. The first two give
        // ADMINISTRATOR_ROLE (0x71) and the last two give single-product administrator masks.
        roleBindings.put(
                "native://DN=cn=HUB:1,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                ADMINISTRATOR_ROLE);
        roleBindings.put(
                "native://DN=cn=HUB:17,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                ADMINISTRATOR_ROLE);
        roleBindings.put(
                "native://DN=cn=HUB:19,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                HP_ADMINISTRATOR_ROLE);
        roleBindings.put(
                "native://DN=cn=HUB:18,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                HFM_ADMINISTRATOR_ROLE);

        roleBindings.put(
                ESSBASE_BSO_ROLE_CALC_ADMIN_USER, ESSBASE_ADMINISTRATOR_ROLE);
        roleBindings.put(
                ESSBASE_BSO_ROLE_CALC_DESIGNER, ESSBASE_DESIGNER_ROLE);

        // The CALCMGR identifiers map to the same masks as the ESSBASE ones.
        // FUSION_ROLE_ESSBASE_ADMIN_USER, FUSION_ROLE_ESSBASE_FILTER_USER and
        // FUSION_ROLE_ESSBASE_CALC_USER get no binding, so getRoleValue gives NO_ACCESS for them.
        roleBindings.put(
                FUSION_ROLE_CALC_ADMIN_USER, ESSBASE_ADMINISTRATOR_ROLE);
        roleBindings.put(
                FUSION_ROLE_CALC_DESIGN_USER, ESSBASE_DESIGNER_ROLE);
        roleBindings.put(
                FUSION_ROLE_CALC_INTERACTIVE_USER, ESSBASE_VIEWER_ROLE);
    }

    /**
     * Returns the Calc Manager specific role value for the role.
	 *
     * @param role Role
     * @return int
     */
    public static int getRoleValue(String role) {
        // A null role and an unbound role both resolve to NO_ACCESS (0) instead of throwing.
        Integer calcRole = (role == null) ? null : roleBindings.get(role);
        if (calcRole == null)
            return NO_ACCESS;
        return calcRole.intValue();
    }

    /**
     * Resolves a Calcmgr role based on the array of native roles.
     *
     * @param roles Roles
     * @return int
     */
    public static int getRoleValue(String[] roles) {
        // Any array Util.isEmpty reports as empty yields NO_ACCESS without scanning.
        if (Util.isEmpty(roles)) {
            return NO_ACCESS;
        }

        int userRole = NO_ACCESS;
        // ORs the masks of every bound identifier and ignores the rest, so duplicates change
        // nothing. For example, HP_ROLE_ADMIN_USER (0x11) plus HFM_ROLE_CALC_DESIGNER_USER (0x22)
        // gives 0x33. A null element is skipped because the map holds no null key.
        for (int i = 0; i < roles.length; i++) {
            Integer calcRole = roleBindings.get(roles[i]);
            if (calcRole != null)
                userRole |= calcRole.intValue();
        }
        return userRole;
    }

    /**
     * Translates the native roles to an array of CalcManager role names.
     * Roles without a static mapping are returned unchanged.
     */
    public static String[] mapRoles(String[] roles) {
        if (Util.isEmpty(roles))
            return Util.EMPTY_STRINGS;

        // The table is local and rebuilt on every call, so calls share no state. Its keys are the
        // same strings as the identifier constants above, and each value is the name of the
        // matching constant. That includes the three FUSION_ROLE_ESSBASE_* identifiers that
        // roleBindings lacks.
        Map<String, String> staticRoles = new HashMap<String, String>();
        try {
            staticRoles
                    .put(
                            "native://DN=cn=HP:0003,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "HP_ROLE_ADMIN_USER");
            staticRoles
                    .put(
                            "native://DN=cn=HP:0002,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "HP_ROLE_INTERACTIVE_USER");
            staticRoles
                    .put(
                            "native://DN=cn=HFM:55,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "HFM_ROLE_CALC_ADMIN_USER");
            staticRoles
                    .put(
                            "native://DN=cn=HFM:56,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "HFM_ROLE_CALC_DESIGNER_USER");
            staticRoles
                    .put(
                            "native://DN=cn=HFM:57,ou=HFM,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "HFM_ROLE_CALC_VIEWER_USER");

            staticRoles
                    .put(
                            "native://DN=cn=ESBAPP:0002,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "ESSBASE_BSO_ROLE_CALC_ADMIN_USER");
            staticRoles
                    .put(
                            "native://DN=cn=ESBAPP:0006,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "ESSBASE_BSO_ROLE_CALC_DESIGNER");

            staticRoles
                    .put(
                            "native://DN=cn=CALCMGR:0001,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "FUSION_ROLE_CALC_ADMIN_USER");
            staticRoles
                    .put(
                            "native://DN=cn=CALCMGR:0002,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "FUSION_ROLE_CALC_DESIGN_USER");
            staticRoles
                    .put(
                            "native://DN=cn=CALCMGR:0003,ou=CALCMGR,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "FUSION_ROLE_CALC_INTERACTIVE_USER");

            staticRoles
                    .put(
                            "native://DN=cn=ESB:0001,ou=ESB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "FUSION_ROLE_ESSBASE_ADMIN_USER");
            staticRoles
                    .put(
                            "native://DN=cn=ESBAPP:0007,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "FUSION_ROLE_ESSBASE_FILTER_USER");
            staticRoles
                    .put(
                            "native://DN=cn=ESBAPP:0005,ou=ESBAPP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE",
                            "FUSION_ROLE_ESSBASE_CALC_USER");

            // The output keeps the input's length and order, and an unmapped entry is copied as
            // is. For example, the HP_ROLE_ADMIN_USER identifier followed by "other" becomes
            // "HP_ROLE_ADMIN_USER" followed by "other".
            String[] r = new String[roles.length];
            for (int i = 0; i < roles.length; i++) {
                String mapRole = staticRoles.get(roles[i]);
                r[i] = (mapRole != null) ? mapRole : roles[i];
            }

            return r;
        } finally {
            // Runs after the result array is built and only empties the local table; the returned
            // array is unaffected.
            staticRoles.clear();
        }
    }
}
