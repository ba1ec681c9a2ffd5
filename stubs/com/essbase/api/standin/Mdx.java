// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.metadata.IEssMember;

/**
 * MDX of the stand-in, as far as this code sends it (queries of provider/essbase and parser/cellcheck, the sets and
 * formulas that core/MDXHelper and CalcScriptParseHelper make of calc-script members and formulas): queries (WITH
 * MEMBER, SELECT ... ON COLUMNS | ROWS | PAGES ... | n, FROM, WHERE) and set expressions. Members are [bracketed] or bare
 * names, qualified or not, or aliases. Sets: {...}, tuples (...), CrossJoin (also *), Descendants (SELF or
 * SELF_AND_AFTER), Siblings, UDA, Attribute, Union, Intersect, Except, Filter; .Children, .Parent, .Levels(n).Members,
 * .Generations(n).Members, .Dimension, .CurrentMember, .SHARED_FLAG. Numbers: arithmetic, comparisons, AND, OR, NOT,
 * Count, NonEmptyCount, Sum. A cell is the value the database keeps (see {@link Database#value}).
 */
class Mdx
{
	private final Cube cube;

	private final Database db;

	private final List<String> tokens = new ArrayList<String>();

	private int pos;

	private final String text;

	/** calculated members and their formulas */
	private final Map<Mbr, Node> formulas = new HashMap<Mbr, Node>();

	private int depth;

	private Mdx(Cube cube, String text) throws EssException
	{
		this.cube = cube;
		this.db = cube.db;
		this.text = text;
		tokenize();
	}

	/** a set expression as tuples */
	static List<Mbr[]> set(Cube cube, String expression) throws EssException
	{
		if (expression == null || expression.trim().length() == 0)
			return new ArrayList<Mbr[]>();
		Mdx mdx = new Mdx(cube, expression);
		Node node = mdx.expression();
		mdx.end();
		return mdx.toSet(mdx.eval(node, new LinkedHashMap<Dim, Mbr>()));
	}

	/** a numeric expression (numbers, tuples, arithmetic) in the context of the given members; null for #Missing */
	static Double number(Cube cube, String expression, Mbr[] context) throws EssException
	{
		Mdx mdx = new Mdx(cube, expression);
		Node node = mdx.expression();
		mdx.end();
		return mdx.toNumber(mdx.eval(node, mdx.context(Arrays.asList(context))), mdx.context(Arrays.asList(context)));
	}

	static IEssMdDataSet query(Cube cube, String query) throws EssException
	{
		Mdx mdx = new Mdx(cube, query);
		IEssMdDataSet result = mdx.query();
		if (cube.db.isASO() && Boolean.TRUE.equals(cube.db.settings.get("query_tracking")))
			cube.db.queriesTracked++;
		return result;
	}

	private EssException error(String message)
	{
		return new EssException("MDX error: " + message + " in [" + text.trim() + "]", Server.ERR_SYNTAX);
	}

	// ---------------------------------------------------------------- tokens and syntax tree

