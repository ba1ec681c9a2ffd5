// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssPerformAllocation;
import com.essbase.api.datasource.IEssPerformCustomCalc;

/**
 * A custom calculation or an allocation on an aggregate storage database of the stand-in. All regions are MDX (see
 * {@link Mdx}); each runs once for every tuple of the point of view (none: once).
 * <p>
 * Custom calculation: the script holds formulas "tuple := expression;". The result of a formula is written to the
 * cell of the point of view, the target and the formula's tuple (the later ones win for a dimension); its expression
 * is read in the point of view. The source region only says what the formulas read. An offset tuple receives the
 * negated sum of the results.
 * <p>
 * Allocation: the amount (an expression read in the point of view and the amount context) goes to the target cells of
 * the range (without the excluded range): shared in proportion to the basis (method 1) or spread evenly (method 2,
 * skipping target cells that are missing, zero or negative as the skip bits say). The zero-amount, zero-basis and
 * negative-basis options, rounding (digits; errors discarded or added to the highest, lowest or the round-to cell)
 * and the offset (negated amount) apply. The time spans and their options are not applied.
 * <p>
 * With a debit and a credit member, a result of 0 or more is written to the debit member and a negative one to the
 * credit member as a positive amount. Validation checks the regions and formulas without writing. Errors go to the
 * message handler and make the call return false.
 */
class AsoCalculation implements IEssPerformCustomCalc, IEssPerformAllocation
{
	private final Cube cube;

	private String pov, script, target, debit, credit, offset, sourceRegion;

	private String amount, amountContext, amountTimeSpan, targetTimeSpan, range, excludedRange, basis, basisTimeSpan,
			roundDigits, roundToLocation;

	private long method = 2, spreadSkip, zeroAmount = 1, zeroBasis = 1, negativeBasis = 1, roundMethod = 3;

	private int written;

	AsoCalculation(Cube cube)
	{
		this.cube = cube;
	}

	public void setPOV(String pov)
	{
		this.pov = pov;
	}

