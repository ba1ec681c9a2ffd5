package com.brinera.calcmgr.utils;

import com.brinera.calcmgr.common.Util;

/**
 * This class is used to provide methods for converting from Object to basic data types, like short,int,long and boolean
 *
 */
public final class DataTypeConversionUtil {

    private static final String  QUOTE_SLASHES   = "\\'";

    private static final String  SINGLE_QUOTE    = "'";

    private static final String  FALSE           = "false";

    private static final String  TRUE            = "true";

    private DataTypeConversionUtil() {

    }

    /**
     * convert an Object to short
     * 
     * @param obj
     * @param value
     *            default Value
     * @return if can parse short from obj, return that short value. Otherwise return defaultValue.
     */
    public static short shortValue(Object obj, short value) {
        // Numbers are narrowed and wrap rather than falling back to the default. For example,
        // 40000 becomes -25536.
        if (obj instanceof Number) {
            return ((Number) obj).shortValue();
        }

        try {
            // Text outside short range, such as "40000", returns the default. obj must not be
            // null, since only NumberFormatException is caught.
            return Short.parseShort(obj.toString());
        }
        catch (NumberFormatException ex) {
            return value;
        }
    }

    /**
     * convert an Object to integer
     * 
     * @param obj
     * @param value
     * @return
     */
    public static int intValue(Object obj, int value) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }

        try {
            // obj must not be null, since only NumberFormatException is caught.
            return Integer.parseInt(obj.toString());
        }
        catch (NumberFormatException ex) {
            return value;
        }
    }

    /**
     * convert an Object to long
     * 
     * @param obj
     * @param value
     * @return
     */
    public static long longValue(Object obj, long value) {
        long returnVal = value;
        // A successful parse of toString below overrides this. A Double 3.9 fails parseLong, then
        // parses as a double and truncates to 3.
        if (obj instanceof Number) {
            returnVal = ((Number) obj).longValue();
        }
        // the text form is parsed as a long, or else as a double that gets truncated
        try {
            returnVal = Long.parseLong(obj.toString());
        }
        catch (NumberFormatException ex) {
            try {
                double d = Double.parseDouble(obj.toString());
                // The cast truncates toward zero. NaN gives 0, and out-of-range values clamp to
                // Long.MAX_VALUE or Long.MIN_VALUE.
                returnVal = (long) d;
            }
            catch (Exception e) {
            }
        }
        return returnVal;
    }

    /**
     * verify the given String is "true" or "false"
     * 
     * @param value
     * @return
     */
    public static boolean isValidBoolean(final String value) {
        boolean isValid = false;
        // Case-insensitive, so "TRUE" is valid, but " true" with surrounding spaces is not.
        if (Util.isNotBlank(value) && (value.equalsIgnoreCase(TRUE) || value.equalsIgnoreCase(FALSE))) {
            isValid = true;
        }
        return isValid;
    }
    
    /**
     * change ' to \'
     * @param text
     * @return
     */
    public static String changeQuotedText(String text)
    {
        // For example, It's becomes It\'s. Existing backslashes are not escaped, and text must not
        // be null.
        int pos = text.indexOf(SINGLE_QUOTE);

        // No quotes, return quickly
        if (pos == -1)
        {
            return text;
        }

        // Leave some room for the added backslashes.
        StringBuffer buf = new StringBuffer(text.length() + 10);

        do
        {
            if (pos > 0)
            {
                buf.append(text.substring(0, pos));
            }
            buf.append(QUOTE_SLASHES);
            // Each pass consumes the text up to and including the quote.
            text = text.substring(pos + 1);
            pos = text.indexOf(SINGLE_QUOTE);
        }
        while (pos >= 0);

        // Catch anything left in the buffer.
        buf.append(text);

        return buf.toString();
    }
}
