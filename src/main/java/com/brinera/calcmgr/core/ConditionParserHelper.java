/*
 * Turns a condition string into a tree of Expression objects. The text is wrapped in a
 * "memberblock" if-block and parsed by the product's IScriptParser. The parse tree is then walked
 * down to its first disjunction or conjunction, and each operand's text is parsed again through
 * getClauses(String), so nested conditions become nested Expressions. Subclasses supply tree
 * navigation and node-kind tests. The text field carries the latest input so buildExpression can
 * avoid re-parsing the same string.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.ParserFactory;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParseTreeConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ConditionParserHelper parses a condition string and returns it as an
 * expression tree.
 */

public abstract class ConditionParserHelper
{
	/**
	 * Matches "and" or "or" in any case anywhere in the text, including inside longer words; it
	 * decides whether a single operand is parsed further.
	 */
	private static String andOrString	= "(and)|(or)";
	private static Pattern andOrPattern = Pattern.compile(andOrString, Pattern.CASE_INSENSITIVE);

	IScriptParser parser;
	boolean debug = false;
	/**
	 * Trimmed input of the latest getClauses(String) call; nested calls overwrite it.
	 */
	String text = null;

	protected ConditionParserHelper(IScriptParser parser)
	{
		this.parser = parser;
	}

	/**
	 * Planning and Essbase share one subclass, HFM has its own, and any other product gets null.
	 */
	public static ConditionParserHelper getHelper(int product)
	{
		IScriptParser parser = ParserFactory.getParser(product);
		if (Product.isPlanning(product) || Product.isEssbase(product))
			return new PlanningConditionParser(parser);
		if (Product.isHFM(product))
			return new HFMConditionParser(parser);
		return null;
	}

	public Expression getClauses(String text) throws Exception
	{
		// For example, "a > 1" is wrapped as "memberblock" ( if (a > 1) endif ).
		this.text = text.trim();
		String text1 = makeConditionString(this.text);

		if (debug)
		{
			GenericLogger.println(printClauses(text1));
			// Cleared after the first dump, so the tree is printed at most once.
			debug = false;
		}
		parser.parse(text1);
		Object curr = parser.getRoot();
		Expression exp= getClauses(curr);

		try{
			// When the input had no brackets, makeConditionString added a pair, so one counted
			// brace is taken off. If exp is null, the exception is swallowed and null is returned.
			if (!Util.isEnclosedInBrackets(text) && exp.getBraceCount() > 0){
				exp.setBraceCount(exp.getBraceCount() - 1);
			}
		}catch(Throwable t){}


		return exp;
	}

