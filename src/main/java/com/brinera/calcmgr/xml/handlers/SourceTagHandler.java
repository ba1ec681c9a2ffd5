/*
 * Builds a Source expression from a source element. Each slice, function, constant or variable
 * child is handed to a nested handler, and when that child's end tag arrives its result goes to
 * the Source through setValue. The start and end switches must list the same tag ids, because the
 * end branch casts whatever getHandler returns to the handler type for that id. Properties go
 * straight to the Source, and all other tags fall through to the XmlDefaultHandler defaults.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Source;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SourceTagHandler extends XmlDefaultHandler {

    Source source = null;

    public SourceTagHandler() {
        this(new Source());
    }

    public SourceTagHandler(Source source) {
        super(6);
        this.source = source;
    }


    public void startTagElement(String uri, String localName, String qName,
            Attributes attributes)  {

        int tagid = getTagID(localName);

        // slice, function, constant and variable children get their own handlers
        switch (tagid) {
        case 23:
        case 24:
        case 25:
        case 52:
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
        }
    }



    public void endTagElement(String uri, String localName, String qName) throws SAXException
        {
            int tagid = getTagID(localName);

            switch (tagid) {
            case 23:
                {
                    // The cast holds only because the start case for the same id created this
                    // child handler; any other handler here would throw ClassCastException.
                    SliceTagHandler h = (SliceTagHandler)getHandler();
                    source.setValue(h.getSlice());
                }
                break;
            case 24:
                {
                    FunctionTagHandler h = (FunctionTagHandler)getHandler();
                    source.setValue(h.getFunction());
                }
                break;
            case 25:
                {
                    ConstantTagHandler h = (ConstantTagHandler)getHandler();
                    source.setValue(h.getConstant());
                }
                break;
            case 52 :
                {
                    VariableTagHandler h = (VariableTagHandler)getHandler();
                    source.setValue(h.getVariable());
                }
                break;
            default:
                super.endTagElement(tagid);
            }
        }

        /*
         * 從 properties 標籤取得參數資訊
         */
        public void setProperty(String key, String value) {
            source.setProperty(key, value);
        }

    public Source getSource() {
        return source;
    }

    protected void resetHandler(){
        // A new Source is created only after dispose has cleared the field; a reset without
        // dispose keeps the existing Source.
        if ( source == null) {
            source = new Source();
        }
        super.resetHandler();
    }

    public void dispose(){
        // After this, getSource returns null until resetHandler runs again.
        source = null;
        super.dispose();
    }

}
