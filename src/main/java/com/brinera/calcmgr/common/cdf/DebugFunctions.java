/*
 * Collects debugging data from calculation scripts and sends it as XML over HTTP to a return
 * address supplied by the caller. The debug path builds up state in static maps until a
 * returnResults action posts it through writeXML and clears it: urlHash holds one
 * BPreturnAddressObjectHolder per return address, which holds one BPInfo per line key, which holds
 * ValEnt entries keyed by DeepStrings. The sendDebug path posts each breakpoint at once instead.
 * It pairs a before call stashed in b4Hash with the matching after call for the same line. It
 * stops sending to an address for a period when that address's reply contains STOP_DEBUG, tracking
 * this in killedURLS. Actions are bit flags that callers OR together, and all of this state is
 * static, so every caller in the process shares it.
 */
package com.brinera.calcmgr.common.cdf;

import com.brinera.calcmgr.common.SimpleLogger;
import com.brinera.essbase.calculator.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Breakpoint functions for the debugging system.
 */
public class DebugFunctions
{
    // time in ms for which a return address that asked to stop debugging
    // is ignored.
    public static final long    NO_DEBUG_EXPIRES = 15 * 60 * 1000;

    /**
     * Charset used to encode every XML byte that is sent or logged, and to decode the reply from
     * the return address.
     */
    public static final String  UTF8             = "UTF-8";

    /**
     * Writes at most eight fraction digits, rounded by the DecimalFormat default rounding mode;
     * getDouble then strips a trailing run of zero decimals.
     */
    private static DecimalFormat df               = new DecimalFormat(
                                                          "################.########");

    /**
     * A value exactly equal to this constant is written as the text #MI instead of as a number;
     * see getDouble.
     */
    private static final double MISSING          = -1.9999983059341056E-15;

    // actions

    /**
     * Start timer as current time
     */
    public static final int timeStart = 1;

    /**
     * Stop timer and add the time elapsed since start to the accumulated time
     */
    public static final int timeEnd = 2;

    /**
     * Increments the line's count. Combined with cond, it also records the input strings as a
     * value-less block. Combined with logging, it sets the value limit instead.
     */
    public static final int count = 4;

    /**
     * Records the input strings together with dblInput as a value entry for the line.
     */
    public static final int value = 8;

    /**
     * Clears the sendDebug state in killedURLS and b4Hash instead of recording anything. Combined
     * with breakPoint, only the given return address is cleared.
     */
    public static final int reset = 16;

    /**
     * Posts all data collected for the return address and then clears it. This flag alone never
     * creates a line entry.
     */
    public static final int returnResults = 32;

    /**
     * Combined with value, the value is stored as the after value of an existing entry that has
     * the same strings.
     */
    public static final int after = 64;

    public static final int breakPoint = 128;

    /**
     * With count, it adds a block per distinct string array. With value, it drops entries whose
     * after value equals the before value. With returnResults, it omits the value elements. In
     * sendDebug, it posts immediately.
     */
    public static final int cond = 256;

    /**
     * Changes the meaning of the other bits: timeStart opens the log file, timeEnd closes it, and
     * count sets MAX_VALUES. Nothing is recorded in this case.
     */
    public static final int logging = 512;

    /**
     * Entry i names the flag whose value is 1 shifted left by i, so this order must match the
     * constants above; getActionName relies on it.
     */
    static final String[] actionNames = new String[] { "timeStart", "timeEnd",
            "count", "value", "reset", "returnResults", "after", "breakPoint",
            "cond", "logging" };

    /**
     * Once killedURLS holds more than this many addresses, expired entries are pruned in
     * checkBPresponse.
     */
    private static final int MAX_URLS = 1000;

    /**
     * Replacement entities used by escape for the five XML-special characters.
     */
    public static final String LESSTHAN = "&lt;";

    public static final String GREATERTHAN = "&gt;";

    public static final String AMPERSAND = "&amp;";

    public static final String SINGLEQUOTE = "&apos;";

    public static final String DOUBLEQUOTE = "&quot;";

    public static final String NBSP = "&nbsp;";

    // if this text is present in the response, stop sending debugging data.
    public static final String STOP_DEBUG = "STOP_DEBUG";

    // debugging state per return address
    private static Map<String, BPreturnAddressObjectHolder> urlHash = new HashMap<String, BPreturnAddressObjectHolder>();

