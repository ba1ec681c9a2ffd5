/*
 * Carries a validation message with a severity (ERROR, WARNING or INFO), the object it concerns,
 * an optional parent bean, a text span and an optional array of per-position Error entries.
 * Constructors take a ready message, look one up by numeric key through CalcManagerStrings or by
 * string key through CalcManagerMessages, or copy the state of a wrapped exception. Callers then
 * fill source, span, title and errors through setters, and getDetailedMessage prefixes the message
 * with a label for the source bean. ErrorComparator orders Error entries by starting line.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.common.CalcManagerMessages;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.ParserToken;

import java.util.Comparator;

/**
 * Validation Exception. Carries the source object and the position of the
 * problem: beginLine, beginColumn, endLine, endColumn
 */

public class ValidationException extends RuntimeException {

    static final long serialVersionUID = -9139289638933072221L;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;

    /**
     * Stays ERROR unless a constructor taking a type, the copy constructor or setType changes it.
     */
    private int type = ERROR;
    private Object source;
    private CoreBean parent;
    /**
     * All four stay 0 until set through the setters or copied from another ValidationException.
     */
    private int beginLine, beginColumn, endLine, endColumn;
    private String title;
    private Error[] errors;

    public ValidationException(Throwable t) {
        // Message and cause come from t; the other fields are copied only when t is a
        // ValidationException, and the errors array reference is shared, so changing its elements
        // through either exception affects both.
        super(t.getMessage(), t);

        if (t instanceof ValidationException) {
            ValidationException excp = (ValidationException) t;
            this.source = excp.source;
            this.parent = excp.parent;
            this.beginLine = excp.beginLine;
            this.beginColumn = excp.beginColumn;
            this.endLine = excp.endLine;
            this.endColumn = excp.endColumn;
            this.type = excp.type;
            this.title = excp.title;
            this.errors = excp.errors;
        }
    }

    /**
     * Create Exception with the given message
     * 
     * @param msg Message
     **/
    public ValidationException(String msg) {
        super(msg);
    }

    /**
     * @param translatedMsg message is translated or not
     * @param type validation message type
     */
    public ValidationException(String msg, boolean translatedMsg, int type) {
        super(msg);
        this.type = type;
    }

    /**
     * Create Translated Exception
     * 
     * @param key Message Key
     * @param type Message Type - ERROR, WARNING, OR INFO.
     */
    public ValidationException(String key, int type) {
        super(CalcManagerMessages.getMessage(key));
        this.type = type;
    }

    /**
     * Create Translated Exception
     * 
     * @param key Message key
     */
    public ValidationException(int key) {
        super(CalcManagerStrings.getString(key));
    }

    /**
     * Create Translated Exception
     * 
     * @param key Message Key
     * @param params Message arguments
     */
    public ValidationException(int key, Object params) {
        // A null params is replaced by an empty string before the lookup, so the message is
        // formatted with an empty argument.
        super(CalcManagerStrings.getString(key, (params == null) ? "" : params));
    }

    /**
     * Create Translated Exception
     * 
     * @param key Message Key
     * @param params Message arguments
     * @param type Message Type
     */
    public ValidationException(String key, Object params, int type) {
        super(CalcManagerMessages.getMessage(key, params));
        this.type = type;
    }

    /**
     * Message Type
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public int getBeginColumn() {
        return beginColumn;
    }

    public void setBeginColumn(int beginColumn) {
        this.beginColumn = beginColumn;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public void setBeginLine(int beginLine) {
        this.beginLine = beginLine;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public CoreBean getParent() {

        return parent;
    }

    public void setParent(CoreBean parent) {
        this.parent = parent;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private int getMessageType() {
        // Only WARNING selects 2264; ERROR, INFO and any other value select 2263, so INFO messages
        // are wrapped the same way as errors.
        return (type == WARNING) ? 2264 : 2263;
    }

    public Error[] getErrors() {
        return errors;
    }

    public void setErrors(Error[] errors) {
        this.errors = errors;
    }

    public String getDetailedMessage() {

        String msg = super.getMessage();
        int msgType = getMessageType();

        // A source that is not a CoreBean, including null, leaves the plain message unchanged.
        if (source instanceof CoreBean) {
            CoreBean cb = (CoreBean) source;
            // Template references and persisted objects are described by toString(); others by their display label.
            if ((cb instanceof TemplateReferenceBean) || (cb.getId() > 0)) {
                msg = CalcManagerStrings.getString(msgType, new Object[] { source.toString(), msg });
            } else {
                // For a bean that is neither a template reference nor has a positive id, an empty
                // display label leaves the plain message unwrapped.
                String cap = cb.getDisplayLabel();
                if (!Util.isEmpty(cap))
                    msg = CalcManagerStrings.getString(msgType, new Object[] { cap, msg });
            }
        }
        return msg;
    }

    // Errors

    public static class Error {

        private String msg;
        private int begLine, endLine, begCol, endCol;
        private Object source;

        public Error(String msg, ParserToken token) {
            this.msg = msg;
            // A null token leaves all four positions at 0.
            if (token != null) {
                begCol = token.getBegColumn();
                endCol = token.getEndColumn();
                begLine = token.getBegLine();
                endLine = token.getEndLine();
            }
        }

        /**
         * Marks a whole line: begin and end line are both set to line, and both columns to 0.
         */
        public Error(String msg, int line) {
            this.msg = msg;
            begLine = line;
            endLine = line;
            endCol = 0;
            begCol = 0;
        }

        public String getMessage() {
            return msg;
        }

        public void setMessage(String msg) {
            this.msg = msg;
        }

        public int getBegLine() {
            return begLine;
        }

        public void setBegLine(int begLine) {
            this.begLine = begLine;
        }

        public int getEndLine() {
            return endLine;
        }

        public void setEndLine(int endLine) {
            this.endLine = endLine;
        }

        public int getBegCol() {
            return begCol;
        }

        public void setBegCol(int begCol) {
            this.begCol = begCol;
        }

        public int getEndCol() {
            return endCol;
        }

        public void setEndCol(int endCol) {
            this.endCol = endCol;
        }

        public Object getSource() {
            return source;
        }

        public void setSource(Object source) {
            this.source = source;
        }
    }

    public static class ErrorComparator implements Comparator<Error> {

        public int compare(Error err1, Error err2) {

            if (err1.begLine > 0) {
                return (err2.begLine > 0) ? (err1.begLine - err2.begLine) : 1;
            } else {
                return (err2.begLine > 0) ? -1 : 0;
            }
        }
    }
}
