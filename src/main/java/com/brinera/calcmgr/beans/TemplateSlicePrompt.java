/*
 * Defines a prompt type saved under its own XML tag, which counts as empty only when its
 * dimensions are empty, together with a shared UpperPOV system prompt and a rule for filling in
 * dimensions on editable prompts.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateSlicePrompt extends TemplatePrompt {
	static final long serialVersionUID = -1528177272845781560L;
	public static final String UPPERPOV_PROMPT_NAME = "UpperPOV";
	/**
	 * Shared prototype, set up once in the static block below; createUpperPOVPrompt returns a
	 * clone of it instead of this instance.
	 */
	private static TemplateSlicePrompt UPPERPOV_PROMPT = new TemplateSlicePrompt();
	static {
		UPPERPOV_PROMPT.setType(8);
		UPPERPOV_PROMPT.setName(UPPERPOV_PROMPT_NAME);
		UPPERPOV_PROMPT.setProperty("is_system", Boolean.TRUE.toString());
	}

	protected Element createRootNode(Document document) {
		return XmlUtil.createNode(document, null, "template_slice_prompt");
	}

	public boolean isEmpty() {
		return isDimensionEmpty();
	}

	public static TemplateSlicePrompt createUpperPOVPrompt() {
		return (TemplateSlicePrompt) UPPERPOV_PROMPT.clone();
	}

	/**
	 * For an editable prompt without dimensions, fills the dimensions from the given ones,
	 * preferring existing non-empty dimensions of the same name; otherwise defers to the parent.
	 */
	public void copyDimensions(Dimension[] dimensions, Map<String, TemplatePrompt> prompts, IOutlineSource outlineSrc) throws Exception {

		if (isPrompt() && !isReadOnly()) {
			// Dimensions are only filled in when the prompt is empty, so a prompt that already has
			// dimensions keeps them.
			if (isEmpty()) {
				if (!Util.isEmpty(dimensions)) {
					Dimension dm;
					// The map is built before clearDimensions so that existing dimensions can
					// still be looked up by name.
					Map<String, Dimension> dimMap = Dimension.createMap(getDimensions());

					clearDimensions();

					for (int i = 0; i < dimensions.length; i++) {
						dm = dimMap.get(dimensions[i].getName());
						if (dm != null) {
							if (!dm.isEmpty()) {
								addDimension(dm);
							} else {
								addDimension((Dimension) dimensions[i].clone());
							}
						} else {
							// A dimension with no name match is added as given, not cloned as at
							// 789.
							addDimension(dimensions[i]);
						}
					}
				} else {
					clearDimensions();
				}
			}
		} else {
			// Hidden or read-only prompts use the parent's rule instead.
			super.copyDimensions(dimensions, prompts, outlineSrc);
		}
	}

}
