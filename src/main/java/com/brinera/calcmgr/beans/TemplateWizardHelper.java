package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PrintBeanJSON;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;

import java.util.ArrayList;
import java.util.Map;

/**
 * TemplateWizardHelper provides the helper method needed to get
 * Template Wizard information.
 */
public class TemplateWizardHelper
{
    /**
     * Lists, maps and buffers in this class come from shared pools and are released in finally
     * blocks. Results are copied into arrays or strings before release.
     */
    private static CalcMgrLogger logger = CalcMgrLogger.getLogger(TemplateWizardHelper.class.getName());

    public final static int ACTION_GET = 0;
    public final static int ACTION_NEXT = 1;
    public final static int ACTION_BACK = 2;
    public final static int ACTION_COMMIT = 3;
    public final static int ACTION_SUMMARY = 4;
    public final static int ACTION_EVAL_DEP_PROMPTS = 5;
    public final static int ACTION_CANCEL = 6;
    public final static int ACTION_SAVE = 7;

    /**
     * Get all the step and the Prompt information available for this Wizard Step
     * This is used when we need to get the full Wizard STEP information, like
     * when you are in the Variables Step and want to get back to the Summary step
     * 
     */
    public static TemplateWizardStep getStepInfo(String step,
                                                 TemplateReferenceBean templateReference,
                                                 ITemplateBeanReference template,
                                                 IOutlineSource outlineSrc,
                                                 boolean evaluateNextStep)
    throws Exception
    {
        logger.entering();

        Map<String, TemplatePrompt> validPrompts = CHashMapCache.getMap();
        TemplateWizardStep tStep = null;

        try
        {
            if (Util.isEmpty(step))
            {
                // An empty step name means the first wizard step. The step is cloned because its
                // prompt list is cleared and rebuilt below.
                tStep = (TemplateWizardStep) template.getWizardSteps()[0].clone();
            }
            else
            {
                tStep = (TemplateWizardStep) template.getWizardStep(step).clone();
            }

            getUpdatedReferencePromptsMap(templateReference, template, validPrompts);

            TemplatePrompt[] stepPrompts = tStep.getPrompts();
            tStep.clearPrompts();

            for (int i = 0; i < stepPrompts.length; i++)
            {
                TemplatePrompt prompt = stepPrompts[i];
                TemplatePrompt origPrompt;

                // The map's version of the prompt replaces the step's own, and only the step's
                // comment is kept from the step's version.
                if ((origPrompt = validPrompts.get(prompt.getName())) != null)
                {
                    origPrompt.setComment(prompt.getComment());
                    prompt = origPrompt;
                }

                // This may replace the prompt's entry in validPrompts, so later dependency checks
                // see the copied source value.
                applySourceDTPValue(prompt, validPrompts, outlineSrc);

                if (prompt.isRestrictedList())
                {
                    // A restricted-list prompt with no value falls back to the template's value
                    // for it.
                    if (Util.isEmpty(prompt.getValueString()))
                    {
                        TemplatePrompt tp = template.getPrompt(prompt.getName());

                        if (tp != null)
                        {
                            prompt.setValue(tp.getValue());
                        }
                    }
                }
                else if (prompt.canSupportDimensions())
                {
                    // Dimensions are narrowed by limits first, then by dependency rules, and the
                    // prompt's value is reset to what is left.
                    IDimension[] validDims = outlineSrc.getNonExcludedDimensions();

                    if (prompt.hasLimits())
                    {
                        validDims = applyDimensionLimits(prompt, validDims);
                    }

                    if (prompt.hasDependency())
                    {
                        validDims = applyDependencyRules(prompt, validDims, validPrompts);
                    }

                    if (prompt.canHaveDependency())
                    {
                        // Dependents are searched from this step's position onward.
                        String[] dependentDtps = getPromptedDependentDTPs(prompt.getName(), tStep.getSeq(), 
                                                                          template, validPrompts);

                        prompt.setHasDependentPrompts(!Util.isEmpty(dependentDtps));
                    }

                    prompt.resetPromptValue(validDims);
                }

                prompt.toLogger(logger);

                tStep.addPrompt(prompt);
            }

            tStep.setCompletedStep(getCompletedSteps(tStep.getSeq(), template.getWizardSteps(),
                                                     validPrompts, outlineSrc));

            if (evaluateNextStep)
            {
                setNextStepInfo(tStep, template, validPrompts, outlineSrc);
            }

            return tStep;
        }
        finally
        {
            // validPrompts is pooled and released here, so it must not be kept past this call. The
            // prompt objects added to tStep are not affected.
            CHashMapCache.releaseMap(validPrompts);
            logger.exiting();
        }
    }