	public void setScript(String script)
	{
		this.script = script;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public void setDebitMember(String member)
	{
		debit = member;
	}

	public void setCreditMember(String member)
	{
		credit = member;
	}

	public void setOffset(String offset)
	{
		this.offset = offset;
	}

	public void setSourceRegion(String sourceRegion)
	{
		this.sourceRegion = sourceRegion;
	}

	/**
	 * This stub drops the group ID, while the Essbase API sends it to the server along with the
	 * calculation or allocation.
	 */
	public void setGroupID(long groupId)
	{
	}

	public void setAmount(String amount)
	{
		this.amount = amount;
	}

	public void setAmountContext(String amountContext)
	{
		this.amountContext = amountContext;
	}

	public void setAmountTimeSpan(String amountTimeSpan)
	{
		this.amountTimeSpan = amountTimeSpan;
	}

	public void setTargetTimeSpan(String targetTimeSpan)
	{
		this.targetTimeSpan = targetTimeSpan;
	}

	public void setTargetTimeSpanOption(long option)
	{
	}

	public void setRange(String range)
	{
		this.range = range;
	}

	public void setExcludedRange(String excludedRange)
	{
		this.excludedRange = excludedRange;
	}

	public void setBasis(String basis)
	{
		this.basis = basis;
	}

	public void setBasisTimeSpan(String basisTimeSpan)
	{
		this.basisTimeSpan = basisTimeSpan;
	}

	public void setBasisTimeSpanOption(long option)
	{
	}

	public void setAllocationMethod(long method)
	{
		this.method = method;
	}

	public void setSpreadSkipOption(long option)
	{
		spreadSkip = option;
	}

	public void setZeroAmountOption(long option)
	{
		zeroAmount = option;
	}

	public void setZeroBasisOption(long option)
	{
		zeroBasis = option;
	}

	public void setNegativeBasisOption(long option)
	{
		negativeBasis = option;
	}

	public void setRoundMethod(long method)
	{
		roundMethod = method;
	}

	public void setRoundDigits(String digits)
	{
		roundDigits = digits;
	}

	public void setRoundToLocation(String location)
	{
		roundToLocation = location;
	}

	public boolean performCustomCalc(boolean validateOnly, List<?> errors) throws EssException
	{
		return perform(validateOnly, false);
	}

	public boolean performAllocation(boolean validateOnly, List<?> errors) throws EssException
	{
		return perform(validateOnly, true);
	}

	private boolean perform(boolean validateOnly, boolean allocation) throws EssException
	{
		String what = (allocation ? "Allocation" : "Custom calculation") + " on " + cube.db.app.name + "." + cube.db.name;
		java.util.Date start = new java.util.Date();
		synchronized (cube.handle.server)
		{
			try
			{
				cube.require(validateOnly ? 1 : 2);
				if (!cube.db.isASO())
					throw new EssException(what + ": only aggregate storage databases have them", Server.ERR_ARGUMENT);
				Map<String, Double> results = new LinkedHashMap<String, Double>();
				for (Mbr[] point : tuples(pov, true))
				{
					if (allocation)
						allocate(point, results);
					else
						calculate(point, results);
				}
				if (validateOnly)
				{
					cube.handle.message(1, 2, what + " is valid");
					return true;
				}
				for (Map.Entry<String, Double> result : results.entrySet())
					cube.db.set(cube.db.decode(result.getKey()), result.getValue(), false);
				written = results.size();
				if (amountTimeSpan != null && amountTimeSpan.length() > 0 || targetTimeSpan != null
						&& targetTimeSpan.length() > 0 || basisTimeSpan != null && basisTimeSpan.length() > 0)
					cube.handle.message(2, 2, what + ": the time spans are not applied by the Essbase stand-in");
				cube.request(1, start, allocation ? null : script);
				cube.handle.message(3, 2, what + " complete: " + written + " cells written");
				return true;
			}
			catch (EssException e)
			{
				cube.handle.message(4, 4, e.getMessage());
				return false;
			}
		}
	}

	/** the tuples of an MDX set; an empty text is one empty tuple when emptyIsOne */
	private List<Mbr[]> tuples(String set, boolean emptyIsOne) throws EssException
	{
		if (set == null || set.trim().length() == 0)
		{
			List<Mbr[]> list = new ArrayList<Mbr[]>();
			if (emptyIsOne)
				list.add(new Mbr[0]);
			return list;
		}
		return Mdx.set(cube, set);
	}

	private Mbr[] tuple(String text) throws EssException
	{
		List<Mbr[]> tuples = tuples(text, true);
		if (tuples.size() != 1)
			throw new EssException("[" + text + "] must be one tuple", Server.ERR_SYNTAX);
		return tuples.get(0);
	}

	private Mbr member(String name) throws EssException
	{
		if (name == null || name.trim().length() == 0)
			return null;
		Mbr[] tuple = tuple(name);
		if (tuple.length != 1)
			throw new EssException("[" + name + "] must be one member", Server.ERR_SYNTAX);
		return tuple[0];
	}

	/** the coordinate of the given tuples, the later ones winning for a dimension */
	private Mbr[] coordinate(Mbr[]... tuples)
	{
		List<Mbr> members = new ArrayList<Mbr>();
		for (Mbr[] tuple : tuples)
			members.addAll(Arrays.asList(tuple));
		return cube.db.coordinate(members);
	}

	private Mbr[] concat(Mbr[]... tuples)
	{
		List<Mbr> members = new ArrayList<Mbr>();
		for (Mbr[] tuple : tuples)
			members.addAll(Arrays.asList(tuple));
		return members.toArray(new Mbr[members.size()]);
	}

	/** adds a result, to the debit or credit member when they are given */
	private void write(Map<String, Double> results, Mbr[] coordinate, double value) throws EssException
	{
		Mbr debitMember = member(debit), creditMember = member(credit);
		if (debitMember != null || creditMember != null)
		{
			Mbr member = value >= 0 || creditMember == null ? debitMember : creditMember;
			if (member == null)
				member = creditMember;
			if (member == creditMember && value < 0)
				value = -value;
			coordinate = coordinate.clone();
			coordinate[member.dim.slot] = member;
		}
		String key = cube.db.key(coordinate);
		Double old = results.get(key);
		results.put(key, old == null ? value : old + value);
	}

	private void calculate(Mbr[] point, Map<String, Double> results) throws EssException
	{
		tuples(sourceRegion, false);
		Mbr[] targetTuple = tuple(target);
		double total = 0;
		for (String formula : (script == null ? "" : script).split(";"))
		{
			if (formula.trim().length() == 0)
				continue;
			int index = formula.indexOf(":=");
			if (index < 0)
				throw new EssException("The formula [" + formula.trim() + "] needs :=", Server.ERR_SYNTAX);
			Mbr[] left = tuple(formula.substring(0, index));
			Double value = Mdx.number(cube, formula.substring(index + 2), point);
			if (value == null)
				continue;
			write(results, coordinate(point, targetTuple, left), value);
			total += value;
		}
		if (offset != null && offset.trim().length() > 0 && total != 0)
			write(results, coordinate(point, targetTuple, tuple(offset)), -total);
	}

	private void allocate(Mbr[] point, Map<String, Double> results) throws EssException
	{
		if (method != 1 && method != 2)
			throw new EssException("Unknown allocation method " + method, Server.ERR_ARGUMENT);
		Mbr[] targetTuple = tuple(target);
		List<Mbr[]> cells = tuples(range, false);
		for (Mbr[] excluded : tuples(excludedRange, false))
		{
			for (int i = cells.size() - 1; i >= 0; i--)
			{
				if (Arrays.equals(cells.get(i), excluded))
					cells.remove(i);
			}
		}
		if (cells.isEmpty())
			throw new EssException("The allocation range is empty", Server.ERR_ARGUMENT);
		Double amountValue = Mdx.number(cube, amount == null ? "" : amount, concat(point, tuple(amountContext)));
		if (amountValue == null || amountValue == 0)
		{
			if (zeroAmount == 3)
				throw new EssException("The amount to allocate is zero or missing", Server.ERR_ARGUMENT);
			if (zeroAmount == 2)
				return;
		}
		double total = amountValue == null ? 0 : amountValue;
		// weight of each range cell
		List<Mbr[]> targets = new ArrayList<Mbr[]>();
		List<Double> weights = new ArrayList<Double>();
		Mbr[] basisTuple = tuple(basis);
		for (Mbr[] cell : cells)
		{
			Mbr[] targetCell = coordinate(point, targetTuple, cell);
			Double weight;
			if (method == 1)
			{
				weight = cube.db.value(coordinate(point, basisTuple, cell));
				if (weight != null && weight < 0)
				{
					if (negativeBasis == 3)
						throw new EssException("Negative basis at " + Arrays.toString(cell), Server.ERR_ARGUMENT);
					if (negativeBasis == 2)
						return;
					weight = negativeBasis == 4 ? -weight : negativeBasis == 5 ? null : negativeBasis == 6 ? 0d : weight;
				}
			}
			else
			{
				Double current = cube.db.value(targetCell);
				boolean skip = ((spreadSkip & 1) != 0 && current == null) || ((spreadSkip & 2) != 0 && current != null
						&& current == 0) || ((spreadSkip & 4) != 0 && current != null && current < 0);
				weight = skip ? null : 1d;
			}
			if (weight != null)
			{
				targets.add(targetCell);
				weights.add(weight);
			}
		}
		double sum = 0;
		for (double weight : weights)
			sum += weight;
		if (sum == 0)
		{
			if (zeroBasis == 2)
				throw new EssException("The basis of the allocation is zero", Server.ERR_ARGUMENT);
			return;
		}
		double[] shares = new double[targets.size()];
		double allocated = 0;
		for (int i = 0; i < shares.length; i++)
		{
			shares[i] = total * weights.get(i) / sum;
			if (roundDigits != null && roundDigits.trim().length() > 0)
				shares[i] = new BigDecimal(shares[i]).setScale(Integer.parseInt(roundDigits.trim()), RoundingMode.HALF_UP)
						.doubleValue();
			allocated += shares[i];
		}
		double error = total - allocated;
		if (error != 0 && roundDigits != null && roundDigits.trim().length() > 0 && roundMethod != 2)
		{
			if (roundMethod == 5)
				write(results, coordinate(point, targetTuple, tuple(roundToLocation)), error);
			else
			{
				int chosen = 0;
				for (int i = 1; i < shares.length; i++)
				{
					if (roundMethod == 3 ? shares[i] > shares[chosen] : shares[i] < shares[chosen])
						chosen = i;
				}
				shares[chosen] += error;
			}
		}
		for (int i = 0; i < shares.length; i++)
			write(results, targets.get(i), shares[i]);
		if (offset != null && offset.trim().length() > 0)
			write(results, coordinate(point, tuple(offset)), -total);
	}
}