    /**
     * Keeps track of url's that are timing out, and until what point in time
     * they are to be ignored.
     */
    private static Map<String, Long> killedURLS = new HashMap<String, Long>();

    /**
     * For sendDebug, holds per return address the line key and values of the last before call,
     * until the matching after call arrives.
     */
    private static Map<String, BeforeVal> b4Hash = new HashMap<String, BeforeVal>();

    /**
     * Optional log file for debugging output.
     */
    static SimpleLogger logger;

    /**
     * Contains helper functions for keeping track of debugger return addresses
     * and their state.
     */
    public static class BPreturnAddressObjectHolder
    // BreakPt_return address Object Holder
    {
        /**
         * One entry per line key. Entries are created lazily by getBPinfo and cleared after each
         * send.
         */
        HashMap<String, BPInfo> bpHash = new HashMap<String, BPInfo>();

        /**
         * Maximum number of values recorded per line; further values are
         * dropped. A negative value means no limit.
         */
        protected int               MAX_VALUES = 2000;

        /**
         * Called by writeXML once all lines have been written, so the next send starts empty.
         */
        void clear()
        {
            bpHash.clear();
        }

        Set<String> keySet()
        {
            return bpHash.keySet();
        }

        BPInfo get(String lineNumKey)
        {
            return bpHash.get(lineNumKey);
        }

        /**
         * Creates the entry only when action has a bit other than reset or returnResults. For
         * example, action 32 on an unseen line returns null, while action 36 creates the entry.
         */
        BPInfo getBPinfo(String lineNum, int action)
        {
            BPInfo bpinf = bpHash.get(lineNum);
            if (bpinf == null && (action & ~(reset | returnResults)) > 0)
            {
                bpinf = new BPInfo();
                bpHash.put(lineNum, bpinf);
            }
            return bpinf;
        }

        /**
         * BreakPoint Info Object
         */
        public class BPInfo
        {
            /**
             * Number of count actions for this line since the last send.
             */
            long                       infoCount; // total times counted

            /**
             * Time of the last timeStart or timeEnd, in milliseconds since the epoch.
             */
            long                       start;     // timer start

            /**
             * Sum of the elapsed milliseconds between start and each timeEnd, written as the time
             * attribute.
             */
            long                       accumulated; // accumulated timer time

            /**
             * If true, the number of values created exceeded MAX_VALUES. No
             * more values will be added, but count/accres will be unaffected.
             */
            boolean                    maxedOut   = false;

            /**
             * Created on first use and set back to null by clear, in which case writeXML reports
             * valcount 0.
             */
            HashMap<DeepStrings, ValEnt> valsMap;

            boolean                    timing;

            /**
             * Used for count with cond. Only the first block for a given string array is kept, and
             * later duplicates are cleared and dropped. Once the map already holds MAX_VALUES
             * entries, new arrays are dropped and maxedOut is set.
             */
            public void addBlock(BPreturnAddressObjectHolder.BPInfo.ValEnt val)
            {
                if (valsMap == null)
                {
                    valsMap = new HashMap<DeepStrings, ValEnt>();
                }
                if (valsMap.get(val.dims) == null)
                {
                    if ((MAX_VALUES >= 0 && valsMap.size() >= MAX_VALUES))
                    {
                        maxedOut = true;
                        // drop since the max number has been reached.
                        val.clear();
                    }
                    else
                    {
                        valsMap.put(val.dims, val);
                    }
                }
                else
                {
                    val.clear(); // duplicate
                }
            }

            /**
             * An after entry whose strings match a stored entry updates that entry and is not
             * stored itself. With addOnlyDiffer and an after value exactly equal (==) to the
             * stored before value, both are discarded. An after entry with no match, or any before
             * entry, is put under its strings, replacing an earlier entry with the same strings.
             * The limit check comes first, so a full map drops even repeats.
             */
            public void addValue(
                    BPreturnAddressObjectHolder.BPInfo.ValEnt val,
                    boolean addOnlyDiffer)
            // addOnlyDiffer is true for the cond action.
            {
                if (valsMap == null)
                {
                    valsMap = new HashMap<DeepStrings, ValEnt>();
                }
                if (val.isAfter())
                {
                    ValEnt before = valsMap.get(val.dims);
                    if (before != null)
                    {
                        if (addOnlyDiffer && before.entValue == val.entAfterValue)
                        {
                            // dims had same value before and after. Omit as
                            // only different values are required.
                            valsMap.remove(val.dims);
                            val.clear();
                        }
                        else
                        {
                            before.setAfterVal(val.entAfterValue);
                        }
                        return; // superceded after value
                    }
                }
                // For example, with MAX_VALUES 2 and two entries already stored, a third entry is
                // cleared and only maxedOut records the loss.
                if (MAX_VALUES >= 0 && valsMap.size() >= MAX_VALUES)
                {
                    maxedOut = true;
                    // drop since the max number has been reached.
                    val.clear();
                }
                else
                {
                    valsMap.put(val.dims, val);
                }
            }

            /**
             * Called after the line has been written, so values are sent only once. infoCount and
             * accumulated are left unchanged.
             */
            public void clear()
            {
                if (valsMap != null)
                {
                    valsMap.clear();
                }
                valsMap = null;
            }

            private BPreturnAddressObjectHolder.BPInfo.ValEnt newValEnt(
                    String[] strings, double vals)
            {
                return new ValEnt(strings, vals);
            }

            public class ValEnt
            {
                /**
                 * Map key inside valsMap. It is set to null by clear when the entry is dropped.
                 */
                DeepStrings dims;

                double      entValue       = 0;

                double      entAfterValue  = 0;

                boolean     entAfter       = false;

                /**
                 * afterSeen and beforeSeen decide whether writeXML emits the afterVal and value
                 * attributes.
                 */
                boolean     afterSeen      = false;

                boolean     beforeSeen     = false;

                /**
                 * Used by addValue to merge a later after value into the before entry for the same
                 * strings.
                 */
                void setAfterVal(double after)
                {
                    afterSeen = true;
                    entAfterValue = after;
                }

                /**
                 * Every new entry starts out as a before value.
                 */
                public ValEnt(String[] strInput, double dblInput)
                {
                    dims = new DeepStrings(strInput);
                    entValue = dblInput;
                    beforeSeen = true;
                }

                /**
                 * Moves the value given to the constructor into entAfterValue and clears the
                 * before side. For example, value 7 gives entValue 0, entAfterValue 7, beforeSeen
                 * false and afterSeen true.
                 */
                public void setIsAfter()
                {
                    entAfter = true;
                    afterSeen = true;
                    beforeSeen = false;
                    entAfterValue = entValue;
                    entValue = 0;
                }

                public boolean isAfter()
                {
                    return entAfter;
                }

                public boolean isbefore()
                {
                    return !entAfter;
                }

                void clear()
                {
                    dims = null;
                }
            }
        }
    }

