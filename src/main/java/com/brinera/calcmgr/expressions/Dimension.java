/*
 * Holds one dimension name with an ordered list of member expressions, plus optional type,
 * variable, comment and function text. Instance methods render the members as text (a single
 * member, a comma-joined list, or a dotted name), write an XML element, and pass calc script
 * generation, text search and replace, template application and variable substitution to helpers
 * that walk the expression list. Static helpers unwrap these objects from generic sources and turn
 * arrays into name-keyed maps and lists. They also merge two arrays member by member, drop
 * dimensions by name or emptiness, compare arrays by dimension-to-member pairs and sort by name.
 * Several helpers borrow pooled buffers, lists or maps and release them in finally blocks, so only
 * arrays or strings built from them are returned.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.parser.CalcScriptFixMembers;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

/**
 * Represents a dimension together with the member expressions selected for it, e.g. the dimension tab
 * in fix statements.
 */
public class Dimension implements IGenerator, java.io.Serializable, Cloneable, IVariableHandler, ITextHandler
{
	static final long serialVersionUID = 1976923821209937350L;
	/**
	 * Shared zero-length result returned by several static helpers, so callers may receive this
	 * same instance for any empty outcome.
	 */
	public final static Dimension[] EMPTY_ARRAY = new Dimension[0];
	/**
	 * Default separator used by getMemberString and by the merge overloads that take no delimiter.
	 */
	private static final String DELIMITER = ",";
	/**
	 * Stateless comparator shared by both sort overloads.
	 */
	private static final DimensionComparator dimensionComparator = new DimensionComparator();

	/**
	 * A dimension/level or member is required. If member empty, the dimension/level is assumed (dimension tab)	 
	 */
	public String name; // the dimension to which the member applies

	/**
	 * Optional dimension type.
	 */
	public String type;

	/**
	 * Optional variable reference.
	 */
	public String variable;

	/**
	 * Optional comment.
	 */
	public String comment;

	/**
	 * Optional function applied to the member(s).
	 */
	public String function;
	
	/**
	 * Each entry is one member expression, and the entry count alone decides isDimension, isMember
	 * and isMembers. Several methods call size() on this list with no null check, so it must stay
	 * non-null.
	 */
	public java.util.ArrayList<Expression> expressions = new java.util.ArrayList<Expression>();

	public Dimension()
	{		
	}

	/**
	 * No member is added, so the new object reports isDimension() as true until members are added.
	 */
	public Dimension(String dimension)
	{
		this.name = dimension;
	}
	
	/**
	 * The member text becomes one user-input expression, so a value such as "Jan,Feb" stays a
	 * single entry and isMember() is true.
	 */
	public Dimension(String dimension, String member)
	{
		this.name = dimension;	
		this.addMember(member);
	}
	
	public void setName(String value) { this.name = value; }

	/**
	 * Null is mapped to "", so name-keyed maps, lists and comparisons in the static helpers never
	 * receive a null key.
	 */
	public String getName()
	{
		if (this.name == null)
			return "";
		else
			return this.name;
	}

	public String getDimensionName()
	{
		if (this.name == null)
			return "";
		else
			return this.name;
	}
	
	public boolean isType()
	{
		return !com.brinera.calcmgr.common.Util.isEmpty(this.type);
	}
	
	public boolean isName()
	{
		return !com.brinera.calcmgr.common.Util.isEmpty(this.name);
	}
	
	public String getVariable()
	{
		if (this.variable == null)
			return "";
		else
			return this.variable;
	}

	public void setVariable(String value)
	{
		this.variable = value;
	}

	public String getComment()
	{
		if (this.comment == null)
			return "";
		else
			return this.comment;
	}

	public void setComment(String value)
	{
		this.comment = value;
	}
	
	/**
	 * Builds a new array on each call, so adding to or reordering the returned array leaves this
	 * list unchanged, although both hold the same Expression objects.
	 */
	public Expression[] getExpressions()
	{
		if (this.expressions != null)			
		{
			return this.expressions.toArray(new Expression[this.expressions.size()]);
		}
		else
		{
			return Expression.EMPTY_ARRAY;
		}
	}
	
