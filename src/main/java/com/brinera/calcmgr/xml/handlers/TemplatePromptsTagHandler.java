/*
 * Collects the prompts inside a prompts element into a pooled list. Each plain, slice or
 * restricted prompt child adds its handler's prompt when it ends, in document order. getPrompts
 * must be called before dispose, because dispose returns the list to ArrayListCache and nulls the
 * field. resetHandler then fetches a new list, or clears the current one for reuse.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplatePromptsTagHandler extends XmlDefaultHandler {

    ArrayList<TemplatePrompt> prompts = ArrayListCache.getArrayList();

    public TemplatePromptsTagHandler() {
        super(39);
    }

    public TemplatePrompt[] getPrompts() {
        // The returned array is separate from the list, so a later clear in resetHandler leaves it
        // intact, though the prompt objects themselves are shared.
        return prompts.toArray(new TemplatePrompt[prompts.size()]);
    }

    public void startTagElement(String uri, String localName, String qName,
            Attributes attributes) {

        int tagid = getTagID(localName);

        // template prompt, template slice prompt and restricted prompt children
        switch (tagid) {
        case 32:
        case 34:
        case 33:
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
        }
    }



    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagID(localName);

        switch (tagid) {
        case 32:
            TemplatePromptTagHandler h0 = (TemplatePromptTagHandler)super.getHandler();
            prompts.add( h0.getPrompt() );
            break;
        case 34:
            TemplateSlicePromptTagHandler h1 = (TemplateSlicePromptTagHandler)super.getHandler();
            prompts.add( h1.getPrompt() );
            break;
        case 33 :
            RestrictedPromptTagHandler h2 = (RestrictedPromptTagHandler) super.getHandler();
            prompts.add( h2.getPrompt() );
            break;
        default:
            super.endTagElement(tagid);
        }
    }


    protected void resetHandler(){
        if ( prompts == null ) {
            prompts = ArrayListCache.getArrayList();
        } else {
            prompts.clear();
        }
        super.resetHandler();
    }


    public void dispose(){
        if ( prompts!=null) {
            ArrayListCache.releaseList( prompts );
            prompts = null;
        }
        super.dispose();
    }


}