	private void tokenize() throws EssException
	{
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c))
				i++;
			else if (c == '[')
			{
				StringBuilder name = new StringBuilder("[");
				for (i++;; i++)
				{
					if (i >= text.length())
						throw error("unterminated [name]");
					if (text.charAt(i) == ']')
					{
						if (i + 1 < text.length() && text.charAt(i + 1) == ']')
							i++;
						else
							break;
					}
					name.append(text.charAt(i));
				}
				i++;
				tokens.add(name.toString());
			}
			else if (c == '\'' || c == '"')
			{
				i = text.indexOf(c, i + 1);
				if (i < 0)
					throw error("unterminated string");
				tokens.add("'" + text.substring(start + 1, i++));
			}
			else if (Character.isDigit(c))
			{
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				tokens.add(text.substring(start, i));
			}
			else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$' || c == '&')
			{
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_@$&#".indexOf(text.charAt(i)) >= 0))
					i++;
				tokens.add(text.substring(start, i));
			}
			else if ((c == '<' || c == '>') && i + 1 < text.length() && (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '>'))
			{
				tokens.add(text.substring(i, i + 2));
				i += 2;
			}
			else
			{
				tokens.add(String.valueOf(c));
				i++;
			}
		}
	}

	/** a node of the syntax tree: num, str, id (bare name), bid ([name]), func, dot, set, tuple, bin, neg, not */
	static class Node
	{
		final String kind;

		final String text;

		final List<Node> args;

		Node(String kind, String text, Node... args)
		{
			this.kind = kind;
			this.text = text;
			this.args = new ArrayList<Node>(Arrays.asList(args));
		}
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean is(String word)
	{
		return peek() != null && peek().equalsIgnoreCase(word);
	}

	private boolean accept(String word)
	{
		if (!is(word))
			return false;
		pos++;
		return true;
	}

	private void expect(String word) throws EssException
	{
		if (!accept(word))
			throw error("expected " + word + " instead of " + (peek() == null ? "the end" : peek()));
	}

	private void end() throws EssException
	{
		if (peek() != null)
			throw error("unexpected " + peek());
	}

	private Node expression() throws EssException
	{
		Node node = andExpression();
		while (accept("OR"))
			node = new Node("bin", "OR", node, andExpression());
		return node;
	}

	private Node andExpression() throws EssException
	{
		Node node = notExpression();
		while (accept("AND"))
			node = new Node("bin", "AND", node, notExpression());
		return node;
	}

	private Node notExpression() throws EssException
	{
		if (accept("NOT"))
			return new Node("not", null, notExpression());
		Node node = additive();
		for (String op : new String[] { "=", "<>", "<=", ">=", "<", ">" })
		{
			if (accept(op))
				return new Node("bin", op, node, additive());
		}
		return node;
	}

	private Node additive() throws EssException
	{
		Node node = multiplicative();
		while (is("+") || is("-"))
			node = new Node("bin", tokens.get(pos++), node, multiplicative());
		return node;
	}

	private Node multiplicative() throws EssException
	{
		Node node = unary();
		while (is("*") || is("/"))
			node = new Node("bin", tokens.get(pos++), node, unary());
		return node;
	}

	private Node unary() throws EssException
	{
		if (accept("-"))
			return new Node("neg", null, unary());
		accept("+");
		Node node = primary();
		while (accept("."))
		{
			String segment = peek();
			if (segment == null)
				throw error("name expected after .");
			pos++;
			Node right = segment.startsWith("[") ? new Node("bid", segment.substring(1)) : new Node("id", segment);
			if (!segment.startsWith("[") && is("("))
				right = new Node("func", segment, arguments());
			node = new Node("dot", null, node, right);
		}
		return node;
	}

	private Node[] arguments() throws EssException
	{
		expect("(");
		List<Node> args = new ArrayList<Node>();
		if (!accept(")"))
		{
			do
				args.add(expression());
			while (accept(","));
			expect(")");
		}
		return args.toArray(new Node[args.size()]);
	}

	private Node primary() throws EssException
	{
		String token = peek();
		if (token == null)
			throw error("the expression ends too early");
		pos++;
		if (token.equals("{"))
		{
			List<Node> items = new ArrayList<Node>();
			if (!accept("}"))
			{
				do
					items.add(expression());
				while (accept(","));
				expect("}");
			}
			return new Node("set", null, items.toArray(new Node[items.size()]));
		}
		if (token.equals("("))
		{
			List<Node> items = new ArrayList<Node>();
			do
				items.add(expression());
			while (accept(","));
			expect(")");
			return items.size() == 1 ? items.get(0) : new Node("tuple", null, items.toArray(new Node[items.size()]));
		}
		if (token.startsWith("["))
			return new Node("bid", token.substring(1));
		if (token.startsWith("'"))
			return new Node("str", token.substring(1));
		if (Character.isDigit(token.charAt(0)))
			return new Node("num", token);
		if (Character.isLetter(token.charAt(0)) || "_@$&".indexOf(token.charAt(0)) >= 0)
			return is("(") ? new Node("func", token, arguments()) : new Node("id", token);
		throw error("unexpected " + token);
	}

	// ---------------------------------------------------------------- values

	/** a level or generation of a dimension */
	static class Level
	{
		Dim dim;

		boolean generation;

		int number;

		boolean contains(Mbr member)
		{
			return member.dim == dim && (generation ? member.getGenerationNumber() == number : member.getLevel() == number);
		}
	}

	private Map<Dim, Mbr> context(Iterable<Mbr> members)
	{
		Map<Dim, Mbr> context = new LinkedHashMap<Dim, Mbr>();
		for (Mbr member : members)
			context.put(member.dim, member);
		return context;
	}

	private Object eval(Node node, Map<Dim, Mbr> context) throws EssException
	{
		if (++depth > 200)
			throw error("formulas refer to each other without end");
		try
		{
			return evaluate(node, context);
		}
		finally
		{
			depth--;
		}
	}

	private Object evaluate(Node node, Map<Dim, Mbr> context) throws EssException
	{
		String kind = node.kind;
		if (kind.equals("num"))
			return Double.valueOf(node.text);
		if (kind.equals("str"))
			return node.text;
		if (kind.equals("id") || kind.equals("bid"))
			return name(node.text, context);
		if (kind.equals("func"))
			return function(node.text.toUpperCase(), node.args, context);
		if (kind.equals("dot"))
			return segment(eval(node.args.get(0), context), node.args.get(1), context);
		if (kind.equals("set"))
		{
			List<Mbr[]> set = new ArrayList<Mbr[]>();
			for (Node item : node.args)
				set.addAll(toSet(eval(item, context)));
			return set;
		}
		if (kind.equals("tuple"))
		{
			List<Mbr> tuple = new ArrayList<Mbr>();
			for (Node item : node.args)
				tuple.addAll(Arrays.asList(toTuple(eval(item, context))));
			return tuple.toArray(new Mbr[tuple.size()]);
		}
		if (kind.equals("neg"))
		{
			Double value = toNumber(eval(node.args.get(0), context), context);
			return value == null ? null : Double.valueOf(-value);
		}
		if (kind.equals("not"))
			return Boolean.valueOf(!truth(eval(node.args.get(0), context), context));
		return binary(node, context);
	}

	private Object binary(Node node, Map<Dim, Mbr> context) throws EssException
	{
		String op = node.text;
		Object left = eval(node.args.get(0), context);
		if (op.equals("AND") || op.equals("OR"))
		{
			boolean value = truth(left, context);
			if (op.equals("AND") ? !value : value)
				return Boolean.valueOf(value);
			return Boolean.valueOf(truth(eval(node.args.get(1), context), context));
		}
		Object right = eval(node.args.get(1), context);
		if (op.equals("*") && left instanceof List && right instanceof List)
			return crossJoin(toSet(left), toSet(right));
		Double a = toNumber(left, context);
		Double b = toNumber(right, context);
		if (op.equals("+") || op.equals("-"))
		{
			if (a == null && b == null)
				return null;
			double x = a == null ? 0 : a, y = b == null ? 0 : b;
			return Double.valueOf(op.equals("+") ? x + y : x - y);
		}
		if (op.equals("*") || op.equals("/"))
			return a == null || b == null || (op.equals("/") && b == 0) ? null : Double.valueOf(op.equals("*") ? a * b : a / b);
		double x = a == null ? 0 : a, y = b == null ? 0 : b;
		boolean result = op.equals("=") ? x == y : op.equals("<>") ? x != y : op.equals("<") ? x < y : op.equals(">") ? x > y
				: op.equals("<=") ? x <= y : x >= y;
		return Boolean.valueOf(result);
	}

	private boolean truth(Object value, Map<Dim, Mbr> context) throws EssException
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		Double number = toNumber(value, context);
		return number != null && number != 0;
	}

	/** a name alone: calculated member, dimension, member or alias */
	private Object name(String name, Map<Dim, Mbr> context) throws EssException
	{
		if (name.startsWith("&"))
		{
			String value = db.variable(name.substring(1));
			if (value == null)
				throw new EssException("Unknown substitution variable [" + name + "]", Server.ERR_NOT_FOUND);
			name = value.replace("\"", "").replace("[", "").replace("]", "");
		}
		for (Mbr calculated : formulas.keySet())
		{
			if (calculated.name.equalsIgnoreCase(name))
				return calculated;
		}
		Dim dim = db.findDimension(name);
		if (dim != null)
			return dim;
		Mbr member = db.member(name, cube.aliasTable);
		if (member == null)
			throw new EssException("Unknown member [" + name + "] in [" + text.trim() + "]", Server.ERR_MEMBER_NOT_FOUND);
		return member;
	}

	private Object segment(Object left, Node right, Map<Dim, Mbr> context) throws EssException
	{
		String name = right.text;
		if (right.kind.equals("func"))
		{
			if (!name.equalsIgnoreCase("Levels") && !name.equalsIgnoreCase("Generations"))
				throw error("unknown function ." + name);
			Level level = new Level();
			level.dim = left instanceof Dim ? (Dim) left : toMember(left).dim;
			level.generation = name.equalsIgnoreCase("Generations");
			level.number = toNumber(eval(right.args.get(0), context), context).intValue();
			return level;
		}
		if (right.kind.equals("id"))
		{
			String property = name.toUpperCase();
			if (property.equals("MEMBERS") && left instanceof Level)
				return levelMembers((Level) left);
			if (property.equals("CURRENTMEMBER"))
			{
				Dim dim = left instanceof Dim ? (Dim) left : toMember(left).dim;
				return context.containsKey(dim) ? context.get(dim) : dim.top;
			}
			if (property.equals("DIMENSION"))
				return toMember(left).dim;
			if (property.equals("SHARED_FLAG"))
				return Boolean.valueOf(toMember(left).share == IEssMember.EEssShareOption.SHARED_MEMBER);
			Mbr member = left instanceof Dim || left instanceof Mbr ? toMember(left) : null;
			if (member != null && property.equals("CHILDREN"))
				return members(member.children);
			if (member != null && property.equals("PARENT"))
				return member.parent == null ? members(new ArrayList<Mbr>()) : member.parent;
		}
		// a name below a dimension or member
		Dim dim = left instanceof Dim ? (Dim) left : toMember(left).dim;
		for (Mbr calculated : formulas.keySet())
		{
			if (calculated.dim == dim && calculated.name.equalsIgnoreCase(name))
				return calculated;
		}
		Mbr under = left instanceof Dim ? dim.top : toMember(left);
		for (Mbr member : Database.descendants(under, false))
		{
			if (member.matches(name, cube.aliasTable))
				return member;
		}
		throw new EssException("Unknown member [" + name + "] under [" + under.name + "] in [" + text.trim() + "]",
				Server.ERR_MEMBER_NOT_FOUND);
	}

	private static List<Mbr[]> members(List<Mbr> members)
	{
		List<Mbr[]> set = new ArrayList<Mbr[]>();
		for (Mbr member : members)
			set.add(new Mbr[] { member });
		return set;
	}

	private static List<Mbr[]> levelMembers(Level level)
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr member : level.dim.members())
		{
			if (level.contains(member))
				list.add(member);
		}
		return members(list);
	}

	private static List<Mbr[]> crossJoin(List<Mbr[]> a, List<Mbr[]> b)
	{
		List<Mbr[]> set = new ArrayList<Mbr[]>();
		for (Mbr[] x : a)
		{
			for (Mbr[] y : b)
			{
				Mbr[] tuple = Arrays.copyOf(x, x.length + y.length);
				System.arraycopy(y, 0, tuple, x.length, y.length);
				set.add(tuple);
			}
		}
		return set;
	}

	private Object function(String name, List<Node> args, Map<Dim, Mbr> context) throws EssException
	{
		if (name.equals("COUNT") || name.equals("NONEMPTYCOUNT") || name.equals("SUM"))
		{
			List<Mbr[]> set = toSet(eval(arg(args, 0), context));
			double count = 0, sum = 0;
			for (Mbr[] tuple : set)
			{
				Map<Dim, Mbr> inner = new LinkedHashMap<Dim, Mbr>(context);
				inner.putAll(context(Arrays.asList(tuple)));
				Double value = name.equals("COUNT") ? Double.valueOf(0) : cell(inner);
				if (value != null)
				{
					count++;
					sum += value;
				}
			}
			return name.equals("SUM") ? (count == 0 ? null : Double.valueOf(sum)) : Double.valueOf(count);
		}
		if (name.equals("CROSSJOIN"))
			return crossJoin(toSet(eval(arg(args, 0), context)), toSet(eval(arg(args, 1), context)));
		if (name.equals("UNION") || name.equals("INTERSECT") || name.equals("EXCEPT"))
		{
			List<Mbr[]> a = toSet(eval(arg(args, 0), context));
			List<Mbr[]> b = toSet(eval(arg(args, 1), context));
			List<Mbr[]> set = new ArrayList<Mbr[]>();
			for (Mbr[] tuple : a)
			{
				if (name.equals("UNION") || contains(b, tuple) == name.equals("INTERSECT"))
					set.add(tuple);
			}
			if (name.equals("UNION"))
				set.addAll(b);
			return name.equals("UNION") ? distinct(set) : set;
		}
		if (name.equals("FILTER"))
		{
			List<Mbr[]> set = new ArrayList<Mbr[]>();
			for (Mbr[] tuple : toSet(eval(arg(args, 0), context)))
			{
				Map<Dim, Mbr> inner = new LinkedHashMap<Dim, Mbr>(context);
				inner.putAll(context(Arrays.asList(tuple)));
				if (truth(eval(arg(args, 1), inner), inner))
					set.add(tuple);
			}
			return set;
		}
		if (name.equals("UDA"))
			return members(Database.withUda(toMember(eval(arg(args, 0), context)).dim, (String) eval(arg(args, 1), context)));
		Mbr member = toMember(eval(arg(args, 0), context));
		if (name.equals("SIBLINGS"))
			return members(Database.siblings(member, true));
		if (name.equals("ATTRIBUTE"))
			return members(db.withAttribute(member));
		if (name.equals("DESCENDANTS"))
			return descendants(member, args, context);
		// Functions other than Count, NonEmptyCount, Sum, CrossJoin, Union, Intersect, Except,
		// Filter, UDA, Siblings, Attribute and Descendants throw here, whereas Essbase MDX also
		// runs functions such as Head, Tail, Order and TopCount.
		throw error("the function " + name + " is not known to the Essbase stand-in");
	}

	private static Node arg(List<Node> args, int index)
	{
		return index < args.size() ? args.get(index) : new Node("set", null);
	}

	private List<Mbr[]> descendants(Mbr member, List<Node> args, Map<Dim, Mbr> context) throws EssException
	{
		List<Mbr> all = Database.descendants(member, true);
		if (args.size() < 2)
			return members(all);
		Object target = eval(args.get(1), context);
		final Level level;
		if (target instanceof Level)
			level = (Level) target;
		else
		{
			level = new Level();
			level.dim = member.dim;
			level.generation = true;
			level.number = member.getGenerationNumber() + toNumber(target, context).intValue();
		}
		// Only the SELF and SELF_AND_AFTER flags are accepted, and SELF is the default when a
		// level or distance is given. Essbase also accepts flags such as AFTER, BEFORE,
		// BEFORE_AND_AFTER and LEAVES, which throw here.
		String flag = args.size() > 2 ? args.get(2).text.toUpperCase() : "SELF";
		if (!flag.equals("SELF") && !flag.equals("SELF_AND_AFTER"))
			throw error("the Descendants flag " + flag + " is not known to the Essbase stand-in");
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr m : all)
		{
			boolean keep = level.contains(m);
			for (Mbr a = m.parent; !keep && flag.equals("SELF_AND_AFTER") && a != null && a != member.parent; a = a.parent)
				keep = level.contains(a);
			if (keep)
				list.add(m);
		}
		return members(list);
	}

	private static boolean contains(List<Mbr[]> set, Mbr[] tuple)
	{
		for (Mbr[] other : set)
		{
			if (Arrays.equals(other, tuple))
				return true;
		}
		return false;
	}

	private static List<Mbr[]> distinct(List<Mbr[]> set)
	{
		List<Mbr[]> list = new ArrayList<Mbr[]>();
		for (Mbr[] tuple : set)
		{
			if (!contains(list, tuple))
				list.add(tuple);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	List<Mbr[]> toSet(Object value) throws EssException
	{
		if (value instanceof List)
			return (List<Mbr[]>) value;
		List<Mbr[]> set = new ArrayList<Mbr[]>();
		set.add(toTuple(value));
		return set;
	}

	private Mbr[] toTuple(Object value) throws EssException
	{
		if (value instanceof Mbr[])
			return (Mbr[]) value;
		if (value instanceof List && ((List<?>) value).size() == 1)
			return (Mbr[]) ((List<?>) value).get(0);
		return new Mbr[] { toMember(value) };
	}

	private Mbr toMember(Object value) throws EssException
	{
		if (value instanceof Mbr)
			return (Mbr) value;
		if (value instanceof Dim)
			return ((Dim) value).top;
		if (value instanceof Mbr[] && ((Mbr[]) value).length == 1)
			return ((Mbr[]) value)[0];
		if (value instanceof List && ((List<?>) value).size() == 1)
			return toMember(((List<?>) value).get(0));
		throw error("a member was expected instead of " + describe(value));
	}

	private static String describe(Object value)
	{
		if (value instanceof List)
			return "a set of " + ((List<?>) value).size() + " tuples";
		return String.valueOf(value);
	}

	private Double toNumber(Object value, Map<Dim, Mbr> context) throws EssException
	{
		if (value == null || value instanceof Double)
			return (Double) value;
		if (value instanceof Boolean)
			return (Boolean) value ? 1d : 0d;
		if (value instanceof String)
		{
			try
			{
				return Double.valueOf((String) value);
			}
			catch (NumberFormatException e)
			{
				throw error("a number was expected instead of " + value);
			}
		}
		Map<Dim, Mbr> inner = new LinkedHashMap<Dim, Mbr>(context);
		inner.putAll(context(Arrays.asList(toTuple(value))));
		return cell(inner);
	}

	/** the value of the cell of the context's members; calculated members run their formula */
	private Double cell(Map<Dim, Mbr> context) throws EssException
	{
		for (Mbr member : context.values())
		{
			Node formula = formulas.get(member);
			if (formula != null)
			{
				Map<Dim, Mbr> inner = new LinkedHashMap<Dim, Mbr>(context);
				inner.remove(member.dim);
				return toNumber(eval(formula, inner), inner);
			}
		}
		return db.value(db.coordinate(context.values()));
	}

	// ---------------------------------------------------------------- queries

	private IEssMdDataSet query() throws EssException
	{
		if (accept("WITH"))
		{
			while (!is("SELECT"))
			{
				expect("MEMBER");
				Node path = unary();
				expect("AS");
				Node formula;
				if (peek() != null && peek().startsWith("'"))
				{
					Mdx inner = new Mdx(cube, tokens.get(pos++).substring(1));
					formula = inner.expression();
					inner.end();
				}
				else
					formula = expression();
				Dim dim = path.kind.equals("dot") ? db.findDimension(path.args.get(0).text) : null;
				String name = path.kind.equals("dot") ? path.args.get(1).text : path.text;
				if (dim == null)
					throw error("the calculated member " + name + " needs a dimension");
				formulas.put(new Mbr(dim, name), formula);
				// Each option after the formula is skipped as one token, with an optional "=
				// value", so SOLVE_ORDER has no effect. Essbase uses solve order to pick which
				// formula wins where two calculated members meet in one cell. Here cell runs the
				// formula of the first calculated member it meets in the context's insertion
				// order.
				while (accept(","))
				{
					// SOLVE_ORDER = n and other options
					pos++;
					if (accept("="))
						pos++;
				}
			}
		}
		expect("SELECT");
		Map<Dim, Mbr> empty = new LinkedHashMap<Dim, Mbr>();
		Map<Integer, List<Mbr[]>> axes = new java.util.TreeMap<Integer, List<Mbr[]>>();
		do
		{
			List<Mbr[]> tuples = toSet(eval(expression(), empty));
			expect("ON");
			int number = axisNumber();
			if (axes.containsKey(number))
				throw error("axis " + number + " given twice");
			axes.put(number, tuples);
		}
		while (accept(","));
		if (axes.size() > 0 && !axes.containsKey(axes.size() - 1))
			throw error("the axes must be numbered without gaps");
		// The cube named after FROM is parsed and then ignored, so the query always runs on the
		// cube this object was made with. Essbase resolves the application and database named
		// there.
		if (accept("FROM"))
			unary();
		Mbr[] slicer = null;
		if (accept("WHERE"))
		{
			List<Mbr[]> where = toSet(eval(expression(), empty));
			if (where.size() != 1)
				throw error("the WHERE clause must give one tuple");
			slicer = where.get(0);
		}
		end();
		return new DataSet(new ArrayList<List<Mbr[]>>(axes.values()), slicer);
	}

	private int axisNumber() throws EssException
	{
		List<String> names = Arrays.asList("COLUMNS", "ROWS", "PAGES", "CHAPTERS", "SECTIONS");
		String token = peek();
		if (token == null)
			throw error("axis expected");
		pos++;
		if (names.contains(token.toUpperCase()))
			return names.indexOf(token.toUpperCase());
		try
		{
			return Integer.parseInt(token);
		}
		catch (NumberFormatException e)
		{
			throw error("unknown axis " + token);
		}
	}

	/** the cell of one tuple of each axis and the slicer */
	private Double cell(List<Mbr[]> tuples, Mbr[] slicer) throws EssException
	{
		List<Mbr> members = new ArrayList<Mbr>();
		if (slicer != null)
			members.addAll(Arrays.asList(slicer));
		for (Mbr[] tuple : tuples)
			members.addAll(Arrays.asList(tuple));
		return cell(context(members));
	}

	/** the result of a query; its cells are computed when it is made */
	class DataSet implements IEssMdDataSet
	{
		private final IEssMdAxis[] axes;

		final Double[] values;

		DataSet(List<List<Mbr[]>> tuples, Mbr[] slicer) throws EssException
		{
			List<IEssMdAxis> list = new ArrayList<IEssMdAxis>();
			if (slicer != null)
				list.add(new Axis(Collections.singletonList(slicer), true));
			int count = 1;
			for (List<Mbr[]> axis : tuples)
			{
				list.add(new Axis(axis, false));
				count *= axis.size();
			}
			axes = list.toArray(new IEssMdAxis[list.size()]);
			values = new Double[tuples.isEmpty() ? 0 : count];
			for (int ordinal = 0; ordinal < values.length; ordinal++)
			{
				List<Mbr[]> cell = new ArrayList<Mbr[]>();
				int rest = ordinal;
				for (List<Mbr[]> axis : tuples)
				{
					cell.add(axis.get(rest % axis.size()));
					rest /= axis.size();
				}
				values[ordinal] = cell(cell, slicer);
			}
		}

		public IEssMdAxis[] getAllAxes()
		{
			return axes.clone();
		}

		public int getCellCount()
		{
			return values.length;
		}

		private void check(int ordinal) throws EssException
		{
			if (ordinal < 0 || ordinal >= values.length)
				throw new EssException("No cell " + ordinal, Server.ERR_ARGUMENT);
		}

		public double getCellValue(int ordinal) throws EssException
		{
			check(ordinal);
			return values[ordinal] == null ? 0 : values[ordinal];
		}

		public boolean isMissingCell(int ordinal) throws EssException
		{
			check(ordinal);
			return values[ordinal] == null;
		}

		/**
		 * Always false, since the cube keeps no security filters. Essbase reports a cell as
		 * no-access when the user's filters deny reading it.
		 */
		public boolean isNoAccessCell(int ordinal) throws EssException
		{
			check(ordinal);
			return false;
		}
	}

	class Axis implements IEssMdAxis
	{
		private final List<Mbr[]> tuples;

		private final boolean slicer;

		Axis(List<Mbr[]> tuples, boolean slicer)
		{
			this.tuples = tuples;
			this.slicer = slicer;
		}

		public boolean isSlicerAxis()
		{
			return slicer;
		}

		public int getTupleCount()
		{
			return tuples.size();
		}

		public int getDimensionCount()
		{
			return tuples.isEmpty() ? 0 : tuples.get(0).length;
		}

		public IEssMdMember[] getAllDimensions()
		{
			IEssMdMember[] dims = new IEssMdMember[getDimensionCount()];
			for (int i = 0; i < dims.length; i++)
				dims[i] = new Member(tuples.get(0)[i].dim.top, true);
			return dims;
		}

		public IEssMdMember[] getAllTupleMembers(int tuple) throws EssException
		{
			if (tuple < 0 || tuple >= tuples.size())
				throw new EssException("No tuple " + tuple, Server.ERR_ARGUMENT);
			Mbr[] members = tuples.get(tuple);
			IEssMdMember[] result = new IEssMdMember[members.length];
			for (int i = 0; i < members.length; i++)
				result[i] = new Member(members[i], false);
			return result;
		}
	}

	class Member implements IEssMdMember
	{
		private final Mbr member;

		private final boolean dimension;

		Member(Mbr member, boolean dimension)
		{
			this.member = member;
			this.dimension = dimension;
		}

		public String getName()
		{
			return dimension ? member.dim.name : member.name;
		}

		public IEssMdMember getDimension()
		{
			return new Member(member.dim.top, true);
		}

		public IEssValueAny getPropertyValueAny(String property) throws EssException
		{
			// Only MEMBER_UNIQUE_NAME and MEMBER_ALIAS are known here, and any other name throws.
			// Essbase also returns properties such as the member name, generation and level
			// number.
			if ("MEMBER_UNIQUE_NAME".equalsIgnoreCase(property))
				return new ValueAny(member.getUniqueName());
			if ("MEMBER_ALIAS".equalsIgnoreCase(property))
			{
				String alias = member.getAlias(cube.aliasTable);
				return alias == null ? null : new ValueAny(alias);
			}
			throw new EssException("Unknown member property " + property, Server.ERR_ARGUMENT);
		}
	}
}
