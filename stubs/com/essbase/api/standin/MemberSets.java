// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.essbase.api.base.EssException;

/**
 * Evaluates a member list of a member selection or of a calc-script FIX: names ("quoted", bare or [bracketed]),
 * &amp;substitution variables, the functions @MEMBER, @CHILDREN, @ICHILDREN, @DESCENDANTS, @IDESCENDANTS, @ANCESTORS,
 * @IANCESTORS, @PARENT, @SIBLINGS, @ISIBLINGS, @LEVMBRS, @GENMBRS, @RELATIVE, @MATCH, @UDA, @ATTRIBUTE, @LIST and
 * @REMOVE (singular forms too), ranges first:last, AND, OR, commas and lists side by side (union).
 */
class MemberSets
{
	private final Database db;

	private final String aliasTable;

	/** a name that is no member gives no member instead of an error */
	private final boolean skipUnknown;

	private final List<String> tokens = new ArrayList<String>();

	private int pos;

	private MemberSets(Database db, String aliasTable, boolean skipUnknown)
	{
		this.db = db;
		this.aliasTable = aliasTable;
		this.skipUnknown = skipUnknown;
	}

	static List<Mbr> evaluate(Database db, String text, String aliasTable, boolean skipUnknown) throws EssException
	{
		MemberSets sets = new MemberSets(db, aliasTable, skipUnknown);
		sets.tokenize(text);
		List<Mbr> result = sets.list(null);
		if (sets.pos < sets.tokens.size())
			throw syntax("unexpected [" + sets.tokens.get(sets.pos) + "] in member list [" + text + "]");
		return result;
	}

	static EssException syntax(String message)
	{
		return new EssException("Syntax error: " + message, Server.ERR_SYNTAX);
	}