    private static TemplatePrompt[] getRferencePrompts(TemplateReferenceBean templateReference,
                                                       TemplatePrompt[] prompts)
    {
        ArrayList<TemplatePrompt> list = ArrayListCache.getArrayList();

        try
        {
            // Reference prompts are returned in the order of the given names, and names the
            // reference lacks are skipped.
            for (TemplatePrompt prompt : prompts)
            {
                prompt = templateReference.getPrompt(prompt.getName());

                if (prompt != null)
                {
                    list.add(prompt);
                }
            }

            // The pooled list is copied into an array before it is released in finally.
            return list.toArray(new TemplatePrompt[list.size()]);
        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Simulate the user stepping through all the steps in the template
     * We first get the Wizard Step information for the user
     * Next, we intialize the prompts in each step with the default value
     * from the source DTP
     * We also initialize the dependent prompts
     * Finally, we evaluate the Step condition and find the next step
     * 
     */
    public static void simulateAllSteps(TemplateReferenceBean templateReference,
                                        ITemplateBeanReference template,
                                        IOutlineSource outlineSrc)
    throws Exception
    {
        logger.entering();

        try
        {
            TemplateWizardStep[] steps = template.getWizardSteps();

            // A template with no steps is left untouched, and unused prompts are not reset.
            if (Util.isEmpty(steps))
            {
                return;
            }

            String curStep = steps[0].getName();
            TemplateWizardStep tws = getStepInfo(curStep, templateReference,
                    template, outlineSrc, true);

            while (tws != null)
            {
                TemplateWizardStep step = template.getWizardStep(tws.getName());
                // Source DTP values are reapplied to the whole reference at each visited step
                // before the dependents of that step's prompts are reset.
                TemplateHelper.applySourceDTPValue(templateReference, template,
                        outlineSrc, false);
                TemplatePrompt[] prompts = getRferencePrompts(templateReference,
                        step.getPrompts());
                CHashMap<String, TemplatePrompt> map = CHashMapCache.getMap();

                try
                {
                    TemplateHelper.resetDependentPromptsValue(prompts, template,
                            templateReference, outlineSrc, map, false);
                }
                finally
                {
                    CHashMapCache.releaseMap(map);
                }

                // getNextStep only returns a step after the current one, so the walk always ends.
                // Steps skipped by their conditions are never visited.
                curStep = getNextStep(curStep, templateReference, template,
                        outlineSrc);

                if (curStep != null)
                {
                    tws = getStepInfo(curStep, templateReference, template,
                            outlineSrc, true);
                }
                else
                {
                    tws = null;
                }

            }

            // After the walk, prompts that belong only to inactive steps are cleared.
            resetUnusedPrompts(templateReference, template, outlineSrc);
        }
        finally
        {
            logger.exiting();
        }
    }

    /**
     * Evaluate the next step for this step
     * We first get the remaining steps
     * 
     * If no more steps, then this is the last step
     * If there are more steps and none of them has condition, then this is not the last step
     * 
     * If there are more steps and one of them has condition
     * We need to evaluate the condition and on the first step thats results in true,
     * then the current step is NOT the last
     * 
     * 
     * <<
     *    To avoid look back to current user input. We will always show all steps having step condition
     *    However, for conditional steps, we support clicking the Next button
     *    This will mean that user is done with the step and needs another step to go through
     *    Even though this step showed up, as we could not understand if any other step will be a match, now after
     *    this step, we can determine the next match and hence we go back.
     *    
     *    We will optimize this by determining if there are prior steps with conditions. 
     *    If Wizard step has conditions based on previous steps and previous step showed up, then we defer step evaluation.
     *    Also, if there are no conditional steps referring to prior steps, then by defn non of the subsequent steps will show up unless he looks back.
     *    In this case we can safely evaluate step.
     *    
     *    There will be one case where one of the Step showed up only because the user changed previous step.
     *    But since we do not support looking back, hence we will ignore this case, and show that as part of the step.
     *    
     *    To explain the above better.
     *        Step 2 has a prompt called feature
     *        Step 5 has a prompt called region.
     *        Step 10 shows only if user has selected feature=tv and region != NA
     *        Step 12 shows only if user has selected feature=radio. 
     *            
     *            Now, if user lands at Step 5 from step 10 and the conditions is already true (user has selected feature=tv and region != NA).
     *            If after this, the user selects region=NA, then step 12 will show up.
     *            
     *            We will not support the above. If region=NA using the Next button from Step 5, will show step 10.
     *            YES if the prompt is in the same step, we will support.
     *                              
     *    
     * >>
     *    
     *    
     * 
     */
    private static void setNextStepInfo(TemplateWizardStep step,
            ITemplateBeanReference template,
            Map<String, TemplatePrompt> validPrompts,
            IOutlineSource outlineSrc) throws Exception
    {
        logger.entering();
        Map<String, TemplatePrompt> hashList = null;

        try
        {
            String stepName = step.getName();

            // An explicit last-step marking on the template wins over any evaluation of later
            // steps.
            if (template.isLastStep(stepName))
            {
                step.setLastStep(true);
                step.setNeedsEvaluation(false);
                return;
            }

            TemplateWizardStep[] steps = template.getRemainingWizardSteps(stepName);

            //check if its the last step
            if (Util.isEmpty(steps))
            {
                step.setLastStep(true);
                step.setNeedsEvaluation(false);
                return;
            }

            boolean needsEval = false;

            //check to see if any of the remaining steps has no condition,
            //in which case this is not the last step
            for (int i = 0; i < steps.length; i++)
            {
                TemplateWizardStep wizStep = steps[i];

                // A remaining step with no condition always shows, so this step cannot be last,
                // and no condition needs evaluating.
                if (!wizStep.hasCondition())
                {
                    step.setLastStep(false);
                    step.setNeedsEvaluation(false);

                    return;
                }
            }

            TemplatePrompt[] stepPrompts = step.getPrompts();
            hashList = CHashMapCache.getMap();

            //add all the prompts in THIS step to a hashmap
            for (int i = 0; i < stepPrompts.length; i++)
            {
                TemplatePrompt prompt = stepPrompts[i];
                hashList.put(prompt.getName(), prompt);

                //add all the dependent prompts in THIS step to a hashmap
                TemplatePrompt[] depPrompts = TemplateHelper.getDependentPrompts(template,
                        prompt.getName());

                for (int j = 0; j < depPrompts.length; j++)
                {
                    hashList.put(depPrompts[j].getName(), depPrompts[j]);
                }
            }

            //for each of the steps, if one of its conditions contains
            //one of the previous step user inputs AND the previous condition
            //was true, then do NOT continue with this step evaluation because it
            //might end up being true because of the current step user inputs only
            //if user presses BACK, this might mean that the current step will not
            //become active. Hence we need the user to press BACK and NEXT
            for (int i = 0; i < steps.length; i++)
            {
                TemplateWizardStep wizStep = steps[i];

                //prompts in the conditions of this step
                String[] condPrompts = wizStep.getPromptsInCondition();

                //check if this condition prompts are found in the current step
                for (int j = 0; j < condPrompts.length; j++)
                {
                    // Once any remaining step's condition uses a prompt of this step or one of its
                    // dependents, needsEval stays true for every later step checked. The break
                    // only leaves the inner loop.
                    if (hashList.get(condPrompts[j]) != null)
                    {
                        step.setLastStep(false);
                        needsEval = true;
                        break;
                    }
                }

                //now we check the condition of this step
                if (evalStepCondition(wizStep.getCondition(), validPrompts, outlineSrc))
                {
                    step.setLastStep(false);
                    step.setNeedsEvaluation(needsEval);
                    return;
                }
            }

            // No remaining step's condition is true, so this step is last. This overrides any
            // setLastStep(false) made in the loop above.
            step.setLastStep(true);
            step.setNeedsEvaluation(needsEval);
            return;
        }
        finally
        {
            if (hashList != null)
            {
                CHashMapCache.releaseMap(hashList);
            }

            logger.exiting();
        }
    }

    /**
     * Reset the prompt value to the Original value of Source DTP.
     * For all the DimensionPrompts that have filterDTP and prompt
     * default, lets us the value from this dtp
     */
    public static boolean applySourceDTPValue(TemplatePrompt prompt,
            Map<String, TemplatePrompt> validPrompts,
            IOutlineSource outlineSrc)
    throws Exception
    {
        // A null prompt returns false without touching the map.
        if(prompt == null)
        {
            return false;
        }

        logger.entering();
        // The prompt's own entry is taken out of the map first, so a source DTP with the same name
        // as the prompt is never found and the prompt cannot copy a value from itself.
        TemplatePrompt appliedPrompt = validPrompts.remove(prompt.getName());
        boolean appliedSrc = false;

        try
        {
            String srcDtpName = TemplateHelper.getSourceDTP(prompt);

            if (!Util.isEmpty(srcDtpName))
            {
                if (!prompt.isPrompt())
                {
                    prompt.setSourceDTPName(srcDtpName);
                }

                TemplatePrompt origPrompt = validPrompts.get(srcDtpName);

                if (origPrompt != null)
                {
                    prompt.copyPromptValue(origPrompt, validPrompts, outlineSrc);
                    validPrompts.put(prompt.getName(), prompt);
                    appliedSrc = true;
                }
            }

            if (!appliedSrc)
            {
                // The second route uses the source name stored on the prompt, and after copying,
                // its dimensions are narrowed again as in getStepInfo.
                srcDtpName = prompt.getSourceDTPName();

                if (!Util.isEmpty(srcDtpName))
                {
                    TemplatePrompt origPrompt = validPrompts.get(srcDtpName);

                    if (origPrompt != null)
                    {
                        prompt.copyPromptValue(origPrompt, validPrompts, outlineSrc);

                        if (prompt.canSupportDimensions())
                        {
                            IDimension[] validDims = outlineSrc.getNonExcludedDimensions();

                            if (prompt.hasLimits())
                            {
                                validDims = applyDimensionLimits(prompt, validDims);
                            }

                            if (prompt.hasDependency())
                            {
                                validDims = applyDependencyRules(prompt, validDims, validPrompts);
                            }

                            prompt.resetPromptValue(validDims);
                        }

                        validPrompts.put(prompt.getName(), prompt);
                        appliedSrc = true;
                    }
                }
            }

            return appliedSrc;
        }
        finally
        {
            // If no source value was applied, including when an exception is thrown, the entry
            // removed above is put back. If a value was applied, the map now holds this prompt
            // object in its place.
            if (!appliedSrc && appliedPrompt != null)
            {
                validPrompts.put(appliedPrompt.getName(), appliedPrompt);
            }

            logger.exiting();
        }
    }

    /**
     * Determine the list of completed steps for the current sequence
     *
     */
    private static String getCompletedSteps(int seq, TemplateWizardStep[] steps,
            Map<String, TemplatePrompt> prompts, IOutlineSource outlineSrc)
    throws Exception
    {
        logger.entering();
        StringBuilder completeSteps = StringBufferCache.getBuffer();

        try
        {
            // Only steps before seq whose condition holds are listed, then the current step is
            // always appended. For example, with steps A, B, C, seq 2, A true and B false, the
            // result is "A,C". seq must be a valid index into steps.
            for (int i = 0; i < seq; i++)
            {
                if (evalStepCondition(steps[i].getCondition(), prompts, outlineSrc))
                {
                    completeSteps.append(steps[i].getName());
                    completeSteps.append(',');
                }
            }

            completeSteps.append(steps[seq].getName());

            return completeSteps.toString();
        }
        finally
        {
            StringBufferCache.releaseBuffer(completeSteps);
            logger.exiting();
        }
    }

    /**
     * Apply the dependency rules on the list of preloaded dimensions
     * 
     *          
     */
    public static IDimension[] applyDependencyRules(TemplatePrompt prompt, IDimension[] validDims,
            Map<String, TemplatePrompt> prompts)
    throws Exception
    {
        logger.entering();
        ArrayList<IDimension> validDimsList = ArrayListCache.getArrayList();
        CHashMap<String, Integer> validDimsIndexMap = CHashMapCache.getMap();

        try
        {
            // If validDims holds duplicate names, the index map keeps the last position, so only
            // that copy can be removed by name.
            for (int i = 0; i < validDims.length; i++)
            {
                validDimsList.add(validDims[i]);
                validDimsIndexMap.put(validDims[i].getName(), new Integer(i));
            }

            TemplateDependency[] dependencies = prompt.getDependencies();

            // Dependencies are applied one after another to the same list, so each rule narrows
            // the result of the previous ones.
            for (int i = 0; i < dependencies.length; i++)
            {
                TemplateDependency dep = dependencies[i];
                String depDtpName = dep.getDtpName();
                TemplatePrompt dependentPrompt = prompts.get(depDtpName);

                if (dependentPrompt != null)
                {
                    Dimension[] dims = dependentPrompt.getDimensions();

                    // A single-dimension prompt's value is its dimension name, so it is wrapped as
                    // a one-element array. A multi-dimension prompt's names are read from its
                    // value.
                    if (dependentPrompt.isDimension())
                    {
                        dims = new Dimension[] { new Dimension(dependentPrompt.getValueString()) };
                    }
                    else if (dependentPrompt.isDimensions())
                    {
                        dims = dependentPrompt.getDimensionsFromValue();
                    }

                    // Remove all entries with a matching EXCLUSIVE relationship
                    if (dep.isExclusive())
                    {
                        // Exclusive rule: dimensions named in the dependent prompt's selection are
                        // dropped. For example, [Year, Period, Account] with an exclusive
                        // dependent selecting Account leaves [Year, Period].
                        for (int j = 0; j < dims.length; j++)
                        {
                            /*
                             * If either text is set or they are the dependent dimension
                             * then atleast "All Members" has been selected, that is the
                             * basis for applying the dependency rule
                             */
                            if (!Util.isEmpty(dims[j].getMemberText())
                                    || dependentPrompt.isDimension()
                                    || dependentPrompt.isDimensions())
                            {
                                String dimName = dims[j].getName();
                                Integer index = validDimsIndexMap.get(dimName);

                                if (index != null)
                                {
                                    // Entries are set to null rather than removed, so the
                                    // positions stored in validDimsIndexMap stay valid across all
                                    // dependencies. The list is compacted only at the end.
                                    validDimsList.set(index.intValue(), null);
                                }
                            }
                        }
                    }
                    // Remove all entries NOT matching an INCLUSIVE relationship
                    else if (dep.isInclusive())
                    {
                        CHashMap<String, Dimension> tempIncMap = CHashMapCache.getMap();

                        try
                        {
                            for (int j = 0; j < dims.length; j++)
                            {
                                Dimension dm = dims[j];

                                /*
                                 * If either text is set or they are the dependent dimension
                                 * then atleast "All Members" has been selected, that is the
                                 * basis for applying the dependency rule
                                 */
                                if (!Util.isEmpty(dm.getMemberText())
                                        || dependentPrompt.isDimension()
                                        || dependentPrompt.isDimensions())
                                {
                                    tempIncMap.put(dm.getName(), dm);
                                }
                            }

                            // Inclusive rule: every remaining dimension not named in the dependent
                            // prompt's selection is dropped. If that selection is empty, all
                            // dimensions are dropped. For example, [Year, Period, Account] with an
                            // inclusive dependent selecting Period leaves [Period].
                            for (int k = 0; k < validDimsList.size(); k++)
                            {
                                IDimension dim = validDimsList.get(k);

                                if (dim != null && tempIncMap.get(dim.getName()) == null)
                                {
                                    validDimsList.set(k, null);
                                }
                            }
                        }
                        finally
                        {
                            CHashMapCache.releaseMap(tempIncMap);
                        }
                    }
                }
                else
                {
                    // A dependency on a DTP that is not in the map is only logged, and that rule
                    // is skipped.
                    logger.logWarnMsg(CalcManagerTraceMessages.getMessage(301,
                                          new String[] { depDtpName, prompt.getName() }));
                }
            }

            // Non-null survivors are copied, in their original order, into an array before the
            // pooled lists are released. The result is never null, and an empty array means every
            // dimension was excluded.
            ArrayList<IDimension> newValidDimsList = ArrayListCache.getArrayList();
            IDimension[] dims = IDimension.EMPTY_ARRAY;

            try
            {
                for (int i = 0; i < validDimsList.size(); i++)
                {
                    IDimension dim = validDimsList.get(i);

                    if (dim != null)
                    {
                        newValidDimsList.add(dim);
                    }
                }

                dims = newValidDimsList.toArray(new IDimension[newValidDimsList.size()]);

                if (logger.isDebugEnabled())
                {
                    CalcManagerTraceMessages.trace(logger, 18, prompt.getName());
                    PrintBeanJSON.debugBean(logger, dims, "getName", true);
                }
            }
            finally
            {
                ArrayListCache.releaseList(newValidDimsList);
            }

            return dims;
        }
        finally
        {
            ArrayListCache.releaseList(validDimsList);
            CHashMapCache.releaseMap(validDimsIndexMap);
            logger.exiting();
        }
    }

    /**
     * Apply the limits on the list of preloaded dimensions
     */
    public static IDimension[] applyDimensionLimits(TemplatePrompt prompt, IDimension[] dims)
    throws Exception
    {
        logger.entering();
        ArrayList<IDimension> al = ArrayListCache.getArrayList();

        try
        {
            String dimTypeLimit = prompt.getDimensionTypeLimit();
            boolean hasDenseLimit = prompt.hasDenseSparseLimit();
            boolean hasDimTypeLimit = prompt.hasDimensionTypeLimit();

            // if neither of these are true there were no
            // limits set so just return the dims.
            if (!hasDenseLimit && !hasDimTypeLimit)
            {
                // With no limits set, the same array instance passed in is returned, not a copy.
                return dims;
            }

            // When the prompt has a dense limit, a dimension's density must equal 1. Otherwise,
            // when a density limit is set, it must equal 2.
            int checkDensityType = 2;

            if (hasDenseLimit && prompt.hasDenseLimit())
            {
                checkDensityType = 1;
            }

            for (IDimension dimension : dims)
            {
                if (!hasDenseLimit || dimension.getDensity() == checkDensityType)
                {
                    // The type limit is matched with indexOf on the limit string, so a dimension
                    // passes when its class is found anywhere in it.
                    if (!hasDimTypeLimit || dimTypeLimit.indexOf(dimension.getDimensionClass()) != -1)
                    {
                        al.add(dimension);
                    }
                }
            }

            // When nothing passes the limits, the shared empty array is returned.
            if (al.isEmpty())
            {
                return IDimension.EMPTY_ARRAY;
            }

            IDimension[] dimensions = al.toArray(new IDimension[al.size()]);

            if (logger.isDebugEnabled())
            {
                CalcManagerTraceMessages.trace(logger, 19, prompt.getName());
                PrintBeanJSON.debugBean(logger, dimensions, "getName", true);
            }

            return dimensions;
        }
        finally
        {
            ArrayListCache.releaseList(al);
            logger.exiting();
        }
    }

    /**
     * Determine the next step of this Template
     */
    public static String getNextStep(String currentStep, TemplateReferenceBean templateReference,
            ITemplateBeanReference template, IOutlineSource outlineSrc)
    throws Exception
    {
        logger.entering();

        try
        {
            TemplateWizardStep tStep = null;

            if (Util.isEmpty(currentStep))
            {
                tStep = (TemplateWizardStep) template.getWizardSteps()[0].clone();
                return tStep.getName();
            }

            tStep = template.getWizardStep(currentStep);

            if (tStep != null)
            {
                Map<String, TemplatePrompt> prompts = CHashMapCache.getMap();

                try
                {
                    getUpdatedReferencePromptsMap(templateReference, template,
                            prompts);

                    int indx = tStep.getSeq();
                    TemplateWizardStep[] steps = template.getWizardSteps();

                    // Only steps after the current one are checked, in order, and the first whose
                    // condition holds is returned. A step with no condition is always chosen. null
                    // means no further step or an unknown current step.
                    for (int i = indx + 1; i < steps.length; i++)
                    {
                        TemplateWizardStep nextStep = steps[i];
                        boolean eval = evalStepCondition(nextStep.getCondition(),
                                prompts, outlineSrc);

                        if (logger.isDebugEnabled())
                        {
                            CalcManagerTraceMessages.trace(logger, 56,
                                                           new Object[] { nextStep.getName(), eval ? "true" : "false" });
                        }

                        if (eval)
                        {
                            return nextStep.getName();
                        }
                    }
                }
                finally
                {
                    CHashMapCache.releaseMap(prompts);
                }
            }

            return null;
        }
        finally
        {
            logger.exiting();
        }
    }

    /**
     * Evaluate the condition of this Expression based upon the updated
     * prompts value.
     *
     */
    public static boolean evalStepCondition(Expression condition,
            Map<String, TemplatePrompt> prompts,
            IOutlineSource outlineSrc)
    throws Exception
    {
        if (condition == null)
        {
            return true;
        }

        logger.entering();

        try
        {
            String operator = condition.getOperator();

            // "and" and "or" short-circuit, so the second operand is not evaluated when the first
            // decides the result. Both operands must be Expressions or the cast fails.
            if ("and".equalsIgnoreCase(operator))
            {
                Expression op1 = (Expression) condition.getOperand1();
                Expression op2 = (Expression) condition.getOperand2();

                return evalStepCondition(op1, prompts, outlineSrc)
                    && evalStepCondition(op2, prompts, outlineSrc);
            }

            if ("or".equalsIgnoreCase(operator))
            {
                Expression op1 = (Expression) condition.getOperand1();
                Expression op2 = (Expression) condition.getOperand2();

                return evalStepCondition(op1, prompts, outlineSrc)
                    || evalStepCondition(op2, prompts, outlineSrc);
            }

            Object op1 = condition.getOperand1();
            Object op2 = condition.getOperand2();

            // When an operand is null, the condition's own user input is used in its place. If
            // both operands are null, name and value are the same string.
            String dtpName = (op1 == null) ? condition.getUserInput()
                                           : ((op1 instanceof Expression) ? ((Expression) op1).getUserInput()
                                               : Util.toString(op1));

            String compareValue = (op2 == null) ? condition.getUserInput()
                                                : ((op2 instanceof Expression) ? ((Expression) op2).getUserInput()
                                                    : Util.toString(op2));

            // this results is for "true" condition
            if (Util.isEmpty(dtpName) || Util.isEmpty(compareValue))
            {
                return true;
            }

            TemplatePrompt p = prompts.get(dtpName);

            // A condition on an unknown prompt is logged and evaluates to false, which hides the
            // step.
            if (p == null)
            {
                GenericLogger.println(CalcManagerTraceMessages.getMessage(300, dtpName), true);

                return false;
            }

            boolean eval = p.evaluateCondition(compareValue, outlineSrc,
                    prompts);

            if (logger.isDebugEnabled())
            {
                CalcManagerTraceMessages.trace(logger, 20,
                                               new Object[] { condition, eval ? "true" : "false",
                                                              p.toString(outlineSrc) });
            }

            // "ne" negates the prompt's match result. Every other leaf operator returns the match
            // result as is. For example, "feature ne tv" with feature=tv is false.
            if ("ne".equalsIgnoreCase(operator))
            {
                return !eval;
            }

            return eval;
        }
        finally
        {
            logger.exiting();
        }
    }

    /**
     * Checks that every leaf condition refers to a prompt in mapPrompts, and that for restricted
     * prompts the compared value is one of its choices. It reports problems only by throwing
     * CalcRuntimeException.
     */
    public static void validateStepCondition(CoreBean bean, Expression condition,
                                             Map<String, TemplatePrompt> mapPrompts)
    {
        if (condition == null)
        {
            return;
        }

        String operator = condition.getOperator();

        if ("and".equalsIgnoreCase(operator) || "or".equalsIgnoreCase(operator))
        {
            Expression op1 = (Expression) condition.getOperand1();
            Expression op2 = (Expression) condition.getOperand2();
            validateStepCondition(bean, op1, mapPrompts);
            validateStepCondition(bean, op2, mapPrompts);
        }
        else
        {
            Object op1 = condition.getOperand1();
            String dtpName = (op1 == null) ? condition.getUserInput()
                             : ((op1 instanceof Expression) ? ((Expression) op1).getUserInput()
                             : Util.toString(op1));

            // Unlike evaluation, only a null name is skipped here. An empty name is still looked
            // up and fails with 2386 unless the map has an empty-named prompt.
            if (dtpName == null)
            {
                return;
            }

            TemplatePrompt prompt = mapPrompts.get(dtpName);

            if (prompt == null)
            {
                throw new CalcRuntimeException(2386,
                                               new String[] { bean.getDisplayLabel(), dtpName });
            }

            if (prompt instanceof RestrictedPrompt)
            {
                Object op2 = condition.getOperand2();
                // A null second operand is checked as the empty string against the restricted
                // prompt's list of choices, so it fails with 2387 unless such a choice exists.
                String value = (op2 == null) ? ""
                               : ((op2 instanceof Expression) ? ((Expression) op2).getUserInput()
                               : Util.toString(op2));

                if (((RestrictedPrompt) prompt).getPrompt(value) == null)
                {
                    throw new CalcRuntimeException(2387,
                                                   new String[] { bean.getDisplayLabel(), dtpName });
                }
            }
        }
    }

    /**
     * Return a map of all the prompts that are updated based upon the current
     * user input.
     *
     */
    public static Map<String, TemplatePrompt> getUpdatedReferencePromptsMap(TemplateReferenceBean templateReference,
            ITemplateBeanReference template,
            Map<String, TemplatePrompt> prompts)
    {
        logger.entering();
        CHashMap<String, TemplatePrompt> valDefinedPrompts = CHashMapCache.getMap();

        try
        {
            TemplatePrompt.fillMap(valDefinedPrompts, templateReference.getPrompts());

            TemplatePrompt[] origPrmpts = template.getPrompts();

            // Every template prompt is cloned into the caller's map, so later changes go to the
            // clones. Prompts that exist only in the reference are not added.
            for (int i = 0; i < origPrmpts.length; i++)
            {
                TemplatePrompt prompt = (TemplatePrompt) origPrmpts[i].clone();
                TemplatePrompt tPmt;

                // When the reference has a prompt of the same name, its dimension values are
                // applied to the clone.
                if ((tPmt = valDefinedPrompts.get(prompt.getName())) != null)
                {
                    prompt.resetDimValue(tPmt);
                }

                prompts.put(prompt.getName(), prompt);
            }

            // The same map passed in is returned, and entries with other names are left in it.
            return prompts;
        }
        finally
        {
            CHashMapCache.releaseMap(valDefinedPrompts);
            logger.exiting();
        }
    }

    /**
     * Determine the previous step of this template.
     * 
     *
     */
    public static String getPreviousStep(String currentStep, TemplateReferenceBean templateReference,
            ITemplateBeanReference template, IOutlineSource outlineSrc)
    throws Exception
    {
        logger.entering();

        try
        {
            TemplateWizardStep tStep = null;

            if (Util.isEmpty(currentStep))
            {
                tStep = (TemplateWizardStep) template.getWizardSteps()[0].clone();
                return tStep.getName();
            }

            tStep = template.getWizardStep(currentStep);

            if (tStep != null)
            {
                int indx = tStep.getSeq();
                TemplateWizardStep[] steps = template.getWizardSteps();

                // Steps are searched backward from the one before the current step, and the first
                // whose condition holds is returned. null means none qualifies or the current step
                // is unknown.
                for (int i = indx - 1; i >= 0; i--)
                {
                    TemplateWizardStep prevStep = steps[i];
                    // The prompt map is rebuilt from the reference for every earlier step checked.
                    Map<String, TemplatePrompt> prompts = CHashMapCache.getMap();

                    try
                    {
                        if (evalStepCondition(prevStep.getCondition(),
                                getUpdatedReferencePromptsMap(templateReference,
                                        template, prompts), outlineSrc))
                        {
                            return prevStep.getName();
                        }
                    }
                    finally
                    {
                        CHashMapCache.releaseMap(prompts);
                    }
                }
            }

            return null;
        }
        finally
        {
            logger.exiting();
        }
    }

    /**
     * Get all the dependent prompts for a given prompt
     * This should include all prompts up until the last step.
     * 
     * @param promptName Name of the prompt for which we need the list
     * @param stepIndex index of the step to start looking for dependent prompts from
     */
    public static String[] getPromptedDependentDTPs(String promptName, int stepIndex,
                                                    ITemplateBeanReference bean,
                                                    Map<String, TemplatePrompt> prompts)
    {
        logger.entering();
        ArrayList<String> depDtps = ArrayListCache.getArrayList();

        try
        {
            TemplateWizardStep[] steps = bean.getWizardSteps();

            // The search starts at stepIndex itself, so prompts in the same step are included. A
            // prompt listed in two steps is returned twice.
            for (int i = stepIndex; i < steps.length; i++)
            {
                TemplateWizardStep step = steps[i];
                TemplatePrompt[] tPrompts = step.getPrompts();

                for (int j = 0; j < tPrompts.length; j++)
                {
                    // Dependencies are read from the map's version of each prompt, so a prompt
                    // missing from the map is never reported.
                    TemplatePrompt origPrompt = prompts.get(tPrompts[j].getName());

                    if (origPrompt != null)
                    {
                        if (origPrompt.hasDependencyOn(promptName))
                        {
                            depDtps.add(origPrompt.getName());
                        }
                    }
                }
            }

            // No dependents returns the shared empty array rather than null.
            if (depDtps.size() == 0)
            {
                return Util.EMPTY_STRINGS;
            }

            String[] depDTPs = depDtps.toArray(new String[depDtps.size()]);

            if (logger.isDebugEnabled())
            {
                logger.traceDebug(CalcMgrLogger.getCallerName() + ":" + " ", promptName);
                PrintBeanJSON.debugBean(logger, depDTPs, true);
            }

            return depDTPs;
        }
        finally
        {
            ArrayListCache.releaseList(depDtps);
            logger.exiting();
        }
    }

    /**
     * For all the prompts that are not used, make sure that they do not have
     * any data. When this is the case, when we save these templates the prompts are NOT
     * saved. Otherwise they are saved when they do have data, but they are not applied
     * because they do not meet the above condition.
     * 
     */
    public static void resetUnusedPrompts(TemplateReferenceBean templateReference,
            ITemplateBeanReference template, IOutlineSource outlineSrc)
    throws Exception
    {
        // steps is empty-safe: with no steps, nothing is evaluated or cleared.
        TemplateWizardStep[] steps = template.getWizardSteps();
        Map<String, TemplatePrompt> prompts = TemplatePrompt.createMap(templateReference.getPrompts());
        Map<String, TemplatePrompt> usedPrompts = CHashMapCache.getMap();
        boolean[] bSteps = new boolean[steps.length];

        try
        {
            for (int i = 0; i < steps.length; i++)
            {
                TemplateWizardStep step = steps[i];
                // All step conditions are evaluated before any prompt is cleared below, so
                // clearing values cannot change which steps count as active.
                bSteps[i] = evalStepCondition(step.getCondition(), prompts, outlineSrc);

                if (bSteps[i])
                {
                    TemplatePrompt.fillMap(usedPrompts, step.getPrompts());
                }
            }

            ArrayList<TemplatePrompt> promptList = ArrayListCache.getArrayList();

            try
            {
                for (int i = 0; i < steps.length; i++)
                {
                    TemplateWizardStep step = steps[i];

                    if (!bSteps[i])
                    {
                        TemplatePrompt[] stepPrompts = step.getPrompts();

                        for (int j = 0; j < stepPrompts.length; j++)
                        {
                            TemplatePrompt stepPrompt = stepPrompts[j];

                            stepPrompt = prompts.get(stepPrompt.getName());

                            // A prompt is cleared only if it belongs to an inactive step and does
                            // not also appear in an active step.
                            if (stepPrompt != null && usedPrompts.get(stepPrompt.getName()) == null)
                            {
                                stepPrompt.setValue(null);
                                stepPrompt.setDimensions(Dimension.EMPTY_ARRAY);
                                promptList.add(stepPrompt);
                            }
                        }
                    }
                }

                if (promptList.size() > 0)
                {
                    Map<String, TemplatePrompt> map = CHashMapCache.getMap();

                    try
                    {
                        TemplatePrompt[] proms = promptList.toArray(new TemplatePrompt[promptList.size()]);
                        // Prompts depending on the cleared ones are then reset, each with a fresh
                        // pooled map.
                        TemplateHelper.resetDependentPromptsValue(proms, template, templateReference,
                                outlineSrc, map, false);
                    }
                    finally
                    {
                        CHashMapCache.releaseMap(map);
                    }
                }
            }
            finally
            {
                ArrayListCache.releaseList(promptList);
            }
        }
        finally
        {
            prompts.clear();
            CHashMapCache.releaseMap(usedPrompts);
        }
    }

    /**
     * Evaluate the dependent prompts for this step.
     */
    public static TemplateWizardStep evaluateDependentPrompts(TemplateReferenceBean templateReference,
            ITemplateBeanReference template,
            IOutlineSource outlineSrc,
            String currentStep,
            String promptName)
    throws Exception
    {
        TemplateWizardStep step = template.getWizardStep(currentStep);
        Map<String, TemplatePrompt> prompts = CHashMapCache.getMap();

        try
        {
            getUpdatedReferencePromptsMap(templateReference, template, prompts);

            String[] depPrompts = getPromptedDependentDTPs(promptName,
                    step.getSeq(), template, prompts);

            if (!Util.isEmpty(depPrompts))
            {
                for (int i = 0; i < depPrompts.length; i++)
                {
                    TemplatePrompt prompt = templateReference.getPrompt(depPrompts[i]);

                    if (prompt != null)
                    {
                        // A save point is set before the dependent value is recomputed against the
                        // updated map, so it can be undone below.
                        prompt.setSavePoint();
                        prompt.copyPromptValue(prompt, prompts, outlineSrc);
                    }
                }
            }
        }
        finally
        {
            CHashMapCache.releaseMap(prompts);
        }

        TemplateWizardStep twStep = getStepInfo(currentStep, templateReference,
                template, outlineSrc, true);
        TemplatePrompt[] promptArr = templateReference.getPrompts();

        // Changes are kept only for prompts shown in the rebuilt step. Every other reference
        // prompt is rolled back.
        for (int i = 0; i < promptArr.length; i++)
        {
            TemplatePrompt prompt = promptArr[i];

            if (twStep.hasPrompt(prompt.getName()))
            {
                prompt.commit();
            }
            else
            {
                prompt.rollbackPrompt();
            }
        }

        return twStep;
    }

    /**
     * Commit all the changes for this step entered so far
     * This will also eliminate any unused prompt.
     */
    public static TemplateWizardStep commitChanges(TemplateReferenceBean templateReference,
            ITemplateBeanReference template,
            IOutlineSource outlineSrc,
            String currentStep,
            TemplateReferenceBean bean)
    throws Exception
    {
        TemplateWizardStep step = template.getWizardStep(currentStep);
        Map<String, TemplatePrompt> prompts = CHashMapCache.getMap();

        try
        {
            getUpdatedReferencePromptsMap(templateReference, template, prompts);

            TemplatePrompt[] stepPrompts = step.getPrompts();

            for (int i = 0; i < stepPrompts.length; i++)
            {
                TemplatePrompt prmpt = stepPrompts[i];

                String[] depPrompts = getPromptedDependentDTPs(prmpt.getName(),
                        step.getSeq(), template, prompts);

                for (int k = 0; k < depPrompts.length; k++)
                {
                    TemplatePrompt prompt = templateReference.getPrompt(depPrompts[k]);

                    if (prompt != null)
                    {
                        prompt.copyPromptValue(prompt, prompts, outlineSrc);
                    }
                }
            }
        }
        finally
        {
            CHashMapCache.releaseMap(prompts);
        }

        // bean's prompt list is replaced with the reference's prompts, and unused prompts are then
        // cleared through bean, not through templateReference.
        bean.clearPrompts();
        bean.addPrompts(templateReference.getPrompts());

        resetUnusedPrompts(bean, template, outlineSrc);

        // The step is rebuilt without next-step evaluation.
        return getStepInfo(step.getName(), templateReference,
                           template, outlineSrc, false);
    }

}