    /**
     * args[0] is the action as an integer, args[1] is the return address, optional args[2] is the
     * line key, and any further args are the strings. dblInput is always 0 here. For example,
     * {"12","addr","L5","Year","East"} calls debug with count|value and strings {"Year","East"}.
     */
    public static void main(Context ctx, String[] args)
    {
        int action;
        action = Integer.parseInt(args[0]);
        String returnAddr = args[1];
        String lineNum = "";
        if (args.length > 2)
        {
            lineNum = args[2];
        }
        // Reset only touches the sendDebug maps; the urlHash data collected by debug is left as it
        // is.
        if ((action & reset) > 0)
        {
            // With breakPoint, only reset this return address.
            if ((action & breakPoint) > 0)
            {
                killedURLS.remove(returnAddr);
                b4Hash.remove(returnAddr);
            }
            else
            // otherwise reset everything
            {
                killedURLS.clear();
                b4Hash.clear();
            }
        }
        else
        {
            String[] newArgs = null;
            // With three or fewer args, an empty string array is passed, so entries keyed by an
            // empty array collide for a line.
            if (args.length < 4)
            {
                newArgs = new String[0];
            }
            else
            {
                newArgs = new String[args.length - 3];
                System.arraycopy(args, 3, newArgs, 0, args.length - 3);
            }
            debug(action, returnAddr, newArgs, 0, lineNum);
        }
        return;
    }
    