	public void setExpressions(Expression[] value)
	{
		// A new ArrayList is wrapped around the fixed-size Arrays.asList view so later add and
		// clear calls work; a null array makes Arrays.asList throw NullPointerException.
		this.expressions = new java.util.ArrayList<Expression>(java.util.Arrays.asList(value));
	}

	public void clearExpressions()
	{
		if (this.expressions != null)
		{
			this.expressions.clear();
		}
	}
	
	public void addExpression(Expression expr)
	{
		// Null expressions are dropped, so every list entry is non-null as long as only this
		// method adds to it.
		if (expr != null)
			this.expressions.add(expr);
	}

	public String toString()
	{
		StringBuilder buf = null;
		try
		{
			// The buffer is borrowed from a shared cache and must be released in the finally
			// block; the string is built before that release.
			buf = com.brinera.calcmgr.common.StringBufferCache.getBuffer();

			if (this.name != null)
				buf.append(this.name);

			// Example: name "Year" with expressions "Jan" and "Feb" yields "Year.Jan.Feb"; with no
			// expressions it yields just "Year", and a null name with the same members yields
			// ".Jan.Feb".
			if ( !com.brinera.calcmgr.common.Util.isEmpty(this.expressions) )
			{			
				buf.append(".");			
				for ( int i=0; i<this.expressions.size(); i++ )
				{
					if ( i != 0 )
						buf.append(".");
					buf.append(this.expressions.get(i).toString());
				}
			}

			return buf.toString();
		}
		finally
		{
			com.brinera.calcmgr.common.StringBufferCache.releaseBuffer(buf);
		}
	}

