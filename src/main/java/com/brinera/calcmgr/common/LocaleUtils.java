package com.brinera.calcmgr.common;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps request, header or string input onto one of the locales registered in localeMap. Only
 * getLocaleFromRequestLocale falls back to English; the other lookups return null for an
 * unsupported value.
 */
public final class LocaleUtils {
	/**************************************************************************
	 * Statics
	 * 
	 **************************************************************************/

	/**
	 * Supported locales keyed by language or language_country.
	 */
	private static CHashMap<String, Locale> localeMap = new CHashMap<String, Locale>();

	static {
		// Keys are a bare language or language_country joined by an underscore and are case
		// sensitive. The lookups below build keys in exactly this form, so a new entry must follow
		// it to be found.
		localeMap.put("en", java.util.Locale.ENGLISH);
		localeMap.put("de", java.util.Locale.GERMAN);
		localeMap.put("fr", java.util.Locale.FRENCH);
		localeMap.put("it", java.util.Locale.ITALIAN);
		localeMap.put("ja", java.util.Locale.JAPANESE);
		localeMap.put("ko", java.util.Locale.KOREAN);
		localeMap.put("zh_CN", java.util.Locale.SIMPLIFIED_CHINESE);
		localeMap.put("zh_TW", java.util.Locale.TRADITIONAL_CHINESE);

		localeMap.put("da", new java.util.Locale("da"));
		localeMap.put("es", new java.util.Locale("es"));
		localeMap.put("fi", new java.util.Locale("fi"));
		localeMap.put("nl", new java.util.Locale("nl"));
		localeMap.put("fr_CA", new java.util.Locale("fr", "CA"));
		localeMap.put("pt_BR", new java.util.Locale("pt", "BR"));
		localeMap.put("ru", new java.util.Locale("ru"));
		localeMap.put("sv", new java.util.Locale("sv"));
		localeMap.put("tr", new java.util.Locale("tr"));
		localeMap.put("pl", new java.util.Locale("pl"));
		localeMap.put("no", new java.util.Locale("no"));
		localeMap.put("ar", new java.util.Locale("ar"));
	}

	/**************************************************************************
	 * Constructors
	 * 
	 **************************************************************************/
	/**
	 * Locale utils.
	 */
	private LocaleUtils() {

	}

	/**************************************************************************
	 * Public methods
	 * 
	 **************************************************************************/

	/**
	 * Gets the locale.
	 * 
	 * @param request
	 *            the request
	 * @return the locale
	 */
	public static Locale getLocale(HttpServletRequest request) {
		// The Accept-Language header takes precedence. The container's request locale is used only
		// when no header entry maps to a supported locale.
		Locale locale = LocaleUtils.getLocaleFromLanguages(request);
		if (locale == null)
			locale = LocaleUtils.getLocaleFromRequestLocale(request.getLocale());

		return locale;
	}

	/**
	 * Gets the locale.
	 * 
	 * @param sessionLocale
	 *            the session locale
	 * @param requestLocale
	 *            the request locale
	 * @param acceptLanguage
	 *            the accept language
	 * @return the locale
	 */
	public static Locale getLocale(Locale sessionLocale, Locale requestLocale, String acceptLanguage) {
		// A session locale is returned as given, without checking it against localeMap.
		if (sessionLocale != null)
			return sessionLocale;

		Locale locale = createLocaleFromHeader(acceptLanguage);
		if (locale != null)
			return locale;

		return LocaleUtils.getLocaleFromRequestLocale(requestLocale);

	}

	/**
	 * Gets the locale.
	 * 
	 * @param request
	 *            the request
	 * @param acceptLanguage
	 *            the accept language
	 * @return the locale
	 */
	public static Locale getLocale(Locale request, String acceptLanguage) {
		Locale locale = null;
		try {
			// Same order as the request-based overload: header first, then the request locale.
			locale = createLocaleFromHeader(acceptLanguage);
			if (locale == null)
				locale = LocaleUtils.getLocaleFromRequestLocale(request);

			return locale;
		} finally {

		}

	}