    /**
     * Prints the class loader of Context, then builds a return URL with URL-encoded path and
     * session parameters.
     */
    public static void main(String[] args) throws Exception
    {
        ClassLoader cl = Context.class.getClassLoader();
        System.out.println(cl.toString());

        System.out.println("starting round");
        String proto = "http:";
        String host = "debug-host.example";
        String port = "8500";
        String dirfile = "calcmgr/";
        String file = "ruledesigner.updateRuleDebug.do";
        String sess="SESSION_ID_PLACEHOLDER";
        String bean="70";
        String url = proto+"//"+host+":"+port+"/"+dirfile+
        URLEncoder.encode(file, UTF8)+"?"+
        "sessionID="+URLEncoder.encode(sess, UTF8)+
        "&beanKey="+bean;
        
        // 260 is count|cond, so each call counts line x1y0 and records its strings as a block,
        // giving count 3 and valcount 3.
        debug(260, url, new String[]{"Year","East"}, 110, "x1y0");
        debug(260, url, new String[]{"Year","West"}, 110, "x1y0");
        debug(260, url, new String[]{"Year","South"}, 110, "x1y0");
        // returnResults without cond posts x1y0 with its three value elements, each with value 0.
        // Line key1 is not created, because returnResults alone never creates an entry.
        debug(returnResults, url, new String[]{"a","b","c","d6"}, 106, "key1");
    }

    /**
     * Records debugging data for a line and, on returnResults, sends it to
     * the return address.
     */
    public static void debug(int action, String returnAddr, String[] strInput,
            double dblInput, String lineNum)
    {
        // Handled entirely here and followed by a return, so a logging call never counts, times or
        // records a value.
        if ((action & logging) > 0)
        {
            // open or close file
            if ((action & timeStart) > 0)
            {
                // close file if open:
                if (logger != null)
                {
                    logger.close();
                }
                try
                {
                    // Falls back to debugout.txt when no usable name is given. Errors while
                    // opening are swallowed, which leaves logger null.
                    if (strInput != null && strInput.length > 0
                            && strInput[0] != null
                            && strInput[0].trim().length() > 0)
                    {
                        logger = new SimpleLogger(strInput[0].trim());
                    }
                    else
                    {
                        logger = new SimpleLogger("debugout.txt");
                    }
                }
                catch (Throwable t)
                {
                }
            }
            if ((action & timeEnd) > 0)
            {
                if (logger != null)
                {
                    logger.close();
                    logger = null;
                }
            }
            // A dblInput of 0 reads the limit from strInput[1], or uses 2000 if that string does
            // not parse. For example, dblInput 0 with {"", "500"} sets 500. A negative limit means
            // no limit.
            if ((action & count) > 0)
            {
                BPreturnAddressObjectHolder bpHash = getBPhash(returnAddr);
                if (dblInput == 0 && strInput.length > 1)
                {
                    try
                    {
                        dblInput = Double.parseDouble(strInput[1]);
                    }
                    catch (Exception e)
                    {
                        dblInput = 2000;
                    }
                }
                if (dblInput < 0)
                {
                    bpHash.MAX_VALUES = -1;
                }
                else
                {
                    bpHash.MAX_VALUES = (int) dblInput;
                }
            }
            return;
        }

        // Writes one tab-separated line per call while a log file is open, for example [count,
        // cond], then the strings, the value and the line key.
        if (logger != null)
        {
            println(getActionName(action)
                    + "\t"
                    + (strInput != null ? arraysToString(strInput) : "") + "\t"
                    + dblInput + "\t" + lineNum);
        }

        // A holder is created for any return address on first use and stays in urlHash until a
        // reply asks to turn off.
        BPreturnAddressObjectHolder bpHash = getBPhash(returnAddr);

        // find line info
        BPreturnAddressObjectHolder.BPInfo bpinf = bpHash.getBPinfo(lineNum,
                action);

        // bpinf is non-null here, because timeStart is not reset or returnResults, so getBPinfo
        // created it.
        if ((action & timeStart) > 0)
        {
            bpinf.start = System.currentTimeMillis();
        }
        // Adds the time since the last start or end and then restarts the timer. For example,
        // start at 1000, end at 1250 adds 250, and a second end at 1400 adds 150 more.
        if ((action & timeEnd) > 0)
        {
            long now = System.currentTimeMillis();
            bpinf.accumulated += (now - bpinf.start);
            bpinf.start = now;
        }
        if ((action & count) > 0)
        {
            bpinf.infoCount++;
            // Tests that the cond bit is set, not only some bit.
            if ((action & cond) == cond)
            {
                bpinf.addBlock(bpinf.newValEnt(strInput, 0));
            }
        }

        // The after flag only changes how the new entry is stored; the cond flag decides whether
        // unchanged values are dropped.
        if ((action & value) > 0)
        {
            BPreturnAddressObjectHolder.BPInfo.ValEnt valent = bpinf
                    .newValEnt(strInput, dblInput);
            if ((action & after) > 0)
            {
                valent.setIsAfter();
            }
            bpinf.addValue(valent, (action & cond) > 0);
        }

        if ((action & returnResults) > 0)
        {
            try
            {
                // Turning on output on an HTTP URL connection makes the request a POST carrying
                // the XML body.
                URL url = new URL(returnAddr);
                URLConnection urlConn = url.openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Content-Type", "text/xml");
                DataOutputStream printout = new DataOutputStream(urlConn
                        .getOutputStream());
                // writeXML clears the holder after writing, so data collected before this call is
                // sent only once.
                writeXML(printout, bpHash, (action & cond) == cond);
                if (logger != null)
                {
                    writeXML(logger, bpHash, (action & cond) == cond);
                }
                printout.flush();
                close(printout);
                // get stream
                StringBuilder res = new StringBuilder();
                // The whole reply is read before the check. Any occurrence of the text off drops
                // all collected state for this address.
                readInputStream(urlConn.getInputStream(), res);
                if (res.indexOf("off") >= 0)
                {
                    urlHash.remove(returnAddr);
                }
            }
            catch (Throwable me)
            {
                // Without a log file, any failure of the send is silently ignored.
                if (logger != null)
                {
                    logger.logStackTrace(me);
                }
            }
            // The log file is closed after every returnResults, so logging has to be turned on
            // again for later calls.
            if (logger != null)
            {
                logger.close();
                logger = null;
            }
        }
        return;
    }

