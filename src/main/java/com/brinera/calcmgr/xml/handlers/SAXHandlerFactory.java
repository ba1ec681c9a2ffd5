/*
 * Maps XML element names to SAX handler classes and hands out handler instances, reusing cached
 * ones for a fixed set of classes. Callers get a handler by tag or by class and may later give it
 * back with releaseHandler. If the cache has an instance for that class, the next request reuses
 * it after resetHandler; otherwise a new one is built by reflection. Both lookup methods log
 * failures and return null rather than throwing.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.RWHashMap;
import com.brinera.calcmgr.functions.FunctionStoreHandler;

import java.util.HashMap;

public class SAXHandlerFactory {
	/**
	 * Tag name to handler class; several tags may share one class, and addHandler can add or
	 * replace entries at runtime.
	 */
	private static HashMap<String,Class<?>> table = new HashMap<String,Class<?>>();
	/**
	 * Handler classes eligible for reuse, each keyed to at most one cached instance or null; only
	 * the classes keyed here in the static block are ever cached.
	 */
	private static RWHashMap<Class<?>,XmlDefaultHandler> handlerObjects = new RWHashMap<Class<?>,XmlDefaultHandler>();

	static {
		table.put("component", ComponentTagHandler.class);
		table.put("property", PropertyTagHandler.class);
		table.put("script", ScriptTagHandler.class);
		table.put("formulae", FormualeTagHandler.class);
		table.put("conditionblock", ConditionBlockTagHandler.class);
		table.put("test", TestTagHandler.class);
		table.put("if", IfTagHandler.class);
		table.put("then", ThenTagHandler.class);
		table.put("else", ElseTagHandler.class);
		table.put("formula", FormulaTagHandler.class);
		table.put("log_info", LogInfoTagHandler.class);
		table.put("expression", ExpressionTagHandler.class);
		table.put("statement", StatementTagHandler.class);
		table.put("destination", DestinationTagHandler.class);
		table.put("variables", VariablesTagHandler.class);
		table.put("variable", VariableTagHandler.class);
		table.put("slice", SliceTagHandler.class);
		table.put("function", FunctionTagHandler.class);
		table.put("dimension", DimensionTagHandler.class);
		table.put("argument", ArgumentTagHandler.class);
		table.put("biop", BiopTagHandler.class);
		table.put("unop", UnopTagHandler.class);
		table.put("source", SourceTagHandler.class);
		table.put("loop", LoopTagHandler.class);
		table.put("rulesets", RuleSetsTagHandler.class);
		table.put("ruleset", RuleSetTagHandler.class);
		table.put("rules", RulesTagHandler.class);
		table.put("rule", RuleTagHandler.class);
		table.put("components", ComponentsTagHandler.class);
		table.put("step", StepTagHandler.class);
		table.put("folders", FoldersTagHandler.class);
		table.put("folder", FolderTagHandler.class);
		table.put("folderitem", FolderItemTagHandler.class);
		table.put("constant", ConstantTagHandler.class);
		table.put("member", MemberTagHandler.class);
		table.put("members", MembersTagHandler.class);
		table.put("templates", TemplatesTagHandler.class);
		table.put("template", TemplateTagHandler.class);
		table.put("template_prompt", TemplatePromptTagHandler.class);
		table.put("template_ref", TemplateReferenceTagHandler.class);
		table.put("globalrange", GlobalRangeTagHandler.class);
		table.put("limits", LimitsTagHandler.class);
		table.put("cellref_prompts", CellrefPromptsTagHandler.class);
		table.put("cellref_prompt", CellrefPromptTagHandler.class);
		table.put("template_prompts", TemplatePromptsTagHandler.class);
		table.put("restricted_prompt_item", RestrictedPromptValueTagHandler.class);
		table.put("restricted_prompt", RestrictedPromptTagHandler.class);
		table.put("dependency", TemplateDependencyTagHandler.class);
		table.put("template_slice_prompt", TemplateSlicePromptTagHandler.class);
		table.put("user", UserTagHandler.class);
		table.put("deployobjects", DeployObjectsTagHandler.class);
		table.put("deployobject", DeployObjectTagHandler.class);
		table.put("variable_references", VariableUsagesHandler.class);
		table.put("variable_reference", VariableUsageHandler.class);
		table.put("shortcuts", ShortcutsTagHandler.class);
		table.put("shortcut", ShortcutTagHandler.class);		
		table.put("functions", FunctionStoreHandler.class);
		table.put("user_inp", UserInputTagHandler.class);
		table.put("template_wizard", TemplateWizardTagHandler.class);
		table.put("wizard_step", TemplateWizardStepTagHandler.class);
		table.put("globalsettings", GlobalSettingsTagHandler.class);
		table.put("memberblock", MemberBlockTagHandler.class);
		// preprocess and postprocess share one class, so the root tag set in getHandler is what
		// records which of the two was requested.
		table.put("preprocess", PrePostProcessingTagHandler.class);
		table.put("postprocess", PrePostProcessingTagHandler.class);
		
		// A null value marks a class as poolable without caching an instance yet; releaseHandler
		// later fills the slot.
		handlerObjects.put(ExpressionTagHandler.class, null);
		handlerObjects.put(FormulaTagHandler.class, null);
		handlerObjects.put(DestinationTagHandler.class, null);
		handlerObjects.put(DimensionTagHandler.class, null);
		handlerObjects.put(ComponentTagHandler.class, null);
		handlerObjects.put(TestTagHandler.class, null);
		handlerObjects.put(ConditionBlockTagHandler.class, null);
		handlerObjects.put(FormualeTagHandler.class, null);
		handlerObjects.put(VariableUsagesHandler.class, null);
		handlerObjects.put(VariableUsageHandler.class, null);
		handlerObjects.put(SliceTagHandler.class, null);
		handlerObjects.put(SourceTagHandler.class, null);
		handlerObjects.put(ScriptTagHandler.class, null);
		handlerObjects.put(TemplatePromptsTagHandler.class, null);
		handlerObjects.put(TemplateSlicePromptTagHandler.class, null);
		handlerObjects.put(TemplatePromptsTagHandler.class, null);
		handlerObjects.put(VariableTagHandler.class, null);
		handlerObjects.put(RestrictedPromptTagHandler.class, null);
		handlerObjects.put(TemplateDependencyTagHandler.class, null);
		handlerObjects.put(RestrictedPromptValueTagHandler.class, null);
		handlerObjects.put(TemplatePromptTagHandler.class, null);
		handlerObjects.put(PropertyTagHandler.class, null);
		handlerObjects.put(UserInputTagHandler.class, null);
		handlerObjects.put(LimitsTagHandler.class, null);
		handlerObjects.put(TemplateWizardStepTagHandler.class, null);
		handlerObjects.put(TemplateWizardTagHandler.class, null);
	}

	/**
	 * Resolves a tag to a ready handler whose root tag is set to the requested tag; unknown tags
	 * get an UnknownHandler for that tag instead of null.
	 */
	public static XmlDefaultHandler getHandler(String tag) {
		Class<?> cl = table.get(tag);
		if (cl==null) {
			// no handler registered for this tag
			GenericLogger.println(CalcManagerTraceMessages.getMessage(298,tag));
			return new UnknownHandler(tag);
		}
		try {
			// A non-null result is a previously released instance; classes never keyed in
			// handlerObjects always come back null here and are built fresh.
			XmlDefaultHandler handler = handlerObjects.getSet(cl, null);
			if (handler==null) {
				// Needs a public no-argument constructor; if construction or the cast fails, the
				// catch below logs it and the method returns null.
				handler = (XmlDefaultHandler)cl.newInstance();
			} else {
				// Clears state left over from the instance's earlier use before it is handed out
				// again.
				handler.resetHandler();
			}
			
			// Set on both new and reused instances, so a handler released from one tag and reused
			// for another reports the new tag.
			handler.setRootTag(tag);
			
			return handler;
		} catch (Throwable e) {
			GenericLogger.logStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Builds or reuses a handler by class and attaches the given object, without setting a root
	 * tag; T must be an XmlDefaultHandler type, or the cast fails, is caught, and null is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHandler(Class<T> cl,Object object) {
		try {
			XmlDefaultHandler handler = handlerObjects.getSet(cl, null);
			if (handler==null) {
				// A new instance gets setObject only when object is non-null, while a reused one
				// below always gets it, so a null object overwrites a reused handler's previous
				// object.
				if (object==null) {
					handler = (XmlDefaultHandler)cl.newInstance();
				} else {
					handler = (XmlDefaultHandler)cl.newInstance();
					handler.setObject(object);
				}
			} else {
				handler.resetHandler();
				handler.setObject(object);
			}
			
			return (T)handler;
		} catch (Throwable e) {
			GenericLogger.logStackTrace(e);
			return null;
		}
	}
		
	/**
	 * Registers or overrides a tag mapping; the class is not made poolable unless it was already
	 * keyed in handlerObjects.
	 */
	public static void addHandler(String nodeTag, Class<?> handlerClass) {
		table.put(nodeTag, handlerClass);
	}
	
	/**
	 * Returns a handler to the cache for reuse, replacing any instance already held for that
	 * class, so at most one per class is kept.
	 */
	public static void releaseHandler(Class<?> clazz,XmlDefaultHandler handler) {
		// Handlers of classes not keyed in the static block are dropped here rather than cached.
		if (handlerObjects.containsKey(clazz)) {
			handlerObjects.put(clazz, handler);
		}
	}
}
