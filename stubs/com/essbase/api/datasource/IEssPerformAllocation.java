// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import java.util.List;

import com.essbase.api.base.EssException;

/**
 * An allocation on an aggregate storage database: an amount spread or shared over a range of members.
 */
public interface IEssPerformAllocation
{
	public void setPOV(String pov) throws EssException;

	public void setAmount(String amount) throws EssException;

	public void setAmountContext(String amountContext) throws EssException;

	public void setAmountTimeSpan(String amountTimeSpan) throws EssException;

	public void setTarget(String target) throws EssException;

	public void setTargetTimeSpan(String targetTimeSpan) throws EssException;

	public void setTargetTimeSpanOption(long option) throws EssException;

	public void setOffset(String offset) throws EssException;

	public void setDebitMember(String member) throws EssException;

	public void setCreditMember(String member) throws EssException;

	public void setRange(String range) throws EssException;

	public void setExcludedRange(String excludedRange) throws EssException;

	public void setBasis(String basis) throws EssException;

	public void setBasisTimeSpan(String basisTimeSpan) throws EssException;

	public void setBasisTimeSpanOption(long option) throws EssException;

	/** 1 share (in proportion to the basis), 2 spread (evenly). */
	public void setAllocationMethod(long method) throws EssException;

	/** Bits: 1 skip missing, 2 skip zero, 4 skip negative target cells when spreading. */
	public void setSpreadSkipOption(long option) throws EssException;

	/** 1 allocate anyway, 2 go to the next amount, 3 abort. */
	public void setZeroAmountOption(long option) throws EssException;

	/** Total basis of zero when sharing: 1 go to the next amount, 2 abort. */
	public void setZeroBasisOption(long option) throws EssException;

	/** 1 use as is, 2 go to the next amount, 3 abort, 4 absolute value, 5 as missing, 6 as zero. */
	public void setNegativeBasisOption(long option) throws EssException;

	/** 2 discard rounding errors, 3 to the highest cell, 4 to the lowest cell, 5 to the round-to location. */
	public void setRoundMethod(long method) throws EssException;

	public void setRoundDigits(String digits) throws EssException;

	public void setRoundToLocation(String location) throws EssException;

	public void setGroupID(long groupId) throws EssException;

	/** Runs the allocation, or with validateOnly only checks it; false when it failed (messages went to the handler). */
	public boolean performAllocation(boolean validateOnly, List<?> errors) throws EssException;
}