	private void tokenize(String text) throws EssException
	{
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			int start = i;
			if (c == '"' || c == '[')
			{
				char end = c == '"' ? '"' : ']';
				i = text.indexOf(end, i + 1);
				if (i < 0)
					throw syntax("unterminated name in [" + text + "]");
				tokens.add("\"" + text.substring(start + 1, i));
				i++;
			}
			else if (c == '(' || c == ')' || c == ',' || c == ':')
			{
				tokens.add(String.valueOf(c));
				i++;
			}
			else
			{
				while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "(),:\"[".indexOf(text.charAt(i)) < 0)
					i++;
				tokens.add(text.substring(start, i));
			}
		}
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private void expect(String token) throws EssException
	{
		if (!token.equals(peek()))
			throw syntax("expected [" + token + "] but found [" + peek() + "]");
		pos++;
	}

	/** members separated by commas or side by side, up to the closing token */
	private List<Mbr> list(String close) throws EssException
	{
		Set<Mbr> union = new LinkedHashSet<Mbr>();
		while (peek() != null && !peek().equals(close))
		{
			if (peek().equals(","))
			{
				pos++;
				continue;
			}
			union.addAll(or());
		}
		return new ArrayList<Mbr>(union);
	}

	private List<Mbr> or() throws EssException
	{
		Set<Mbr> result = new LinkedHashSet<Mbr>(and());
		while ("OR".equalsIgnoreCase(peek()))
		{
			pos++;
			result.addAll(and());
		}
		return new ArrayList<Mbr>(result);
	}

	private List<Mbr> and() throws EssException
	{
		List<Mbr> result = range();
		while ("AND".equalsIgnoreCase(peek()))
		{
			pos++;
			result.retainAll(range());
		}
		return result;
	}

	/** first : last, the members of first's generation from first to last in outline order */
	private List<Mbr> range() throws EssException
	{
		List<Mbr> result = primary();
		if (!":".equals(peek()))
			return result;
		pos++;
		List<Mbr> last = primary();
		if (result.size() != 1 || last.size() != 1 || result.get(0).dim != last.get(0).dim)
			throw syntax("a range needs two members of one dimension");
		List<Mbr> range = new ArrayList<Mbr>();
		boolean inside = false;
		for (Mbr member : result.get(0).dim.members())
		{
			inside |= member == result.get(0);
			if (inside && member.getGenerationNumber() == result.get(0).getGenerationNumber())
				range.add(member);
			if (member == last.get(0))
				break;
		}
		return range;
	}

	private List<Mbr> primary() throws EssException
	{
		String token = peek();
		if (token == null)
			throw syntax("member list ends too early");
		pos++;
		if (token.equals("("))
		{
			List<Mbr> result = list(")");
			expect(")");
			return result;
		}
		if (token.startsWith("@"))
		{
			expect("(");
			List<Object> args = new ArrayList<Object>();
			while (!")".equals(peek()))
			{
				if (peek() == null)
					throw syntax("unterminated function " + token);
				if (peek().equals(","))
				{
					pos++;
					continue;
				}
				// a lone name, number or text stays text until the function says what it is
				String next = pos + 1 < tokens.size() ? tokens.get(pos + 1) : null;
				if (!peek().startsWith("@") && !peek().equals("(") && (",".equals(next) || ")".equals(next)))
					args.add(tokens.get(pos++));
				else
					args.add(or());
			}
			pos++;
			return function(token.substring(1).toUpperCase(), args);
		}
		List<Mbr> result = new ArrayList<Mbr>();
		Mbr member = resolve(token);
		if (member != null)
			result.add(member);
		return result;
	}

	private Mbr resolve(String token) throws EssException
	{
		String text = token.startsWith("\"") ? token.substring(1) : token;
		if (text.startsWith("&"))
		{
			String value = db.variable(text.substring(1));
			if (value == null)
				throw new EssException("Unknown substitution variable [" + text + "]", Server.ERR_NOT_FOUND);
			text = value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
		}
		Mbr member = db.member(text, aliasTable);
		if (member == null && !skipUnknown)
			throw new EssException("Unknown member [" + text + "]", Server.ERR_MEMBER_NOT_FOUND);
		return member;
	}

	private List<Mbr> set(Object arg) throws EssException
	{
		if (arg instanceof String)
		{
			List<Mbr> list = new ArrayList<Mbr>();
			Mbr member = resolve((String) arg);
			if (member != null)
				list.add(member);
			return list;
		}
		@SuppressWarnings("unchecked")
		List<Mbr> list = (List<Mbr>) arg;
		return list;
	}

	private Mbr member(Object arg) throws EssException
	{
		List<Mbr> list = set(arg);
		if (list.size() != 1)
			throw new EssException("One member expected, found " + list, Server.ERR_MEMBER_NOT_FOUND);
		return list.get(0);
	}

	private static String text(Object arg) throws EssException
	{
		if (!(arg instanceof String))
			throw syntax("text expected");
		String text = (String) arg;
		return text.startsWith("\"") ? text.substring(1) : text;
	}

	private static int number(Object arg) throws EssException
	{
		try
		{
			return Integer.parseInt(text(arg));
		}
		catch (NumberFormatException e)
		{
			throw syntax("number expected instead of [" + arg + "]");
		}
	}

	private Object arg(List<Object> args, int index) throws EssException
	{
		if (index >= args.size())
			throw syntax("too few arguments");
		return args.get(index);
	}

	private List<Mbr> function(String name, List<Object> args) throws EssException
	{
		if (name.equals("LIST"))
		{
			Set<Mbr> union = new LinkedHashSet<Mbr>();
			for (Object arg : args)
				union.addAll(set(arg));
			return new ArrayList<Mbr>(union);
		}
		if (name.equals("REMOVE"))
		{
			List<Mbr> list = new ArrayList<Mbr>(set(arg(args, 0)));
			list.removeAll(set(arg(args, 1)));
			return list;
		}
		if (name.equals("MEMBER"))
		{
			Object arg = arg(args, 0);
			if (arg instanceof String && db.duplicateNames && db.findMembers(text(arg)).size() > 1)
				throw new EssException("Duplicate member name [" + text(arg) + "]", Server.ERR_DUPLICATE_MEMBER);
			return set(arg);
		}
		if (name.equals("LEVMBRS") || name.equals("GENMBRS"))
			return Database.relatives(member(arg(args, 0)).dim.top, name.equals("LEVMBRS") ? -number(arg(args, 1))
					: number(arg(args, 1)));
		if (name.equals("MATCH"))
		{
			Mbr under = member(arg(args, 0));
			List<Mbr> list = Database.match(under.dim, text(arg(args, 1)));
			list.retainAll(Database.descendants(under, true));
			return list;
		}
		if (name.equals("UDA"))
			return Database.withUda(member(arg(args, 0)).dim, text(arg(args, 1)));
		if (name.equals("ATTRIBUTE"))
			return db.withAttribute(member(arg(args, 0)));
		Mbr member = member(arg(args, 0));
		if (name.equals("CHILD") || name.equals("CHILDREN"))
			return new ArrayList<Mbr>(member.children);
		if (name.equals("ICHILD") || name.equals("ICHILDREN"))
		{
			List<Mbr> list = new ArrayList<Mbr>(member.children);
			list.add(0, member);
			return list;
		}
		if (name.equals("DESCENDANT") || name.equals("DESCENDANTS") || name.equals("IDESCENDANT")
				|| name.equals("IDESCENDANTS"))
			return Database.descendants(member, name.startsWith("I"));
		if (name.equals("ANCESTOR") || name.equals("ANCESTORS"))
			return Database.ancestors(member);
		if (name.equals("IANCESTOR") || name.equals("IANCESTORS"))
		{
			List<Mbr> list = Database.ancestors(member);
			list.add(0, member);
			return list;
		}
		if (name.equals("PARENT"))
		{
			List<Mbr> list = new ArrayList<Mbr>();
			if (member.parent != null)
				list.add(member.parent);
			return list;
		}
		if (name.equals("SIBLINGS") || name.equals("ISIBLINGS"))
			return Database.siblings(member, name.startsWith("I"));
		if (name.equals("RELATIVE"))
			return Database.relatives(member, number(arg(args, 1)));
		// Any other function, such as @LSIBLINGS, @RSIBLINGS or @WITHATTR, which Essbase computes,
		// fails here with ERR_UNSUPPORTED, and only after its first argument has been resolved as
		// one member.
		throw new EssException("The function @" + name + " is not computed by the Essbase stand-in", Server.ERR_UNSUPPORTED);
	}
}
