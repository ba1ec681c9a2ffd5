/*
 * Implements the template handler for allocation templates. It fills three non-prompt entries: the
 * period dimension taken from the database's first time dimension, the global range, and the upper
 * POV, with the amount-type, scenario and time-level dimensions named by the template removed from
 * the last two. It checks a source outline for the dimensions and members listed in ASOGLRule and
 * for a time dimension, and it throws one ValidationException that combines every problem found.
 * Prompt validation builds either the Fusion GL or the non-Fusion allocation bean for a RuleBean
 * container and runs its validate for the current wizard step.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.ITemplateHandler;
import com.brinera.calcmgr.interfaces.ITemplateHandlerContext;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;

import java.util.Map;

public class ASOAllocationTemplate implements ITemplateHandler
{
	/**
	 * Names of the template prompts that this handler fills itself rather than asking the user for
	 * them.
	 */
	private static final String DTPPERIODDIM = "Periodim";
	private static final String DTPUPPERPOV = "UpperPOV";
	private static final String DTPGLOBALRANGE = "GlobalRange";

	/**
	 * Sets the GlobalRange prompt to the given range with empty dimensions dropped; if the
	 * template has no such prompt, or removeEmptyDims yields null, the prompt is left as it was.
	 */
	public void applyGlobalNonPromptsWithValues(TemplateReferenceBean templateRef, Dimension[] globalRange) {
		TemplatePrompt nonPrompt = templateRef.getPrompt(DTPGLOBALRANGE);
		if (nonPrompt != null) {
			Dimension[] dims = Dimension.removeEmptyDims(globalRange);
			if (dims != null)
				nonPrompt.setDimensions(dims);
		}
	}

	public void applyGlobalNonPromptsWithValues(ITemplateBeanReference template,
			IDatabase db, Dimension[] globalRange) {
		TemplatePrompt nonPrompt = null;
		String promptName = null;
		TemplatePrompt[] prompts = template.getPrompts();
		// The loop stops as soon as two non-prompts have been filled, one Periodim and one
		// GlobalRange, so later prompts are never visited. A second entry with the same name still
		// counts toward the two.
		int globalPromptCount = 2;
		int appliedPromptCount = 0;

		for (int j = 0; j < prompts.length; j++) {
			nonPrompt = prompts[j];
			// Only entries that are not user prompts are filled here; user prompts keep whatever
			// value they already have.
			if (!nonPrompt.isPrompt()) {
				promptName = nonPrompt.getName();
				if (promptName.equals(DTPPERIODDIM)) {
					String periodDim = getPerioDimNonPromptValue(db);
					nonPrompt.setValue(periodDim);
					appliedPromptCount++;
					if (appliedPromptCount == globalPromptCount)
						return;
				} else if (promptName.equals(DTPGLOBALRANGE)) {
					Dimension[] dims =  globalRange;
					// Unlike the other overload, this one does not drop empty dimensions and
					// instead removes the template's amount-type, scenario and time-level
					// dimensions.
					dims = removeNonRelevantDimsForAlloc(template, dims);
					if (dims != null)
						nonPrompt.setDimensions(dims);
					appliedPromptCount++;
					if (appliedPromptCount == globalPromptCount)
						return;
				}
			}
		}
	}
   
	/**
	 * This would remove the non relevant Dims From Global Range
	 * 
	 * @param dims
	 */
	private Dimension[] removeNonRelevantDimsForAlloc(ITemplateBeanReference tBean, Dimension[] dims) {

		// The three dimension names come from the template's DTP values, so the dimensions removed
		// depend on how the template was filled in.
		String amountTypeDim = tBean.getDTPValue("Amounttypedim");
		String scenarioDim = tBean.getDTPValue("Scenariodim");
		String timeLevelDim = tBean.getDTPValue("Timeleveldim");
		dims =  Dimension.excludeDimensions(dims, new String[] { amountTypeDim,  scenarioDim, timeLevelDim});
		return dims;
	}

	/**
	 * Extracts Perio Non Prompt value
	 * 
	 * @param db
	 * @return the name of the time dimension, or null if there is none
	 */
	private String getPerioDimNonPromptValue(IDatabase db) {
		
		// Starts from the empty array so that, when getDimensions throws, the error is logged, the
		// loop does nothing and the method returns null.
		IDimension[] dims = IDimension.EMPTY_ARRAY;
		try {
			dims = db.getDimensions();
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		}
		for (int i = 0; i < dims.length; i++) {
			// The first time dimension in database order is the one returned.
			if (dims[i].isTimeDimension())
				return dims[i].getName();
		}
		return null;
	}

	/**
	 * Fills UpperPOV with the outer POV after dropping empty dimensions and the template's
	 * amount-type, scenario and time-level dimensions; the result is set without a null check.
	 */
	public void applyLocalNonPromptsWithValues(TemplateReferenceBean templateRef, Dimension[] outerPOV) {
		TemplatePrompt nonPrompt = templateRef.getPrompt(DTPUPPERPOV);
		
		if (nonPrompt != null) {
			Dimension[] dims = Dimension.removeEmptyDims(outerPOV);
			dims = removeNonRelevantDimsForAlloc( templateRef.getTemplateBean(), dims);
			nonPrompt.setDimensions(dims);
		}
	}

	/**
	 * Gathers three kinds of problem before throwing: missing mandatory dimensions under message
	 * 3188, per-dimension member messages as raw text, and a missing time dimension under message
	 * 3189. Messages are joined by newlines in that order.
	 */
	public void validateForSourceOutline(IOutlineSource db) throws Exception {
		IDimension[] dims = db.getDimensions();
		boolean timeDimFound = false;
		StringBuilder dimBuff = null;
		StringBuilder memBuff = null;
		StringBuilder invMessage = null;
		String invMemMsg = null;
		// Dimension names are matched without regard to case, and only the first match is checked
		// for members.
		for (int j = 0; j < ASOGLRule.mandatoryDimNames.length; j++) {
			int i = 0;
			for (; i < dims.length; i++) {
				if (dims[i].getName().equalsIgnoreCase(ASOGLRule.mandatoryDimNames[j])) {
					// Any missing-member messages from different dimensions are joined with
					// newlines into one text.
					invMemMsg = validateDimMembers(db, dims[i], ASOGLRule.mandatoryDimMems.get(ASOGLRule.mandatoryDimNames[j]));
					if (invMemMsg != null)
						memBuff = Util.append(memBuff, invMemMsg, "\n");
					break;
				}
			}
			// mandatory dimension not present in the outline
			if (i == dims.length)
				dimBuff = Util.append(dimBuff, ASOGLRule.mandatoryDimNames[j], ", ");
		}

		for (int i = 0; i < dims.length; i++) {
			if (dims[i].isTimeDimension()) {
				timeDimFound = true;
				break;
			}
		}
		if (!Util.isEmpty(dimBuff))
			invMessage = appendMessage(invMessage, 3188, dimBuff.toString());
		if (!Util.isEmpty(memBuff))
			invMessage = appendMessage(invMessage, -1, memBuff.toString());
		if (!timeDimFound)
			invMessage = appendMessage(invMessage, 3189, null);
		if (!Util.isEmpty(invMessage)) {
			ValidationException ve = new ValidationException(invMessage.toString());
			throw ve;
		}
	}

	/**
	 * Looks up each required member by dimension name and collects those for which getMember
	 * returns null into a comma-separated list. When at least one is missing it returns message
	 * 3190 with that list and the dimension name; it returns null when all are present or when
	 * either input is empty.
	 */
	protected String validateDimMembers(IOutlineSource db, IDimension dim, String[] mems) throws Exception {
		StringBuilder buff = null;
		if (!Util.isEmpty(dim) && !Util.isEmpty(mems)) {
			for (int i = 0; i < mems.length; i++) {
				if (db.getMember(dim.getName(), mems[i]) == null)
					buff = Util.append(buff, mems[i], ", ");
			}
			if (!Util.isEmpty(buff))
				return CalcManagerStrings.getString(3190, new String[] { buff.toString(), dim.getName() });
		}
		return null;
	}

	/**
	 * Creates the builder on first use and puts a newline before each later message. A positive
	 * key is looked up with CalcManagerStrings, while any other key uses param.toString() as is,
	 * so param must not be null in that case; for example, keys 3188 and then -1 give the two
	 * texts on separate lines.
	 */
	protected StringBuilder appendMessage(StringBuilder buf, int msgKey, Object param) {
		if (buf == null)
			buf = new StringBuilder();
		else if (buf.length() != 0)
			buf.append("\n");
		if (msgKey > 0)
			buf.append(CalcManagerStrings.getString(msgKey, param));
		else
			buf.append(param.toString());
		return buf;
	}

	public boolean validatePromptValues(IApplication application,
			ITemplateHandlerContext context) throws Exception {
        // Containers other than RuleBean are accepted without any validation.
        if(!(context.getContainerBean() instanceof RuleBean))
            return true;

        // The map is borrowed from CHashMapCache and filled with the reference's prompts updated
        // from the template before a bean is built from it.
        Map<String,TemplatePrompt> mapPrompts =CHashMapCache.getMap();
        RuleBean ruleBean= (RuleBean) context.getContainerBean();
        ASOAllocationBean asoBean = null;
        try{
    		TemplateWizardHelper.getUpdatedReferencePromptsMap(context.getTemplateReference(), context.getTemplate(), mapPrompts);
            // The product context picks the bean type; both are given the same context objects,
            // the container rule, the validation prompts and the filled map.
            if(application.getProductContext() == ProductContext.FUSION_GL){                
                asoBean = new ASOAllocationBean(context.getUserContext(),context.getAppService(), context.getIDResolver(), context.getFunctionStore(),context.getFixResolver(), 
                                                ruleBean, null, context.getTemplateReference(), context.getTemplate(), 
                                                context.getPromptsForValidation(), mapPrompts,true, false);
            }else{                
                asoBean = new ASONonFusionAllocationBean(context.getUserContext(),context.getAppService(), context.getIDResolver(), context.getFunctionStore(),context.getFixResolver(), 
                                                         ruleBean, null, context.getTemplateReference(), context.getTemplate(), 
                                                         context.getPromptsForValidation(), mapPrompts, true, false);

            }
            // Validation runs only up to the sequence of the current wizard step; a failure
            // propagates as an exception, and true is returned only when it completes.
            asoBean.validate(context.getTemplate().getWizardStep(context.getCurrentStep()).getSeq());
            return true;
        }finally{
        	 CHashMapCache.releaseMap(mapPrompts);
        	 // The null check covers a failure before the bean was assigned, for example while the
        	 // prompt map was being filled, so that the map is still released.
        	 if(asoBean!=null)
        		 asoBean.release();
        }        
	}	
}
