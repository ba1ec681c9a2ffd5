// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import java.util.List;

import com.essbase.api.base.EssException;

/**
 * A custom calculation on an aggregate storage database: formulas run over a point of view and write to a target.
 */
public interface IEssPerformCustomCalc
{
	public void setPOV(String pov) throws EssException;

	public void setScript(String script) throws EssException;

	public void setTarget(String target) throws EssException;

	public void setDebitMember(String member) throws EssException;

	public void setCreditMember(String member) throws EssException;

	public void setOffset(String offset) throws EssException;

	public void setSourceRegion(String sourceRegion) throws EssException;

	public void setGroupID(long groupId) throws EssException;

	/** Runs the calculation, or with validateOnly only checks it; false when it failed (messages went to the handler). */
	public boolean performCustomCalc(boolean validateOnly, List<?> errors) throws EssException;
}