	public String getValue(String delimiter)
	{
		StringBuilder buf = null;
		try
		{
			// Joins the expression texts with the given delimiter and leaves out the name, so
			// "Jan" and "Feb" with "," give "Jan,Feb" and an empty list gives "".
			buf = com.brinera.calcmgr.common.StringBufferCache.getBuffer();

			if ( this.expressions != null )
			{
				for ( int i=0; i<this.expressions.size(); i++ )
				{
					if ( i != 0 )
						buf.append(delimiter);
					buf.append(this.expressions.get(i).toString());
				}
			}

			return buf.toString();
		}
		finally
		{
			com.brinera.calcmgr.common.StringBufferCache.releaseBuffer(buf);
		}
	}

	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf)
	{
		// The "DIM:" system comment is written only when the buffer asks for comments, the name is
		// non-empty and the trimmed member string is non-blank; the expressions are generated in
		// every case.
		if (buf.isGenerateComments() && this.name != null && this.name.length() > 0)
		{
			String s = getMemberString().trim();
			if (s.length() > 0)
				buf.addSystemComment("DIM:" + name);
		}
		return BeanUtils.getChildrenCalcScript(this, parent, this.expressions, buf);
	}

	public Object findText(SearchContext searchContext)
	{
		return BeanUtils.findChildrenText(this.expressions, searchContext);
	}

	public void replaceText(ReplacementContext context)
	{
		BeanUtils.replaceChildrenText(context, this.expressions);
	}

	public org.w3c.dom.Element generateXML(org.w3c.dom.Document doc)
			throws Exception
	{
		// Name, type, variable and function become attributes and the comment becomes a child
		// property node; null fields are left out, but empty strings are still written.
		org.w3c.dom.Element node = com.brinera.calcmgr.xml.XmlUtil.createNode(doc, null, "dimension");

		if (this.name != null) com.brinera.calcmgr.xml.XmlUtil.setAttribute(node, "name", this.name);
		if (this.type != null) com.brinera.calcmgr.xml.XmlUtil.setAttribute(node, "type", this.type);
		if (this.variable != null) com.brinera.calcmgr.xml.XmlUtil.setAttribute(node, "variable", this.variable);
		if (this.comment != null) com.brinera.calcmgr.xml.XmlUtil.createPropertyNode(node, "comment", this.comment);
		if (this.function != null) com.brinera.calcmgr.xml.XmlUtil.setAttribute(node, "function", this.function);

		com.brinera.calcmgr.xml.XmlUtil.createListNodes(doc, node, this.expressions);

		return node;
	}

	public Object applyDTP(com.brinera.calcmgr.beans.DTPContext dtpContext)
	{
		// The helper works on the expression list and this same instance is returned.
		com.brinera.calcmgr.beans.TemplateHelper.applyDTP(dtpContext, this.expressions);
		return this;
	}

	public Object replaceVariables(
		com.brinera.calcmgr.interfaces.IApplicationService applicationService,
		java.util.Map<Object, Object> variableInfo)
			throws Exception
	{
		// Substitution happens on the expression list in place, and this same instance is
		// returned.
		com.brinera.calcmgr.beans.VariableHelper.callReplaceVariables(
				applicationService, this.expressions, variableInfo);
		return this;
	}
	
	public boolean isDimension()
	{
		// No expressions means the whole dimension is selected rather than specific members.
		return this.expressions.size() == 0;
	}

	public boolean isMember()
	{
		return this.expressions.size() == 1;	
	}
	
	public boolean isMembers()
	{
		return this.expressions.size() > 1;	
	}
	
	public Expression getMember()
	{
		// Returns null whenever there are zero or several expressions, not only when the list is
		// empty.
		if ( this.isMember() )
			return this.expressions.get(0);
		return null;
	}

	public String getMemberString()
	{
		// One member gives its text, several give the texts joined with ",", and none gives "".
		// Example: "Jan" and "Feb" give "Jan,Feb". isEmpty, merge and removeEmptyDims all rely on
		// this.
		if ( this.isMember() )
		{
			Expression exp = this.getMember();
			if ( exp != null )
				return exp.toString();
		}
		if ( this.isMembers() )
			return this.getValue(DELIMITER);
		return "";
	}

	public int getMemberCount()
	{
		return this.expressions.size();
	}
	
	public String getMemberText()
	{
		// Unlike getMemberString, several members yield "" here, which is why isSame ignores
		// multi-member dimensions.
		Expression exp = this.getMember();
		if ( exp != null )
			return exp.toString();
		return "";
	}
	
	public Object clone()
	{
		// After the base copy, the expression list is replaced with the result of
		// Util.cloneArrayList and the string fields are assigned explicitly.
		Dimension dm = com.brinera.calcmgr.common.CloneObject.cloneObject(this);
		dm.expressions = com.brinera.calcmgr.common.Util.cloneArrayList(this.expressions);
		dm.name = this.name;
		dm.type = this.type;
		dm.variable = this.variable;
		dm.comment = this.comment;
		dm.function = this.function;
		return dm;
	}

	public void getVariablesUsed(
		com.brinera.calcmgr.beans.VariableScanContext context)
		throws Exception
	{
		// The variable field is reduced to a name through VariableHelper before it is added, and
		// the expressions are then scanned for further references.
		if (!com.brinera.calcmgr.common.Util.isEmpty(this.variable))
			com.brinera.calcmgr.common.Util.addObject(context.getVariableList(), 
					com.brinera.calcmgr.beans.VariableHelper.getNameFromVariable(this.variable));
		com.brinera.calcmgr.beans.VariableHelper.parseObjectsForVariables(context, getExpressions());
	}

	public String getType()
	{
		return this.type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public void trim()
	{
		// Trims name, type, variable and comment through Util.trim, then asks each expression to
		// trim itself.
		this.name = com.brinera.calcmgr.common.Util.trim(this.name);
		this.type = com.brinera.calcmgr.common.Util.trim(this.type);
		this.variable = com.brinera.calcmgr.common.Util.trim(this.variable);
		this.comment = com.brinera.calcmgr.common.Util.trim(this.comment);
		for ( int i=0; i<this.expressions.size(); i++ )
		{
			this.expressions.get(i).trim();
		}
	}

	public boolean isEmpty()
	{
		// A dimension with no expressions has an empty member string, so it counts as empty here
		// and in the static isEmpty.
		return com.brinera.calcmgr.common.Util.isEmpty(this.getMemberString());
	}
	
	/**
	 * Converts a general source object to an array of dimensions. Only the operand1 and source objects in Expression are processed. 
	 */
	public static Dimension[] getDimensions(Object source)
	{
		// Unwraps in a fixed order, each step feeding the next: Expression to its operand1, Source
		// to its value, then a Slice yields its dimensions. An array is returned as is, not
		// copied, and a single Dimension is wrapped; any other type gives EMPTY_ARRAY.
		if (source == null)
			return EMPTY_ARRAY;
		
		if (source instanceof Expression)
			source = ((Expression) source).getOperand1();
		if (source instanceof Source)
			source = ((Source) source).getValue();
		if (source instanceof Slice)
			return ((Slice) source).getDimensions();
		if (source instanceof Dimension[])
			return (Dimension[]) source;
		if (source instanceof Dimension)
			return new Dimension[] { (Dimension) source };
		return EMPTY_ARRAY;
	}

	public static Expression createDimensionsExpression(Dimension[] dims)
	{
		// Builds the Slice-in-Source-in-Expression nesting that getDimensions unwraps.
		return new Expression(new Source(new Slice(dims)));
	}
	
	public void addMember(String member)
	{
		// Appends one expression on each call; the text is stored as user input without being
		// split into members.
		Expression exp = new Expression();
		exp.setUserInput(member);
		this.addExpression(exp);
	}

	public void setMember(String member)
	{
		// Clears the list first, so the dimension ends up with exactly one expression holding the
		// given text.
		this.clearExpressions();
		this.addMember(member);
	}

	public String getFunction()
	{
		return this.function;
	}
	
	public void setFunction(String function)
	{
		this.function = function;
	}

	public static Dimension[] merge(Dimension[] src1, Object src2) 
	{
		// Defaults here lead to appendMember true and the "," delimiter.
		return merge(src1, getDimensions(src2));
	}

	public static Dimension[] merge(Dimension[] src1, Object src2, String delimiter) 
	{
		return merge(src1, getDimensions(src2), true, delimiter);
	}

	public static Dimension[] merge(Dimension[] src1, Object src2, boolean appendMember, String delimiter) 
	{
		return merge(src1, getDimensions(src2), appendMember, delimiter);
	}

	public static Dimension[] merge(Dimension[] src1, Dimension[] src2) 
	{
		return merge(src1, src2, true);
	}
	
	public static Dimension[] merge(Dimension[] src1, Dimension[] src2, boolean appendMember)
	{
		return merge(src1, src2, appendMember, DELIMITER);
	}
	
	/**
	 * Fills in dimension/members in src1 to include dimension/member from src2. A new array is always created.
	 * @param src1
	 * @param src2
	 * @param appendMember
	 * @param delimiter
	 */
	public static Dimension[] merge(Dimension[] src1, Dimension[] src2, boolean appendMember, String delimiter)
	{
		// When either side is empty, the result is a copy of the other side made by
		// Util.cloneArray, or EMPTY_ARRAY when both are empty.
		if (com.brinera.calcmgr.common.Util.isEmpty(src1))
		{
			if (!com.brinera.calcmgr.common.Util.isEmpty(src2))
				return (Dimension[])com.brinera.calcmgr.common.Util.cloneArray(src2);
			return EMPTY_ARRAY;
		}
		else if (com.brinera.calcmgr.common.Util.isEmpty(src2))
		{
			if (!com.brinera.calcmgr.common.Util.isEmpty(src1))
				return (Dimension[])com.brinera.calcmgr.common.Util.cloneArray(src1);
			return EMPTY_ARRAY;
		}
		// Both inputs are copied so the returned array is new, but setMember below still changes
		// the Dimension objects that these copies hold.
		src1 = (Dimension[])com.brinera.calcmgr.common.Util.cloneArray(src1);
		src2 = (Dimension[])com.brinera.calcmgr.common.Util.cloneArray(src2);
		
		// Index all dims of src1 by name
		com.brinera.calcmgr.common.CHashList<String, Dimension> dimList = createList(src1);

		// fill in any blank entries in src1 from src2 and add those that aren't in src1 to dimList
		for (Dimension dm2 : src2)
		{
			// Lookup uses getName, so a dimension with a null name is matched under "".
			Dimension src1Dim = dimList.getValue(dm2.getName());
			if (src1Dim == null)
			{
				dimList.add(dm2.getName(), dm2);
			}
			else
			{
				String[] dim1Mbrs = getMembers(src1Dim.getMemberString());
				// With appendMember false, a src1 dimension that already has members is left as
				// is, and src2 only fills dimensions with no members.
				if (com.brinera.calcmgr.common.Util.isEmpty(dim1Mbrs) || appendMember)
				{
					String dm1Mbr = "";
					String[] dim2Mbrs = getMembers(dm2.getMemberString());
					// Starts from src1's members joined with the delimiter, then adds each src2
					// member that src1 lacks.
					dm1Mbr = com.brinera.calcmgr.common.Util.arryToString(dim1Mbrs, delimiter);

					for (String dim2Mbr : dim2Mbrs)
					{
						// Matching removes double quotes and ignores case, while the unmodified
						// src2 text is appended. Example: src1 "Jan,Feb" and src2 "\"feb\",Mar"
						// give "Jan,Feb,Mar". The search runs only over src1's original members,
						// so a member repeated within src2 is appended each time.
						String member2 = com.brinera.calcmgr.common.Util.removeDQuoteString(dim2Mbr);

						// look up src2 member in src1 tab
						boolean found = false;
						for (String dim1Mbr : dim1Mbrs)
						{
							String member1 = com.brinera.calcmgr.common.Util.removeDQuoteString(dim1Mbr);

							if (member2.equalsIgnoreCase(member1))
							{
								found = true;
								break;
							}
						}

						if (!found)
						{
							if (!dm1Mbr.isEmpty())
								dm1Mbr += delimiter;
							dm1Mbr += dim2Mbr;
						}
					}
					// The joined string is stored as a single expression, so a merged dimension
					// holds one expression with delimited text.
					src1Dim.setMember(dm1Mbr);
				}
			}
		}
		
		try
		{
			// The array is built before the keyed list is cleared in the finally block.
			return dimList.toArray(new Dimension[dimList.size()]);
		}
		finally
		{
			dimList.clear();
		}
	}

	/**
	 * Splits member text into its individual members. If the text can't be parsed, it is returned as the only item.
	 */
	public static String[] getMembers(String text)
	{
		// "->" is replaced with "," before parsing, so "Jan->Actual" is split into "Jan" and
		// "Actual". Empty text gives Util.EMPTY_STRINGS, and any Throwable from the parser falls
		// back to the whole text.
		if (com.brinera.calcmgr.common.Util.isEmpty(text))
			return com.brinera.calcmgr.common.Util.EMPTY_STRINGS;
		try
		{
			CalcScriptFixMembers fix = new CalcScriptFixMembers(text.replaceAll("->", ","));
			return fix.getFixItems();
		}
		catch (Throwable t)
		{
			return new String[] { text };
		}
	}
	
	/**
	 * Removes any dims that are blank
	 */
	public static Dimension[] removeEmptyDims(Dimension[] dims)
	{
		// A dimension with no expressions has an empty member string, so whole-dimension entries
		// are removed as well.
		if (com.brinera.calcmgr.common.Util.isEmpty(dims))
			return EMPTY_ARRAY;

		Dimension dim = null;
		java.util.List<Dimension> list = com.brinera.calcmgr.common.ArrayListCache.getArrayList();
		try
		{
			for (int i = 0; i < dims.length; i++)
			{
				dim = dims[i];
				if (!com.brinera.calcmgr.common.Util.isEmpty(dim.getMemberString()))
				{
					list.add(dim);
				}
			}
			// When nothing was removed, the input array itself is returned; otherwise a new,
			// shorter array is returned.
			if (list.size() == dims.length) return dims;
			return list.toArray(new Dimension[list.size()]);
		}
		finally
		{
			com.brinera.calcmgr.common.ArrayListCache.releaseList(list);
		}
	}

	public static Dimension[] removeEmptyDims(Object source)
	{
		// The source is first unwrapped through getDimensions.
		return removeEmptyDims(getDimensions(source));
	}
	
	/**
	 * Adds dims to the map using the name as key. If a key already exists, it is overwritten.
	 * @param dims
	 * @param map
	 */
	public static java.util.Map<String, Dimension> addToMap(Dimension[] dims, java.util.Map<String, Dimension> map)
	{
		// Null entries are skipped, null names are stored under "", and the same map is returned
		// after being changed.
		if ( !com.brinera.calcmgr.common.Util.isEmpty(dims) )
		{
			for ( Dimension dim : dims )
			{
				if (dim != null)
					map.put(dim.getName(), dim);
			}
		}
		return map;
	}
	
	public static java.util.Map<String, Dimension> createMap(Dimension[] dims)
	{
		// Same as addToMap but into a new CHashMap.
		com.brinera.calcmgr.common.CHashMap<String, Dimension> map = 
				new com.brinera.calcmgr.common.CHashMap<String, Dimension>();
		if ( !com.brinera.calcmgr.common.Util.isEmpty(dims) )
		{
			for ( Dimension dim : dims )
			{
				if (dim != null)
					map.put(dim.getName(), dim);
			}
		}
		return map;
	}
	
	public static com.brinera.calcmgr.common.CHashList<String, Dimension> createList(Dimension[] dims)
	{
		// Builds the name-keyed CHashList that merge uses to look up and collect dimensions.
		com.brinera.calcmgr.common.CHashList<String, Dimension> map = 
				new com.brinera.calcmgr.common.CHashList<String, Dimension>();
		if ( !com.brinera.calcmgr.common.Util.isEmpty(dims) )
		{
			for ( Dimension dim : dims )
			{
				if (dim != null)
					map.add(dim.getName(), dim);
			}
		}
		return map;
	}

	public static com.brinera.calcmgr.common.CHashList<String, Dimension> addToList(Dimension[] dims, 
			com.brinera.calcmgr.common.CHashList<String, Dimension> map)
	{
		if ( !com.brinera.calcmgr.common.Util.isEmpty(dims) )
		{
			for ( Dimension dim : dims )
			{
				if (dim != null)
					map.add(dim.getName(), dim);
			}
		}
		return map;
	}
	
	public static java.util.Map<String, IDimension> createMap(IDimension[] dims)
	{
		// Keys come from IDimension.getName, and null entries are skipped.
		com.brinera.calcmgr.common.CHashMap<String, IDimension> map = 
				new com.brinera.calcmgr.common.CHashMap<String, IDimension>();
		if ( com.brinera.calcmgr.common.Util.isEmpty(dims) )
			return map;

		for ( IDimension dim : dims )
		{
			if (dim != null)
				map.put(dim.getName(), dim);
		}
		return map;
	}

	public static java.util.Map<String, Dimension> createDimMap(IDimension[] dims)
	{
		// Each outline dimension gets a new member-less Dimension with the same name, so every
		// value starts as a whole-dimension entry.
		com.brinera.calcmgr.common.CHashMap<String, Dimension> map = 
				new com.brinera.calcmgr.common.CHashMap<String, Dimension>();
		if ( com.brinera.calcmgr.common.Util.isEmpty(dims) )
			return map;

		for ( IDimension dim : dims )
		{
			if (dim != null)
				map.put(dim.getName(), new Dimension(dim.getName()));
		}
		return map;
	}
	
	public static Expression createExpression(Dimension[] dims)
	{
		return new Expression(new Source(new Slice(dims)));
	}

	/**
	 * Remove dims in removeDims from dimensions
	 * @param dimensions
	 * @param removeDims
	 */
	public static Dimension[] removeDims(Dimension[] dimensions, IDimension[] removeDims)
	{
		// If either array is empty, the input array is returned unchanged; if every dimension is
		// removed, EMPTY_ARRAY is returned.
		if ( com.brinera.calcmgr.common.Util.isEmpty(dimensions) || com.brinera.calcmgr.common.Util.isEmpty(removeDims) )
			return dimensions;
		
		java.util.ArrayList<Dimension> list = com.brinera.calcmgr.common.ArrayListCache.getArrayList();
		// Names to drop are held in a map so each dimension costs one lookup; the map is local and
		// cleared in finally.
		java.util.Map<String, IDimension> map = createMap(removeDims);
		try
		{
			for (Dimension dimension : dimensions)
			{
				if (map.get(dimension.getName()) == null)
				{
					list.add(dimension);
				}
			}
			if ( list.size() > 0 )
				return list.toArray(new Dimension[list.size()]);
			else
				return EMPTY_ARRAY;
		}
		finally
		{
			com.brinera.calcmgr.common.ArrayListCache.releaseList(list);
			map.clear();
		}
	}

	
	/**
	 * Remove dims in removeDims from dimensions
	 * @param dimensions
	 * @param removeDims
	 */
	public static IDimension[] removeDims(IDimension[] dimensions, Dimension[] removeDims)
	{
		// Same filtering as the other overload in the opposite direction, returning
		// IDimension.EMPTY_ARRAY when nothing is left.
		if ( com.brinera.calcmgr.common.Util.isEmpty(dimensions) || com.brinera.calcmgr.common.Util.isEmpty(removeDims) )
			return dimensions;
		
		java.util.ArrayList<IDimension> list = com.brinera.calcmgr.common.ArrayListCache.getArrayList();
		java.util.Map<String, Dimension> map = createMap(removeDims);
		try
		{
			for ( int i=0; i<dimensions.length; i++ )
			{
				if (!map.containsKey(dimensions[i].getName()))
				{
					list.add(dimensions[i]);
				}
			}
			if ( list.size() > 0 )
				return list.toArray(new IDimension[list.size()]);
			else
				return IDimension.EMPTY_ARRAY;
		}
		finally
		{
			com.brinera.calcmgr.common.ArrayListCache.releaseList(list);
			map.clear();
		}
	}

	/**
	 * Returns true if no dimensions have members assigned
	 * @param dimensions
	 */
	public static boolean isEmpty(Dimension[] dimensions)
	{
		// True for a null or empty array, and otherwise only when every element's isEmpty() is
		// true.
		if ( com.brinera.calcmgr.common.Util.isEmpty(dimensions) )
			return true;

		for ( int i=0; i<dimensions.length; i++ )
		{
			Dimension dimension = dimensions[i];
			if ( !dimension.isEmpty() )
				return false;
		}
		
		return true;
	}

	/**
	 * Returns the dimension in dims with the specified name
	 * @param dims
	 * @param dimension
	 */
	public static Dimension findDimension(Dimension[] dims, String dimension)
	{
		// Returns the first match only; names are compared with String.equals, so the match is
		// case-sensitive.
		if ( com.brinera.calcmgr.common.Util.isEmpty(dims) || com.brinera.calcmgr.common.Util.isEmpty(dimension) )
			return null;
		
		for ( int i=0; i<dims.length; i++ )
		{
			if ( dims[i].getName().equals(dimension) )
				return dims[i];
		}
		
		return null;
	}
	
	
	/**
	 * Removes any dims in the exclDims array from the dimension array.
	 * @param dimensions
	 * @param exclDims
	 */
	public static Dimension[] excludeDimensions(Dimension[] dimensions, String[] exclDims)
	{
		// Names are compared case-sensitively with String.equals; when exclDims is non-empty, a
		// new array is always returned even if nothing matched.
		if (com.brinera.calcmgr.common.Util.isEmpty(exclDims))
			return dimensions;
		
		Dimension dim = null;
		java.util.List<Dimension> list = com.brinera.calcmgr.common.ArrayListCache.getArrayList();
		boolean excluded = false;
		try
		{
			for (int i = 0; i < dimensions.length; i++)
			{
				dim = dimensions[i];
				
				excluded = false;
				for (int j = 0; j < exclDims.length; j++)
				{
					if (dim.getName().equals(exclDims[j]))
					{
						excluded = true;
						break;
					}
				}
				if (!excluded)
				{
					list.add(dim);
				}
			}
			return list.toArray(new Dimension[list.size()]);
		}
		finally
		{
			com.brinera.calcmgr.common.ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Convert a Dimension[] array to a POV array, without using it's members.
	 * @param dimensions
	 * @param otlSrc
	 * @throws Exception
	 */
	public static IDimension[] convertIDimensions(Dimension[] dimensions, IOutlineSource otlSrc) throws Exception
	{
		if ( com.brinera.calcmgr.common.Util.isEmpty(dimensions) )
			return IDimension.EMPTY_ARRAY; 
	
		// Position j of the result holds whatever the outline source returns for dimensions[j]'s
		// name, so both arrays have the same length and order.
		IDimension[] povIDims = new IDimension[dimensions.length];

		for ( int j=0; j<dimensions.length; j++ )
		{
				povIDims[j] = otlSrc.findDimension(dimensions[j].getName());
		}

		return povIDims;
	}
	
	
	/**
	 * Sorts a Dimension array in place by dimension name and returns it.
	 * @param dims
	 */
	public static Dimension[] sort(Dimension[] dims)
	{
		// Passes false, so the caller's array itself is reordered.
		return sort(dims,false);
	}
	
	/**
	 * Sorts a Dimension array. Returns either the same array or a clone, depending on the clone flag.
	 * @param dims
	 * @param clone
	 */
	public static Dimension[] sort(Dimension[] dims, boolean clone)
	{
		if(!com.brinera.calcmgr.common.Util.isEmpty(dims))
		{
			// Array clone is shallow, so only the order of the copy changes and the Dimension
			// objects are shared.
			if(clone)
				dims = dims.clone();
			java.util.Arrays.sort(dims,dimensionComparator);
		}
		return dims;
	}
	
	/**
	 * Compares two Dimension[] arrays and returns true if they are the same (have the same dimension:member association)
	 * @param dims1
	 * @param dims2
	 */
	public static boolean isSame(Dimension[] dims1, Dimension[] dims2)
	{
		// Only single-member dimensions are compared, because getMemberText gives "" for zero or
		// several members; the pooled map is released in finally.
		com.brinera.calcmgr.common.CHashMap<String, String> map = com.brinera.calcmgr.common.CHashMapCache.getMap();
		try
		{
			if (!com.brinera.calcmgr.common.Util.isEmpty(dims1))
			{
				for (Dimension dim : dims1)
				{
					if (dim != null)
					{
						String member = dim.getMemberText();
						if (!com.brinera.calcmgr.common.Util.isEmpty(member))
							map.put(dim.getName(), member);
					}
				}
			}
			if (com.brinera.calcmgr.common.Util.isEmpty(dims2))
			{
				// With no second array, the result is true only if dims1 had no single-member
				// dimensions.
				return map.size() == 0;
			}
			else
			{
				for (Dimension dim : dims2)
				{
					if (dim != null)
					{
						String member = dim.getMemberText();
						if (!com.brinera.calcmgr.common.Util.isEmpty(member))
						{
							String member2 = map.get(dim.getName());
							if (!com.brinera.calcmgr.common.Util.compare(member, member2, true))
								return false;
							// Matched names are removed, so any entry left at the end is a dims1
							// pair that dims2 lacked. Example: dims1 Year:Jan and Scenario:Actual
							// against dims2 Year:Jan leaves Scenario, so the result is false.
							map.remove(dim.getName());
						}
					}
				}
				return map.size() == 0;
			}
		}
		finally
		{
			com.brinera.calcmgr.common.CHashMapCache.releaseMap(map);
		}
	}
	
	/**
	 * Compares dimension names
	 *
	 */
	private static class DimensionComparator implements java.util.Comparator<Dimension>
	{
		public DimensionComparator() 
		{
		}
		
		/**
		 * Compares dimension names
		 * @param dm1
		 * @param dm2
		 */
		public int compare(Dimension dm1, Dimension dm2)
		{
			// getName never returns null, so a null name here means the element itself is null;
			// null elements sort after all others.
			String name1 = dm1 == null ? null : dm1.getName();
			String name2 = dm2 == null ? null : dm2.getName();
			if (name1 == null && name2 == null)
				return 0;
			if (name1 == null)
				return 1;
			if (name2 == null)
				return -1;
			if (name1.isEmpty() && name2.isEmpty())
				return 0;
			// Names are lowercased before comparing, so "Period" sorts before "year" whatever the
			// case.
			return (name1.toLowerCase()).compareTo(name2.toLowerCase());
		}
	}
}