	/**
	 * Under a condition node it follows parent-exp, then expression, then disjunction children. A
	 * disjunction with several children becomes an OR chain; otherwise its conjunction becomes an
	 * AND chain or a single operand with a null operator. Any other node is searched depth-first,
	 * and the first non-null result wins.
	 */
	public Expression getClauses(Object curr) throws Exception {
		if(isConditionStuff(curr)) {
			int num = getNumChildren(curr) - 1;
			for (int i = 0; i <= num; i++) {
				Object child = getChild(curr, i);
				if (isParentExp(child)) {
					int num1 = getNumChildren(child);
					for (int j = 0; j < num1; j++) {
						Object child2 = getChild(child, j);
						if (isExpression(child2)) {
							int num2 = getNumChildren(child2) - 1;
							for (int k = 0; k <= num2; k++) {
								Object child3 = getChild(child2, k);
								if (isDisJunction(child3)) {
									// For example, "a or b or c" gives a disjunction with three
									// children.
									if (getNumChildren(child3) > 1)
										return buildExpression(child3, "OR");
									else {
										int num4 = getNumChildren(child3) - 1;
										for (int m = 0; m <= num4; m++) {
											Object child4 = getChild(child3, m);
											if (isConjunction(child4)) {
												if (getNumChildren(child4) > 1)
													return buildExpression(child4, "AND");
												else
													return buildExpression(child4, null);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// The num > 0 test also covers the -1 that subclasses return for nodes they do not
			// recognise.
			int num = getNumChildren(curr);
			if(num>0){
				for (int z=0; z<num;z++){
					Expression exp=getClauses(getChild(curr,z));
					if(exp!=null){
						return exp;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Re-parses the text of each operand in place. An operand whose parse fails or yields null is
	 * left unchanged.
	 */
	public Expression getClauses(Expression exp) throws Exception
	{
		if (exp == null) return null;

		if (exp.getOperand1() != null) {
			try {
			Expression expr = getClauses(exp.getOperand1().toString());
			if (expr != null)
				exp.setOperand1(expr);
			} catch (Exception e){}
		}
		if(exp.getOperand2() != null) {
			try {
			Expression expr = getClauses(exp.getOperand2().toString());
			if (expr != null)
				exp.setOperand2(expr);
			}catch (Exception e){}
		}
		return exp;
	}

	public String makeConditionString(String text)
	{
		// The pooled buffer goes back in the finally block, after toString has already copied its
		// contents.
		StringBuilder buf= StringBufferCache.getBuffer();
		boolean bracketProvided = false;
		try {
		text = text.trim();
		buf.append("\"memberblock\" (\n");
		buf.append("if ");
		bracketProvided = Util.isEnclosedInBrackets(text);

		if (!bracketProvided) buf.append("(");
		buf.append(text);
		if (!bracketProvided) buf.append(")");

		buf.append("\nendif\n)");
		return (buf.toString());
		} finally{
			StringBufferCache.releaseBuffer(buf);
		}
	}

	public String printClauses(String text) throws Exception
	{
		parser.parse(text);

		Object currNode = parser.getRoot();
		StringBuilder buf= StringBufferCache.getBuffer();
		try{
			printClauses(0, currNode, buf);
			return (buf.toString());
		} finally{
			StringBufferCache.releaseBuffer(buf);
		}

	}

	/**
	 * Indents four spaces per level. A node whose text spans several lines starts its text on a
	 * new line.
	 */
	public void printClauses(int level, Object curr, StringBuilder buf) throws Exception
	{
		for (int i = 0; i < level; i++)
			buf.append("    ");

		String text = curr.toString();
		buf.append(CLBParseTreeConstants.jjtNodeName[getNodeId(curr)]);
		buf.append(':');
		if (text.indexOf('\n') >= 0)
			buf.append("\n");
		buf.append(text);
		buf.append("\n");

		int count = getNumChildren(curr);

		for (int z = 0; z < count; z++) {
			printClauses(level + 1, getChild(curr, z), buf);
		}
	}

	/**
	 * With several children the result folds to the left, so a, b, c gives ((a op b) op c). An
	 * operand that cannot be parsed stays a plain String. A single child becomes a leaf, or a
	 * nested expression when it contains and/or. The brace count is then set from the nearest
	 * parent-exp ancestor.
	 */
	private Expression buildExpression(Object node, String operator)
	{

		int childCount = getNumChildren(node);
		Expression exp = null;

		if (childCount > 1)
		{
			String op1 = getChild(node, 0).toString().trim();
			String op2 = getChild(node, 1).toString().trim();
			Object exp1 = op1;
			Object exp2 = op2;
			try{exp1 = this.getClauses(op1);}catch(Throwable t){}
			try{exp2 = this.getClauses(op2);}catch(Throwable t){}

			try{
				if (!Util.isEnclosedInBrackets(op1) && ((Expression)exp1).getBraceCount() > 0){
					((Expression)exp1).setBraceCount(((Expression)exp1).getBraceCount() - 1);
				}
			}catch(Throwable t){}

			try{
				if (!Util.isEnclosedInBrackets(op2) && ((Expression)exp2).getBraceCount() > 0) {
					((Expression) exp2).setBraceCount(((Expression) exp2).getBraceCount() - 1);
				}
			}catch(Throwable t){}

			exp = new Expression(exp1, operator, exp2);

			//now for the rest of the operands
			for (int i = 2; i < childCount; i++)
			{
				// From the third operand on, no brace adjustment is made.
				exp1 = op1 = getChild(node, i).toString().trim();
				try{exp1 = this.getClauses(op1);}catch(Throwable t){}
				exp = new Expression(exp, operator, exp1);
			}
		}
		else //operands 	= 1
		{

			String op1 = getChild(node, 0).toString().trim();
			Matcher matcher = andOrPattern.matcher(op1);
			if (!matcher.find())
			{
				boolean bBrace = Util.isEnclosedInBrackets(op1);
				boolean bNot = false;
				if (bBrace) op1 = Util.removeEnclosedInBrackets(op1);
				if (op1.length() > 3)
				{
					// "not" counts only when the next character cannot continue a name, so
					// "notional" stays a name while "not (a)" becomes NOT "(a)".
					bNot = op1.substring(0, 3).equalsIgnoreCase("not")
						&& !Character.isLetterOrDigit(op1.charAt(3)) && "_.$#".indexOf(op1.charAt(3)) < 0;
					if (bNot) op1 = op1.substring(3).trim();
				}

				if (bNot)
					exp = new Expression(op1, "NOT", null);
				else
					exp = new Expression(op1, "", null);

				if (bBrace) exp.setBraceCount(1);
			}
			else
			{
				Expression exp1 = null;

				boolean bBrace = Util.isEnclosedInBrackets(op1);
				boolean bNot = false;
				if (bBrace) op1 = Util.removeEnclosedInBrackets(op1);
				if (op1.length() > 3)
				{
					// Here any leading "not" counts, whatever character follows it.
					bNot = op1.substring(0, 3).equalsIgnoreCase("not");
					if (bNot) op1 = op1.substring(3).trim();
				}

				try{
					// An operand equal to the latest input is not parsed again, since that would
					// re-parse the same string.
					if (op1.equalsIgnoreCase(this.text)) exp1 = null;
					else exp1 = this.getClauses(op1);
				}catch(Throwable t){}

				if (exp1 != null)
				{
					if (bNot) exp1 = new Expression(exp1, "NOT", null);
					if (bBrace) exp1.setBraceCount(1);
					exp = exp1;
				}
				else
					exp = new Expression(op1, "", null);
			}
		}

		// Climbs to the nearest parent-exp ancestor; bracketed text there gives the result a brace
		// count of 1.
		node = this.getParent(node);
		while (node != null && !this.isParentExp(node))
		{
			node = this.getParent(node);
		}

		if (node != null)
		{
			String op1 = node.toString();
			boolean b = Util.isEnclosedInBrackets(op1);

			if (b) exp.setBraceCount(1);
		}

		return (exp);
	}

	/**
	 * Tree navigation: a parse-tree node is reached only through these four methods.
	 */
	protected abstract int getNodeId(Object node);
	protected abstract int getNumChildren(Object node);
	protected abstract Object getParent(Object node);
	protected abstract Object getChild(Object node, int index);

	/**
	 * Node-kind tests used by getClauses(Object) and buildExpression.
	 */
	protected abstract boolean isConditionStuff(Object node);
	protected abstract boolean isParentExp(Object node);
	protected abstract boolean isExpression(Object node);
	protected abstract boolean isDisJunction(Object node);
	protected abstract boolean isConjunction(Object node);

}
