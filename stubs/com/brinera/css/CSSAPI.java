package com.brinera.css;

import com.brinera.css.common.CSSUserIF;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the CSS (Shared Services) sign-in that the product's security/CSSAuthenticate facade and
 * css.registry.RegistryManager call: sign-in with a password, which hands out an SSO token; the user of a token;
 * sign-in of the proxy user with the trusted-service key; the user provisioning API.
 * <p>
 * Users, passwords, groups and role assignments come from the data file css-users.xml on the class path
 * (stubs/data): &lt;css tokenKey="..." trustedKey="..." proxyUser="..."&gt; with &lt;user name="..." password="..."
 * identity="..." groups="g1,g2"&gt; and &lt;group name="..." identity="..."&gt; elements, each holding
 * &lt;role [application="HP:PlanApp"] name="native://..."/&gt; elements; a role without application is a global
 * (Shared Services) role. A token is the user name and time of sign-in, signed with the tokenKey (HMAC), so any
 * process with the data file can check it.
 */
public class CSSAPI {
	/**
	 * Key of the signed-on user's token in the context map that the provisioning calls take.
	 */
	public static final String TOKEN = "TOKEN";

	static final String DATA_FILE = "css-users.xml";

	private static CSSAPI instance;

	final Map<String, CSSUser> users = new LinkedHashMap<String, CSSUser>();
	final Map<String, CSSGroup> groups = new LinkedHashMap<String, CSSGroup>();
	private final SecretKeySpec tokenKey;
	private final String trustedKey;
	private final String proxyUser;

	private CSSAPI(Element data) {
		tokenKey = new SecretKeySpec(data.getAttribute("tokenKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256");
		trustedKey = data.getAttribute("trustedKey");
		proxyUser = data.getAttribute("proxyUser");
		NodeList list = data.getElementsByTagName("group");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			CSSGroup group = new CSSGroup(element.getAttribute("name"), element.getAttribute("identity"), roles(element));
			groups.put(key(group.name), group);
		}
		list = data.getElementsByTagName("user");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			List<CSSGroup> memberOf = new ArrayList<CSSGroup>();
			for (String name : element.getAttribute("groups").split(",")) {
				CSSGroup group = groups.get(key(name.trim()));
				if (group != null) {
					memberOf.add(group);
				}
			}
			CSSUser user = new CSSUser(element.getAttribute("name"), element.getAttribute("password"), element.getAttribute("identity"), roles(element), memberOf, null);
			users.put(key(user.name), user);
		}
	}

	/**
	 * The sign-in, reading the data file on first use.
	 */
	public static synchronized CSSAPI getInstance() throws CSSException {
		if (instance == null) {
			InputStream in = CSSAPI.class.getClassLoader().getResourceAsStream(DATA_FILE);
			if (in == null) {
				throw new CSSException("CSS data not found on the class path: " + DATA_FILE);
			}
			try {
				instance = new CSSAPI(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
			}
			catch (Exception e) {
				throw new CSSException("CSS data cannot be read: " + e);
			}
			finally {
				try {
					in.close();
				}
				catch (java.io.IOException e) {
					// read already
				}
			}
		}
		return instance;
	}

	/**
	 * Checks the password and returns the user with a new token.
	 */
	public CSSUserIF authenticate(String userName, String password) throws CSSException {
		CSSUser user = userName == null ? null : users.get(key(userName));
		if (user == null || !user.password.equals(password)) {
			throw new CSSException("Invalid user name or password: " + userName);
		}
		return user.signedOn(createToken(user.name));
	}

	/**
	 * The user that a token was handed out to, with that token.
	 */
	public CSSUserIF authenticateToken(String token) throws CSSException {
		return userOfToken(token).signedOn(token);
	}

	/**
	 * Signs on the proxy user of the data file with the trusted-service key.
	 */
	public CSSUserIF authenticateProxyUser(String key) throws CSSException {
		CSSUser user = users.get(key(proxyUser));
		if (user == null || trustedKey.isEmpty() || !trustedKey.equals(key)) {
			throw new CSSException("Invalid trusted-service key");
		}
		return user.signedOn(createToken(user.name));
	}

	/**
	 * The provisioning API, for a context that holds the token of a signed-on user under TOKEN.
	 */
	public CSSUserProvisioningAPIIF getUserProvisioningAPI(Map<Object, Object> context) throws CSSException {
		userOf(context);
		return new UserProvisioningAPI(this);
	}

	public String getTrustedKey() {
		return trustedKey;
	}

	CSSUser userOf(Map<Object, Object> context) throws CSSException {
		Object token = context == null ? null : context.get(TOKEN);
		if (!(token instanceof String)) {
			throw new CSSException("No signed-on user in the CSS context");
		}
		return userOfToken((String) token);
	}

	private CSSUser userOfToken(String token) throws CSSException {
		int dot = token == null ? -1 : token.indexOf('.');
		if (dot > 0) {
			try {
				String signed = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
				byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
				int end = signed.indexOf('\n');
				if (end > 0 && MessageDigest.isEqual(signature, sign(signed))) {
					CSSUser user = users.get(key(signed.substring(0, end)));
					if (user != null) {
						return user;
					}
				}
			}
			catch (IllegalArgumentException e) {
				// not a token
			}
		}
		throw new CSSException("Invalid token");
	}

	private String createToken(String userName) {
		String signed = userName + "\n" + System.currentTimeMillis();
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return encoder.encodeToString(signed.getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(sign(signed));
	}

	private byte[] sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(tokenKey);
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Whether the name matches the pattern (* matches any text, case ignored; null matches all).
	 */
	static boolean matches(String pattern, String name) {
		if (pattern == null) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}

	static String key(String name) {
		return name.toUpperCase(Locale.ROOT);
	}

	private static List<String[]> roles(Element principal) {
		List<String[]> roles = new ArrayList<String[]>();
		NodeList list = principal.getElementsByTagName("role");
		for (int i = 0; i < list.getLength(); i++) {
			Element role = (Element) list.item(i);
			roles.add(new String[] { role.getAttribute("application"), role.getAttribute("name") });
		}
		return roles;
	}
}