    /**
     * Writes the collected data of all lines as XML and clears it.
     */
    public static void writeXML(OutputStream printout,
            BPreturnAddressObjectHolder bpHash, boolean countBlock)
            throws IOException
    {
        // Reused by every escape call to avoid a new buffer per attribute.
        StringBuilder builder = new StringBuilder();
        printout.write(("<?xml version=\"1.0\" encoding=\"" + UTF8
                + "\"?>").getBytes(UTF8));
        printout.write("<DebugData>".getBytes(UTF8));
        for (String lineNumKey : bpHash.keySet())
        {
            // get data
            BPreturnAddressObjectHolder.BPInfo bpinf = bpHash.get(lineNumKey);

            // A null entry is skipped, so no LineData element is written for that key.
            if (bpinf == null)
            {
                continue;
            }
            printout.write("<LineData ".getBytes(UTF8));
            printout.write("name=\"".getBytes(UTF8));
            printout.write(escape(lineNumKey, builder).getBytes(UTF8));
            printout.write("\" count=\"".getBytes(UTF8));
            String test = Long.toString(bpinf.infoCount);
            printout.write(test.getBytes(UTF8));
            printout.write("\" valcount=\"".getBytes(UTF8));
            if (bpinf.valsMap != null)
            {
                test = Long.toString(bpinf.valsMap.size());
            }
            else
            {
                test = "0";
            }
            printout.write(test.getBytes(UTF8));
            printout.write("\" time=\"".getBytes(UTF8));
            printout.write(Long.toString(bpinf.accumulated).getBytes(UTF8));
            printout.write("\"".getBytes(UTF8));
            // Marks lines that dropped values because MAX_VALUES was reached.
            if (bpinf.maxedOut)
            {
                printout.write(" maxedout=\"TRUE\"".getBytes(UTF8));
            }
            printout.write(">".getBytes(UTF8));
            // When countBlock is true, only the count, valcount and time attributes are written,
            // with no value elements.
            if (bpinf.valsMap != null && !countBlock)
            {
                for (BPreturnAddressObjectHolder.BPInfo.ValEnt val : bpinf.valsMap
                        .values())
                {
                    printout.write("<value name=\"".getBytes(UTF8));
                    // Joins the strings with an escaped arrow, so {"Year","East"} becomes
                    // name="Year-&gt;East".
                    for (int i = 0; i < val.dims.strings.length; i++)
                    {
                        if (i != 0)
                        {
                            printout.write("-&gt;".getBytes(UTF8));
                        }
                        printout.write(escape(val.dims.strings[i], builder)
                                .getBytes(UTF8));
                    }
                    printout.write("\" ".getBytes(UTF8));
                    if (val.beforeSeen)
                    {
                        printout.write("value=\"".getBytes(UTF8));
                        printout.write(escape(getDouble(val.entValue), builder)
                                .getBytes(UTF8));
                        printout.write("\" ".getBytes(UTF8));
                    }
                    if (val.afterSeen)
                    {
                        printout.write("afterVal=\"".getBytes(UTF8));
                        printout.write(escape(getDouble(val.entAfterValue),
                                builder).getBytes(UTF8));
                        printout.write("\" ".getBytes(UTF8));
                    }
                    printout.write("/>".getBytes(UTF8));
                }
            }
            printout.write("</LineData>".getBytes(UTF8));
            bpinf.clear(); // these have been sent
        }
        // Done after the loop, because removing entries while iterating keySet would break the
        // iteration.
        bpHash.clear(); // these have been sent
        printout.write("</DebugData>".getBytes(UTF8));
    }