	/**
	 * Get the locale
	 * 
	 * @param request
	 *            the httpservlet reuest
	 * @return the locale
	 */
	public static Locale getLocaleFromLanguages(HttpServletRequest request) {
		// Any failure, such as a null request or a null header enumeration, is logged and yields
		// null so the caller can fall back to the request locale.
		try {
			Enumeration<?> enumVal = request.getHeaders("Accept-Language");

			Locale locale;
			// Each header line may hold several comma-separated entries. The first line that
			// yields a supported locale wins.
			while (enumVal.hasMoreElements()) {
				String localeString = enumVal.nextElement().toString();
				locale = createLocaleFromHeader(localeString);

				if (locale != null)
					return locale;

			}
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		return null;

	}

	/**
	 * Gets the locale from request locale.
	 * 
	 * @param requestLocale
	 *            the request locale
	 * @return the locale from request locale
	 */
	public static Locale getLocaleFromRequestLocale(Locale requestLocale) {
		try {
			// Lookup order is the full toString form, then language_country, then language, then
			// English. For example, Locale("pt","BR","x") gives "pt_BR_x", which misses; "pt_BR"
			// then matches. fr_BE ends at "fr".
			Locale l = localeMap.get(requestLocale.toString());
			if (l == null) {
				l = localeMap.get(requestLocale.getLanguage() + "_" + requestLocale.getCountry());

				if (l == null)
					l = localeMap.get(requestLocale.getLanguage());

				if (l == null)
					l = java.util.Locale.ENGLISH;
			}
			return l;
		} catch (Throwable t) {
			// A null requestLocale fails on toString and ends here, so the result is null rather
			// than English.
			GenericLogger.logStackTrace(t);
		}
		return null;
	}

	/**
	 * Create a locale from header. Headers are of the type en-us,en-gb etc.
	 * 
	 * @param localeString
	 *            the locale string
	 * @return the locale
	 */
	private static Locale createLocaleFromHeader(String localeString) {

		if (Util.isEmpty(localeString))
			return null;

		// Entries are tried in the order written, and quality values are stripped but not
		// compared. "de;q=0.1,fr" therefore yields German.
		String[] localeArray = localeString.split(",");

		if (Util.isEmpty(localeArray))
			return null;

		for (String localeStr : localeArray) {
			Locale locale = createLocaleFromAcceptString(localeStr);
			if (locale != null)
				return locale;
		}

		return null;
	}

	/**
	 * Provide locale
	 * 
	 * @param locale
	 *            the locale string en or en_us
	 * @return the locale.
	 */
	public static Locale createLocaleFromLocaleString(String locale) {
		// Accepts both "pt-BR" and "pt_BR" by turning hyphens into underscores before splitting.
		if (locale != null)
			locale = locale.replace('-', '_');

		return createLocaleFromString(locale, "_");

	}

	/**
	 * Validates the locale and returns the corresponding locale.
	 * 
	 * @param inputLocale
	 *            the locale string.
	 * @return the locale.
	 */
	public static Locale validateLocale(String inputLocale) {
		// Returns only registered locales and never English by default, so null means unsupported.
		// For example, "fr-CA" matches fr_CA, "fr_BE" gives French, and "xx" gives null.
		if (Util.isEmpty(inputLocale))
			return null;

		inputLocale = inputLocale.replace('-', '_');

		Locale locale = localeMap.get(inputLocale);
		if (locale != null)
			return locale;
		// just get the first element.
		String[] localeArray = inputLocale.split("_");

		if (Util.isEmpty(localeArray))
			return null;

		// Only the language part is retried, so an unlisted country falls back to its bare
		// language.
		locale = localeMap.get(localeArray[0].trim());
		if (locale != null)
			return locale;
		else
			return null;
	}

	/**
	 * Create a locale from accept string. The input string is of type "en" or
	 * "en-us" etc.
	 * 
	 * @param inputStr
	 *            the string containing the locale.
	 * @return the locale the locale
	 */
	private static Locale createLocaleFromAcceptString(String inputStr) {

		// Accept-Language entries use hyphens, as in "en-US".
		return createLocaleFromString(inputStr, "-");
	}

	/**
	 * Creates the locale from string.
	 * 
	 * @param inputStr
	 *            the input str
	 * @param separator
	 *            the separator
	 * @return the locale
	 */
	private static Locale createLocaleFromString(String inputStr, String separator) {
		if (Util.isEmpty(inputStr))
			return null;

		String[] localeArray = inputStr.split(separator);
		Locale locale = null;

		String language = "";
		String country = "";

		if (Util.isEmpty(localeArray))
			return null;

		// Parts after the second, such as a variant, are ignored.
		if (localeArray.length >= 2) {
			language = removeCharactersAfterSemiColon(localeArray[0].trim());
			country = removeCharactersAfterSemiColon(localeArray[1].trim());
		} else {
			language = removeCharactersAfterSemiColon(localeArray[0].trim());
		}

		// The country must match the key's case. "fr-CA" finds fr_CA, while "fr-ca" misses and is
		// then tried as plain "fr".
		if (country.length() > 0)
			locale = localeMap.get(language + "_" + country);

		if (locale == null)
			locale = localeMap.get(language);

		return locale;

	}

	/**
	 * Removes the characters after the semi colon.
	 * 
	 * @param inputStr
	 *            the input str
	 * @return the string
	 */
	private static String removeCharactersAfterSemiColon(String inputStr) {
		// Cuts a quality suffix, so "fr;q=0.8" becomes "fr". In "en-US;q=0.9" the suffix sits on
		// the country part and "US" remains.
		int index = inputStr.indexOf(';');

		if (index >= 0)
			return inputStr.substring(0, index);
		else
			return inputStr;
	}
}
