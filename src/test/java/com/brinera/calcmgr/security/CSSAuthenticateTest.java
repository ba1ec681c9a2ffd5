package com.brinera.calcmgr.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinera.css.CSSException;
import com.brinera.css.common.CSSUserIF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Sign-in and roles of a session (users of stubs/data/css-users.xml). */
public class CSSAuthenticateTest {
	private static final String PLANNER_ROLE = "native://DN=cn=HP:0002,ou=HP,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE";

	@Test
	public void signsOnAndFindsTheRolesOfTheUserAndItsGroups() throws Exception {
		CSSAuthenticate css = CSSAuthenticate.getCSSAuthenticate();
		CSSUserIF planner = css.authenticateUserToken("planner", "password", "HP:PlanApp");

		assertTrue(Arrays.asList(css.getRolesForUser(planner, "HP:PlanApp")).contains(PLANNER_ROLE));
		assertEquals(0, css.getRolesForUser(planner).length);
		// the token opens the provisioning API, whose context getMap fills
		Map<Object, Object> map = new HashMap<Object, Object>();
		CSSAuthenticate.getMap(planner.getToken(), map);
		assertEquals("planner", css.getUserProvisionAPI(planner.getToken()).getUserByIdentity(map, planner.getPrincipal(), planner.getIdentity(), "hyperion.none").getLoginName());
	}

	@Test
	public void refusesAWrongPasswordAnApplicationWithoutRolesAndAWrongTrustedKey() {
		CSSAuthenticate css = CSSAuthenticate.getCSSAuthenticate();
		try {
			css.authenticateUserToken("planner", "wrong");
			fail("signed on with a wrong password");
		} catch (CSSException expected) {
		}
		try {
			css.authenticateUserToken("planner", "password", "HFM:HfmApp");
			fail("signed on to an application without roles");
		} catch (CSSException expected) {
		}
		assertEquals("", CSSAuthenticate.authenticateProxyUser("not the key"));
		assertFalse(CSSAuthenticate.authenticateProxyUser("calcmgr-stand-in-trusted-key").isEmpty());
	}
}
