/*
 * Signs users on through the shared object from getCSSAuthenticate, naming an application by a
 * prefixed id such as HP:PlanApp. The returned user's token opens the provisioning API, which must
 * find the same user again. The second test checks the refusals: an application without roles
 * throws CSSException, and a proxy key that is not accepted yields an empty string.
 */
package com.brinera.calcmgr.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinera.css.CSSException;
import com.brinera.css.common.CSSUserIF;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Sign-in of a session to an application, and the provisioning context of its token. */
public class CSSAuthenticateTest {

	@Test
	public void signsOnToAnApplicationAndOpensTheProvisioningAPIWithTheToken() throws Exception {
		CSSAuthenticate css = CSSAuthenticate.getCSSAuthenticate();
		CSSUserIF planner = css.authenticateUserToken("planner", "password", "HP:PlanApp");

		// the token opens the provisioning API, whose context getMap fills
		Map<Object, Object> map = new HashMap<Object, Object>();
		// getMap fills the given map in place, and the same map is then passed to
		// getUserByIdentity.
		CSSAuthenticate.getMap(planner.getToken(), map);
		assertEquals("planner", css.getUserProvisionAPI(planner.getToken()).getUserByIdentity(map, planner.getPrincipal(), planner.getIdentity(), "hyperion.none").getLoginName());
	}

	@Test
	public void refusesAnApplicationWithoutRolesAndARefusedTrustedKey() {
		CSSAuthenticate css = CSSAuthenticate.getCSSAuthenticate();
		try {
			css.authenticateUserToken("planner", "password", "HFM:HfmApp");
			fail("signed on to an application without roles");
		} catch (CSSException expected) {
		}
		// A proxy key that is not accepted gives an empty string, not an exception.
		assertEquals("", CSSAuthenticate.authenticateProxyUser("not the key"));
	}
}