    /**
     * Values are compared with == to MISSING. Otherwise the regex removes a dot followed only by
     * zeros at the end, so 5.0 is written as 5 and 2.5 stays 2.5.
     */
    private static String getDouble(double d)
    {
        if (d == MISSING)
        {
            return "#MI";
        }
        return df.format(d).replaceAll("\\.[0]*$", "");
    }

    /**
     * Creates and stores an empty holder on the first call for an address, so the result is never
     * null.
     */
    public static BPreturnAddressObjectHolder getBPhash(String returnAddr)
    {
        BPreturnAddressObjectHolder bpHash = urlHash.get(returnAddr);
        if (bpHash == null)
        {
            bpHash = new BPreturnAddressObjectHolder();
            urlHash.put(returnAddr, bpHash);
        }
        return bpHash;
    }

    /**
     * Returns text itself when no special character occurs. Otherwise it copies the runs between
     * the special characters and their entities into buf. For example, a<b gives a, then &lt; with
     * pos set to 2, then b, so a&lt;b. buf is reset first, so callers may share one buffer.
     */
    private static String escape(String text, StringBuilder buf)
    {
        int length = text.length();
        int pos = 0;
        if (buf == null)
        {
            buf = new StringBuilder();
        }
        buf.setLength(0);
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            String rep = null;
            switch (ch)
            {
                case '<':
                    rep = LESSTHAN;
                    break;
                case '>':
                    rep = GREATERTHAN;
                    break;
                case '&':
                    rep = AMPERSAND;
                    break;
                case '\'':
                    rep = SINGLEQUOTE;
                    break;
                case '"':
                    rep = DOUBLEQUOTE;
                    break;
            }
            if (rep != null)
            {
                if (i > pos)
                {
                    buf.append(text.substring(pos, i));
                }
                buf.append(rep);
                pos = i + 1;
            }
        }
        if (pos == 0)
        {
            return text;
        }
        buf.append(text.substring(pos));
        return buf.toString();
    }

    /**
     * Values of a before call held per return address in b4Hash until sendDebug sees the after
     * call for the same line.
     */
    public static class BeforeVal
    {
        public String   last_lineNum;

        public double[] last_values;

        public BeforeVal(String last_lineNum, double[] last_values)
        {
            this.last_lineNum = last_lineNum;
            this.last_values = last_values;
        }

        /**
         * Called when the entry is replaced or consumed, just before it leaves b4Hash.
         */
        public void dispose()
        {
            last_lineNum = null;
            last_values = null;
        }
    }

    /**
     * Single return function.
     */
    public static void sendDebug(int action, String returnAddr,
            String[] strInput, double[] dblInput, String lineNum)
    {
        // Resets as in main(Context, String[]). The urlHash data used by debug is left untouched.
        if ((action & reset) > 0)
        // With breakPoint, only reset this return address.
        {
            if ((action & breakPoint) > 0) // reset
            {
                killedURLS.remove(returnAddr);
                b4Hash.remove(returnAddr);
            }
            else
            // otherwise reset all
            {
                killedURLS.clear();
                b4Hash.clear();
            }
        }
        else if (checkURL(returnAddr))
        {
            // Conditional breakpoints are posted without a before value, and the after flag is
            // reported as given.
            if ((action & cond) > 0)
            // conditional breakpoint, send the data right away
            {
                SendBreakPointData(returnAddr, lineNum, action, dblInput,
                        strInput, null);
            }
            else
            // determine if the after is happening now, or need to get the
            // previous value
            {
                BeforeVal lastVal = b4Hash.get(returnAddr);
                // An after call pairs only with a stashed before call for the same line key. Any
                // other call replaces the stash, so an after call for another line is stored as if
                // it were a before call.
                if (lastVal != null && lineNum.equals(lastVal.last_lineNum)
                        && (action & after) > 0) // after
                {
                    SendBreakPointData(returnAddr, lineNum, action, dblInput,
                            strInput, lastVal);
                    // done with before of this line number, get rid of it
                    lastVal.dispose();
                    b4Hash.remove(returnAddr);
                }
                else
                {
                    // this is the before event differnt line number, or
                    // brand new
                    if (lastVal != null)
                    {
                        lastVal.dispose();
                    }
                    // The caller's array is kept as it is, and SendBreakPointData later reads it
                    // by index for each after value.
                    BeforeVal newinfo = new BeforeVal(lineNum, dblInput);
                    // stash the info.
                    b4Hash.put(returnAddr, newinfo);
                }
            }
        }
        return;
    }

    /**
     * check wether this return address has timed out or been disabled for some
     * reason.
     */
    private static boolean checkURL(String returnAddr)
    {
        // Each call while suppressed pushes the expiry 15 minutes past now, so an address that
        // keeps calling stays suppressed until it pauses for that long.
        boolean ok = true;
        if ((killedURLS != null) && (killedURLS.get(returnAddr) != null))
        {
            long expires = killedURLS.get(returnAddr);
            if (expires > System.currentTimeMillis())
            {
                // still not expired, so update and ignore
                killedURLS.put(returnAddr, new Long(System.currentTimeMillis()
                        + NO_DEBUG_EXPIRES));
                ok = false;
            }
            else
            // no longer valid, remove from list
            {
                killedURLS.remove(returnAddr);
            }
        }
        return ok;
    }

    /**
     * Builds the whole document in memory before writing it. It holds one LineData with after set
     * from the action, and, when lastVal is given, a second LineData with after false carrying the
     * stashed before values. The before block indexes last_values with each index of dblInput, so
     * it expects at least as many stashed values as after values.
     */
    private static void SendBreakPointData(String returnAddr, String lineNum,
            int action, double[] dblInput, String[] strInput, BeforeVal lastVal)
    {
        try
        {
            URL url = new URL(returnAddr);
            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type", "text/xml");

            DataOutputStream printout = new DataOutputStream(urlConn
                    .getOutputStream());
            StringBuilder builder = new StringBuilder();
            StringBuilder builderOut = new StringBuilder();
            builderOut.append("<?xml version=\"1.0\" encoding=\"" + UTF8
                    + "\"?>");
            builderOut.append("<DebugData>");
            builderOut.append("<LineData ");
            builderOut.append("name=\"");
            builderOut.append(escape(lineNum, builder));
            builderOut.append("\" after=\"");
            builderOut.append(escape(Boolean
                    .toString((action & after) > 0), builder));
            builderOut.append("\">");
            for (int j = 0; j < dblInput.length; j++)
            {
                builderOut.append("<value name=\"");
                // Every value element gets the same name, built from all of strInput; only the
                // value differs per index j.
                for (int i = 0; i < strInput.length; i++)
                {
                    if (i != 0)
                    {
                        builderOut.append("-&gt;");
                    }
                    builderOut.append(escape(strInput[i], builder));
                }
                builderOut.append("\" value=\"");
                builderOut.append(escape(getDouble(dblInput[j]), builder));
                builderOut.append("\" />");
            }
            builderOut.append("</LineData>");
            if (lastVal != null)
            {
                builderOut.append("<LineData ");
                builderOut.append("name=\"");
                builderOut.append(escape(lineNum, builder));
                builderOut.append("\" after=\"");
                builderOut.append(escape(Boolean.toString(false), builder));
                builderOut.append("\">");
                for (int j = 0; j < dblInput.length; j++)
                {
                    builderOut.append("<value name=\"");
                    for (int i = 0; i < strInput.length; i++)
                    {
                        if (i != 0)
                        {
                            builderOut.append("-&gt;");
                        }
                        builderOut.append(escape(strInput[i], builder));
                    }
                    builderOut.append("\" value=\"");
                    builderOut.append(escape(getDouble(lastVal.last_values[j]),
                            builder));
                    builderOut.append("\" />");
                }
                builderOut.append("</LineData>");
            }
            builderOut.append("</DebugData>");
            String xml = builderOut.toString();
            printout.write(xml.getBytes(UTF8));
            printout.flush();
            close(printout);

            checkBPresponse(urlConn.getInputStream(), returnAddr);
        }
        catch (Throwable me)
        {
            // Failures are printed to standard error and logged if a log file is open, but never
            // thrown to the caller.
            me.printStackTrace();
            if (logger != null)
            {
                logger.logStackTrace(me);
            }
        }
        return;
    }

    /**
     * Consumes and closes the reply. If it contains STOP_DEBUG, the address is suppressed for
     * NO_DEBUG_EXPIRES, 900000 ms, as checked by checkURL.
     */
    private static void checkBPresponse(InputStream input, String retAddr)
            throws IOException
    {
        StringBuilder res = new StringBuilder();
        readInputStream(input, res);
        if (res.indexOf(STOP_DEBUG) >= 0)
        {
            // The null check lets this method work even if the map was never created.
            if (killedURLS == null)
            {
                killedURLS = new HashMap<String, Long>();
            }
            // now is now+1timeinterval
            killedURLS.put(retAddr, new Long(System.currentTimeMillis()
                    + NO_DEBUG_EXPIRES));
            // do we have more than a maximum number of entries it killed
            // URLS, if so
            // go through them, and remove any which have expired
            if (killedURLS.size() > MAX_URLS)
            {
                // Expired keys are gathered first and removed afterwards, because removing inside
                // the entrySet loop would fail.
                ArrayList<String> remList = new ArrayList<String>();
                for (Map.Entry<String, Long> ent : killedURLS.entrySet())
                {
                    if (ent.getValue() < System.currentTimeMillis())
                    {
                        remList.add(ent.getKey());
                    }
                }
                for (String key : remList)
                {
                    killedURLS.remove(key);
                }
            }
        }
    }

    private static void readInputStream(InputStream inp, StringBuilder res)
            throws IOException
    {
        // Reads to end of stream in 100-byte chunks, then decodes the bytes as UTF-8 in one step
        // so multi-byte characters split across chunks stay intact.
        DataInputStream input = new DataInputStream(inp);
        byte[] buff = new byte[100];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            int read = input.read(buff);
            while (read >= 0)
            {
                if (read > 0)
                {
                    out.write(buff, 0, read);
                }
                read = input.read(buff);
            }

            String result = out.toString(UTF8);
            res.append(result);

        }
        finally
        {
            // Closes the caller's stream even when reading fails.
            close(inp);
            close(out);
        }
    }

    /**
     * Close failures are swallowed so cleanup never hides the result or the original exception.
     */
    private static void close(InputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Throwable e)
        {
        }
    }

    private static void close(OutputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Throwable e)
        {
        }
    }

    private static void println(String text)
    {
        if (logger != null)
        {
            logger.println(text);
        }
    }

    /**
     * Walks the bits from lowest to highest. For example, 260 has bits 2 and 8 set, which gives
     * [count, cond]. Bits beyond the table would index past actionNames.
     */
    private static String getActionName(int action)
    {
        String actionName = "[";
        int i = 0;
        while (action > 0)
        {
            if ((action & 1) > 0)
            {
                if (actionName.length() > 1)
                {
                    actionName += ", ";
                }
                actionName += actionNames[i];
            }
            i++;
            action >>= 1;
        }
        return actionName + "]";
    }

    /**
     * Tab-joins the elements with String.valueOf, so null elements print as null.
     */
    public static String arraysToString(Object[] a)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length; i++)
        {
            if (i != 0)
            {
                b.append("\t");
            }
            b.append(String.valueOf(a[i]));
        }
        return b.toString();
    }

    /**
     * Gives string arrays value equality, so two arrays with equal contents map to one valsMap
     * entry. It keeps the caller's array itself, so that array must not change while it is used as
     * a key.
     */
    public static class DeepStrings
    {
        String[] strings;

        DeepStrings(String[] strings)
        {
            this.strings = strings;
        }

        public int hashCode()
        {
            return Arrays.deepHashCode(strings);
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof DeepStrings) {
                    return Arrays.deepEquals(strings, ((DeepStrings) obj).strings);
            }
            return false;
        }
    }
}
