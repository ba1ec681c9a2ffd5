/*
 * Maps fixed message keys to localized text from the CalcManagerMessages resource bundle. The
 * bundle is looked up again on each call, for whatever locale ResourceUtils reports. getMessage
 * returns the text with optional arguments. getMessageForJS escapes that text for embedding in
 * single-quoted script strings. validate prints the key constants that have no text of their own.
 */
package com.brinera.calcmgr.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

public final class CalcManagerMessages {

    private static final String MESSAGE_FILE = "CalcManagerMessages";

    public static final String EXITING = "EPMCAL-00002";
    public static final String ENTERING = "EPMCAL-00006";
    public static final String INVALID_DATABASE = "EPMCAL-00008";
    public static final String ERROR_CREATING_REP_OBJECT = "EPMCAL-00009";
    public static final String CONFIG_NOTCONFIGURED = "EPMCAL-00012";
    public static final String ERROR_EXECUTING_QUERY = "EPMCAL-00013";
    public static final String UNABLE_TO_DEREGISTER_DRIVER = "EPMCAL-00018";
    public static final String UNABLE_TO_REGISTER_DRIVER = "EPMCAL-00020";
    public static final String REGISTRY_UNAVAILABLE = "EPMCAL-00029";

    private CalcManagerMessages() {
    }

    public static String getMessage(String key) {
        return ResourceUtils.getMessage(getBundle(), key, null);
    }

    public static String getMessage(String key, Object arguments) {
        return ResourceUtils.getMessage(getBundle(), key, arguments);
    }

    public static ResourceBundle getBundle() {
        // Nothing is cached here: each lookup asks ResourceUtils for the current locale, so a
        // locale change shows on the next call.
        return ResourceUtils.findResourceBundle(CalcManagerMessages.MESSAGE_FILE, ResourceUtils.getLocale());
    }

    public static ResourceBundle getBundle(Locale locale) {
        return ResourceUtils.findResourceBundle(CalcManagerMessages.MESSAGE_FILE, locale);
    }

    public static String getMessageForJS(String key) {
        // The replacement string is regex-escaped, so each single quote becomes a backslash and a
        // quote; for example it's becomes it\'s.
        return ResourceUtils.getMessage(getBundle(), key, null).replaceAll("'", "\\\\'");
    }

    public static String getMessageForJS(String key, Object arguments) {
        return ResourceUtils.getMessage(getBundle(), key, arguments).replaceAll("'", "\\\\'");
    }

    public static void validate() {
        System.out.println("Validating " + CalcManagerMessages.class.getSimpleName());
        try {
            Class<?> cl = CalcManagerMessages.class;
            Field[] fields = cl.getFields();
            for (int i = 0; i < fields.length; i++) {

                // getFields returns only public fields, so the private MESSAGE_FILE is never
                // examined and each constant reaching this test passes it.
                if ((fields[i].getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) != 0) {
                    Object val = fields[i].get(cl);
                    String key = val.toString();
                    // A lookup that returns the key unchanged is taken as a missing bundle entry,
                    // and the field name is printed.
                    if (CalcManagerMessages.getMessage(key).equals(key)) {
                        System.out.println("CalcManagerMessages." + fields[i].getName());
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
