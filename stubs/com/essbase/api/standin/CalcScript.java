// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.brinera.essbase.calculator.Context;
import com.essbase.api.base.EssException;
import com.essbase.api.metadata.IEssMember;

/**
 * Checks and runs a calc script on a database of the stand-in. It is no calculator: it checks the structure (FIX /
 * EXCLUDE blocks, member blocks, parentheses, statements ended by ;), that members, dimensions and substitution
 * variables exist, and runs the statements that need no outline logic:
 * <ul>
 * <li>member = expression; and a-&gt;b = expression; with numbers, #Missing, members and cross-dimension references, +
 * - * / and parentheses, for every cell of the FIX (dimensions outside the FIX: their level-0 members); #Missing
 * counts as 0 in + and -, and makes * and / #Missing</li>
 * <li>FIX (member list) ... ENDFIX, EXCLUDE (member list) ... ENDEXCLUDE, LOOP (count [, break]) ... ENDLOOP, VAR name =
 * number;</li>
 * <li>CLEARBLOCK ALL | UPPER | NONINPUT | DYNAMIC | EMPTY; CLEARDATA member; DATACOPY member TO member;</li>
 * <li>RUNJAVA class arguments; (calls the class's main(Context, String[]))</li>
 * </ul>
 * Consolidations (CALC ALL, CALC DIM, AGG), member blocks with IF logic, functions in formulas, FIX blocks with
 * member functions other than those of {@link MemberSets} and the other commands are checked and then left out, each with an information message to the handler. The run and its script are kept in
 * the database's request history (MaxL display database ... request_history).
 */
class CalcScript
{
	private static final int MSG_START = 1;

	private static final int MSG_LEFT_OUT = 2;

	private static final int MSG_DONE = 3;

	private static final int MSG_ERROR = 4;

	private final Cube cube;

	private final Database db;

	private String source;

	private final List<Tok> tokens = new ArrayList<Tok>();

	private int pos;

	private boolean execute;

	/** the members of the enclosing FIX and EXCLUDE blocks, by dimension */
	private final LinkedList<Map<Dim, List<Mbr>>> scopes = new LinkedList<Map<Dim, List<Mbr>>>();

	private final Map<String, Double> variables = new HashMap<String, Double>();

	private int written;

	static class Tok
	{
		/** str, var, num, missing, func, word, sym */
		String kind;

		String text;

		int line;

		int start;

		int end;
	}

	/** an expression: number, #Missing, cell reference, or operator with two operands */
	private static class Expr
	{
		char op;

		Double number;

		List<Mbr> reference;

		Expr left;

		Expr right;

		/** a function the stand-in does not compute */
		String function;
	}

	CalcScript(Cube cube)
	{
		this.cube = cube;
		this.db = cube.db;
	}

	void run(String script, boolean syntaxCheckOnly) throws EssException
	{
		Date start = new Date();
		source = script == null ? "" : script;
		String where = db.app.name + "." + db.name;
		cube.handle.message(MSG_START, 2, (syntaxCheckOnly ? "Checking the calc script on " : "Calculating ") + where
				+ " for user [" + cube.handle.user.name + "]");
		try
		{
			tokenize();
			pass(false);
			if (!syntaxCheckOnly)
				pass(true);
		}
		catch (EssException e)
		{
			cube.handle.message(MSG_ERROR, 4, e.getMessage());
			throw e;
		}
		if (syntaxCheckOnly)
		{
			cube.handle.message(MSG_DONE, 2, "The calc script on " + where + " is valid");
			return;
		}
		cube.request(1, start, source);
		cube.handle.message(MSG_DONE, 2, "Calculation on " + where + " complete: " + written + " cells written");
	}

	private void pass(boolean run) throws EssException
	{
		execute = run;
		pos = 0;
		scopes.clear();
		variables.clear();
		block(null);
	}

	private EssException error(String message, Tok at)
	{
		return new EssException("Error in the calc script" + (at == null ? "" : " at line " + at.line) + ": " + message,
				Server.ERR_SYNTAX);
	}

	private void leftOut(String what, Tok at)
	{
		if (execute)
			cube.handle.message(MSG_LEFT_OUT, 2, "Not run by the Essbase stand-in (line " + at.line + "): " + what);
	}

	// ---------------------------------------------------------------- tokens

	private void tokenize() throws EssException
	{
		tokens.clear();
		int line = 1;
		int i = 0;
		String s = source;
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (c == '\n')
				line++;
			if (Character.isWhitespace(c) || c == '\uFEFF')
			{
				i++;
				continue;
			}
			if (s.startsWith("/*", i))
			{
				int end = s.indexOf("*/", i + 2);
				if (end < 0)
					throw error("unterminated comment", null);
				for (int k = i; k < end; k++)
					line += s.charAt(k) == '\n' ? 1 : 0;
				i = end + 2;
				continue;
			}
			if (s.startsWith("//", i))
			{
				while (i < s.length() && s.charAt(i) != '\n')
					i++;
				continue;
			}
			Tok tok = new Tok();
			tok.line = line;
			tok.start = i;
			if (c == '"')
			{
				int end = s.indexOf('"', i + 1);
				if (end < 0 || s.substring(i, end).indexOf('\n') >= 0)
					throw error("unterminated name " + s.substring(i, Math.min(s.length(), i + 20)), tok);
				tok.kind = "str";
				tok.text = s.substring(i + 1, end);
				i = end + 1;
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))))
			{
				int end = i;
				while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.'))
					end++;
				if (end < s.length() && (s.charAt(end) == 'e' || s.charAt(end) == 'E'))
				{
					end++;
					while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '-' || s.charAt(end) == '+'))
						end++;
				}
				tok.kind = "num";
				tok.text = s.substring(i, end);
				i = end;
			}
			else if (Character.isLetter(c) || c == '_' || c == '@' || c == '&' || c == '#' || c == '$')
			{
				int end = i + 1;
				while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || "_.$#%&@".indexOf(s.charAt(end)) >= 0))
					end++;
				tok.text = s.substring(i, end);
				tok.kind = c == '@' ? "func" : c == '&' ? "var" : c == '#' ? "missing" : "word";
				if (c == '#' && !tok.text.equalsIgnoreCase("#Missing") && !tok.text.equalsIgnoreCase("#MI"))
					throw error("unknown value " + tok.text, tok);
				i = end;
			}
			else
			{
				tok.kind = "sym";
				tok.text = s.startsWith("->", i) || s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i)
						|| s.startsWith("==", i) || s.startsWith("!=", i) ? s.substring(i, i + 2) : String.valueOf(c);
				i += tok.text.length();
			}
			tok.end = i;
			tokens.add(tok);
		}
	}

	private Tok peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean isWord(Tok tok, String word)
	{
		return tok != null && tok.kind.equals("word") && tok.text.equalsIgnoreCase(word);
	}

	private boolean isSym(Tok tok, String sym)
	{
		return tok != null && tok.kind.equals("sym") && tok.text.equals(sym);
	}

	private Tok next(String what) throws EssException
	{
		Tok tok = peek();
		if (tok == null)
			throw error("the script ends where " + what + " is expected", tokens.isEmpty() ? null : tokens.get(tokens
					.size() - 1));
		pos++;
		return tok;
	}

	private void expectSym(String sym) throws EssException
	{
		Tok tok = next(sym);
		if (!isSym(tok, sym))
			throw error("expected " + sym + " instead of " + tok.text, tok);
	}

	/** the source text up to the parenthesis that closes the one just read */
	private String parenthesized() throws EssException
	{
		int level = 1;
		Tok first = peek();
		while (true)
		{
			Tok tok = next(")");
			if (isSym(tok, "("))
				level++;
			else if (isSym(tok, ")") && --level == 0)
				return first == tok ? "" : source.substring(first.start, tok.start);
		}
	}

	/** the tokens up to the next ; (which is read) */
	private List<Tok> statement() throws EssException
	{
		List<Tok> list = new ArrayList<Tok>();
		int braces = 0;
		while (true)
		{
			Tok tok = next(";");
			if (isSym(tok, ";") && braces == 0)
				return list;
			braces += isSym(tok, "{") ? 1 : isSym(tok, "}") ? -1 : 0;
			list.add(tok);
		}
	}

	// ---------------------------------------------------------------- statements

	private static final List<String> ENDS = Arrays.asList("ENDFIX", "ENDEXCLUDE", "ENDIF", "ELSE", "ELSEIF", "ENDLOOP");

	private void block(String end) throws EssException
	{
		while (peek() != null)
		{
			Tok tok = next("a statement");
			String word = tok.kind.equals("word") ? tok.text.toUpperCase() : "";
			if (word.equals(end))
				return;
			if (ENDS.contains(word))
				throw error(word + " without its block", tok);
			if (word.equals("FIX") || word.equals("EXCLUDE"))
			{
				expectSym("(");
				Map<Dim, List<Mbr>> scope = scope(parenthesized(), word.equals("EXCLUDE"), tok);
				boolean running = execute;
				if (scope == null)
				{
					// its members are not known: the block is only checked
					leftOut(word + " block", tok);
					// A FIX whose member functions this stub cannot evaluate turns off execution
					// for its whole block, so nothing inside is run; Essbase evaluates such member
					// functions and runs the block.
					execute = false;
				}
				scopes.addFirst(scope == null ? new HashMap<Dim, List<Mbr>>() : scope);
				block("END" + word);
				scopes.removeFirst();
				execute = running;
			}
			else if (word.equals("LOOP"))
			{
				// LOOP (count [, break]): checked once, run count times
				expectSym("(");
				int count;
				try
				{
					// Only the count before the first comma is used, and the break variable is
					// ignored, so the loop always runs the full count; in Essbase, a break
					// variable set to a nonzero value ends the LOOP early.
					count = Integer.parseInt(parenthesized().split(",")[0].trim());
				}
				catch (NumberFormatException e)
				{
					throw error("LOOP needs an integer count", tok);
				}
				boolean running = execute;
				execute = running && count > 0;
				int body = pos;
				for (int i = 0; i < (execute ? count : 1); i++)
				{
					pos = body;
					block("ENDLOOP");
				}
				execute = running;
			}
			else if (word.equals("IF"))
				throw error(word + " must be inside a member block", tok);
			else if (word.equals("SET") || word.equals("DATAEXPORT") || word.equals("CCONV") || word.equals("ARRAY"))
			{
				// SET commands are read and then ignored, so settings such as SET UPDATECALC or
				// SET AGGMISSG do not change how later statements run; Essbase applies each SET to
				// the statements after it.
				statement();
				leftOut(word + " command", tok);
			}
			else if (word.equals("VAR"))
				var(statement(), tok);
			else if (word.equals("CALC") || word.equals("AGG"))
				calc(word, statement(), tok);
			else if (word.equals("CLEARBLOCK"))
				clearBlock(statement(), tok);
			else if (word.equals("CLEARDATA"))
				clearData(statement(), tok);
			else if (word.equals("DATACOPY"))
				dataCopy(statement(), tok);
			else if (word.equals("RUNJAVA"))
				runJava(statement(), tok);
			else
			{
				pos--;
				memberStatement();
			}
		}
		if (end != null)
			throw error(end + " is missing", tokens.get(tokens.size() - 1));
	}

	/** the members of a FIX or EXCLUDE by dimension; null when a function gives members the stand-in cannot tell */
	private Map<Dim, List<Mbr>> scope(String members, boolean exclude, Tok at) throws EssException
	{
		List<Mbr> list;
		try
		{
			list = MemberSets.evaluate(db, members, cube.aliasTable, false);
		}
		catch (EssException e)
		{
			if (e.getNativeCode() == Server.ERR_UNSUPPORTED)
				return null;
			throw error(e.getMessage(), at);
		}
		Map<Dim, List<Mbr>> scope = new LinkedHashMap<Dim, List<Mbr>>();
		for (Mbr member : list)
		{
			if (member.dim.slot < 0)
				continue;
			if (!scope.containsKey(member.dim))
				scope.put(member.dim, new ArrayList<Mbr>());
			scope.get(member.dim).add(member);
		}
		if (exclude)
		{
			for (Map.Entry<Dim, List<Mbr>> entry : scope.entrySet())
			{
				List<Mbr> rest = entry.getKey().members();
				rest.removeAll(entry.getValue());
				entry.setValue(rest);
			}
		}
		return scope;
	}

	private void var(List<Tok> statement, Tok at) throws EssException
	{
		for (int i = 0; i < statement.size(); i++)
		{
			Tok name = statement.get(i);
			if (!name.kind.equals("word"))
				throw error("variable name expected", name);
			Double value = null;
			if (i + 2 < statement.size() && isSym(statement.get(i + 1), "="))
			{
				boolean negative = isSym(statement.get(i + 2), "-");
				Tok number = statement.get(i + (negative ? 3 : 2));
				if (!number.kind.equals("num"))
					throw error("number expected", number);
				value = Double.valueOf((negative ? "-" : "") + number.text);
				i += negative ? 3 : 2;
			}
			variables.put(name.text.toLowerCase(), value);
			if (i + 1 < statement.size() && !isSym(statement.get(++i), ","))
				throw error("unexpected " + statement.get(i).text, statement.get(i));
		}
	}

	private void calc(String word, List<Tok> statement, Tok at) throws EssException
	{
		for (Tok tok : statement)
		{
			if ((tok.kind.equals("word") || tok.kind.equals("str")) && !isWord(tok, "ALL") && !isWord(tok, "DIM")
					&& !isWord(tok, "FIRST") && !isWord(tok, "LAST") && !isWord(tok, "AVERAGE") && !isWord(tok, "TWOPASS")
					&& db.findDimension(tok.text) == null)
				throw error("unknown dimension [" + tok.text + "]", tok);
		}
		// CALC ALL, CALC DIM and AGG are only checked against the dimension names and write
		// nothing, whereas Essbase consolidates the named dimensions through the outline.
		leftOut(word + " " + text(statement) + " (consolidation)", at);
	}

	private static String text(List<Tok> statement)
	{
		StringBuilder text = new StringBuilder();
		for (Tok tok : statement)
			text.append(tok.kind.equals("str") ? "\"" + tok.text + "\"" : tok.text).append(' ');
		return text.toString().trim();
	}

	/** the cells that the FIX blocks reach */
	private boolean inScope(Mbr[] coordinate)
	{
		for (Map<Dim, List<Mbr>> scope : scopes)
		{
			for (Map.Entry<Dim, List<Mbr>> entry : scope.entrySet())
			{
				if (!entry.getValue().contains(coordinate[entry.getKey().slot]))
					return false;
			}
		}
		return true;
	}

	private void clearBlock(List<Tok> statement, Tok at) throws EssException
	{
		String kind = statement.size() == 1 ? statement.get(0).text.toUpperCase() : "";
		if (!Arrays.asList("ALL", "UPPER", "NONINPUT", "DYNAMIC", "EMPTY").contains(kind))
			throw error("CLEARBLOCK needs ALL, UPPER, NONINPUT, DYNAMIC or EMPTY", at);
		if (!execute)
			return;
		for (Iterator<String> it = db.cells.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			Mbr[] coordinate = db.decode(key);
			if (!inScope(coordinate))
				continue;
			// CLEARBLOCK EMPTY never sets clear here, so no cell is removed for it; Essbase
			// removes the blocks whose cells are all #Missing.
			boolean clear = kind.equals("ALL") || (kind.equals("NONINPUT") && db.calculated.contains(key));
			for (Mbr member : coordinate)
			{
				if (member.dim.storage != com.essbase.api.metadata.IEssDimension.EEssDimensionStorageType.SPARSE)
					continue;
				clear |= kind.equals("UPPER") && !member.children.isEmpty();
				clear |= kind.equals("DYNAMIC") && member.share == IEssMember.EEssShareOption.DYNAMIC_CALC_AND_STORE;
			}
			if (clear)
			{
				it.remove();
				db.calculated.remove(key);
			}
		}
	}

	/** a member or a cross-dimension reference a-&gt;b among the tokens from index */
	private List<Mbr> reference(List<Tok> statement, int[] index) throws EssException
	{
		List<Mbr> members = new ArrayList<Mbr>();
		while (true)
		{
			if (index[0] >= statement.size())
				throw error("member expected", statement.isEmpty() ? null : statement.get(statement.size() - 1));
			members.add(member(statement.get(index[0]++)));
			if (index[0] < statement.size() && isSym(statement.get(index[0]), "->"))
				index[0]++;
			else
				return members;
		}
	}

	private Mbr member(Tok tok) throws EssException
	{
		String name = tok.text;
		if (tok.kind.equals("var"))
		{
			name = db.variable(tok.text.substring(1));
			if (name == null)
				throw error("unknown substitution variable [" + tok.text + "]", tok);
			name = name.replace("\"", "");
		}
		else if (!tok.kind.equals("str") && !tok.kind.equals("word"))
			throw error("member expected instead of " + tok.text, tok);
		Mbr member = db.member(name, cube.aliasTable);
		if (member == null)
			throw error("unknown member [" + name + "]", tok);
		return member;
	}

	private void clearData(List<Tok> statement, Tok at) throws EssException
	{
		int[] index = { 0 };
		List<Mbr> members = reference(statement, index);
		if (index[0] != statement.size())
			throw error("unexpected " + statement.get(index[0]).text, statement.get(index[0]));
		if (!execute)
			return;
		for (Iterator<String> it = db.cells.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			Mbr[] coordinate = db.decode(key);
			if (inScope(coordinate) && matches(coordinate, members))
			{
				it.remove();
				db.calculated.remove(key);
			}
		}
	}

	private static boolean matches(Mbr[] coordinate, List<Mbr> members)
	{
		for (Mbr member : members)
		{
			if (member.dim.slot >= 0 && coordinate[member.dim.slot] != member)
				return false;
		}
		return true;
	}

	private void dataCopy(List<Tok> statement, Tok at) throws EssException
	{
		int[] index = { 0 };
		List<Mbr> from = reference(statement, index);
		if (index[0] >= statement.size() || !isWord(statement.get(index[0]++), "TO"))
			throw error("DATACOPY needs TO", at);
		List<Mbr> to = reference(statement, index);
		if (index[0] != statement.size())
			throw error("unexpected " + statement.get(index[0]).text, statement.get(index[0]));
		if (!execute)
			return;
		Map<String, Double> copies = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> cell : db.cells.entrySet())
		{
			Mbr[] coordinate = db.decode(cell.getKey());
			if (inScope(coordinate) && matches(coordinate, from))
			{
				for (Mbr member : to)
				{
					if (member.dim.slot >= 0)
						coordinate[member.dim.slot] = member;
				}
				copies.put(db.key(coordinate), cell.getValue());
			}
		}
		for (Map.Entry<String, Double> copy : copies.entrySet())
		{
			db.set(db.decode(copy.getKey()), copy.getValue(), false);
			written++;
		}
	}

	private void runJava(List<Tok> statement, Tok at) throws EssException
	{
		if (statement.isEmpty())
			throw error("RUNJAVA needs a class", at);
		String className = statement.get(0).text;
		List<String> args = new ArrayList<String>();
		for (Tok tok : statement.subList(1, statement.size()))
		{
			if (!isSym(tok, ","))
				args.add(tok.text);
		}
		if (!execute)
			return;
		try
		{
			Method main = Class.forName(className).getMethod("main", Context.class, String[].class);
			main.invoke(null, new Context(), args.toArray(new String[args.size()]));
		}
		catch (InvocationTargetException e)
		{
			throw error("RUNJAVA " + className + " failed: " + e.getCause(), at);
		}
		catch (Exception e)
		{
			throw error("RUNJAVA " + className + ": " + e, at);
		}
	}

	/** member = expression; a member block member ( ... ); or member; (a member formula) */
	private void memberStatement() throws EssException
	{
		Tok first = peek();
		List<Tok> head = new ArrayList<Tok>();
		while (peek() != null && !isSym(peek(), "(") && !isSym(peek(), "=") && !isSym(peek(), ";"))
			head.add(next("="));
		int[] index = { 0 };
		List<Mbr> target = reference(head, index);
		if (index[0] != head.size())
			throw error("unexpected " + head.get(index[0]).text, head.get(index[0]));
		Tok tok = next("=");
		if (isSym(tok, "("))
		{
			// The member block is skipped after its parentheses are matched, so its IF and ELSE
			// logic and its assignments never run; Essbase runs a member block for each cell in
			// the FIX.
			parenthesized();
			if (isSym(peek(), ";"))
				pos++;
			leftOut("member block of " + target, first);
			return;
		}
		if (isSym(tok, ";"))
		{
			// A bare member statement computes nothing here, while Essbase calculates that member
			// with the formula stored in the outline.
			leftOut("formula of " + target, first);
			return;
		}
		List<Tok> statement = statement();
		index[0] = 0;
		Expr expr = expression(statement, index);
		if (index[0] != statement.size())
			throw error("unexpected " + statement.get(index[0]).text, statement.get(index[0]));
		if (execute)
			assign(target, expr, first);
	}

	private Expr expression(List<Tok> statement, int[] index) throws EssException
	{
		Expr left = term(statement, index);
		while (index[0] < statement.size() && (isSym(statement.get(index[0]), "+") || isSym(statement.get(index[0]), "-")))
			left = operation(statement.get(index[0]++).text.charAt(0), left, term(statement, index));
		return left;
	}

	private Expr term(List<Tok> statement, int[] index) throws EssException
	{
		Expr left = factor(statement, index);
		while (index[0] < statement.size() && (isSym(statement.get(index[0]), "*") || isSym(statement.get(index[0]), "/")))
			left = operation(statement.get(index[0]++).text.charAt(0), left, factor(statement, index));
		return left;
	}

	private static Expr operation(char op, Expr left, Expr right)
	{
		Expr expr = new Expr();
		expr.op = op;
		expr.left = left;
		expr.right = right;
		return expr;
	}

	private Expr factor(List<Tok> statement, int[] index) throws EssException
	{
		if (index[0] >= statement.size())
			throw error("value expected", statement.isEmpty() ? null : statement.get(statement.size() - 1));
		Tok tok = statement.get(index[0]);
		Expr expr = new Expr();
		if (isSym(tok, "-"))
		{
			index[0]++;
			return operation('-', number(0d), factor(statement, index));
		}
		if (isSym(tok, "("))
		{
			index[0]++;
			expr = expression(statement, index);
			if (index[0] >= statement.size() || !isSym(statement.get(index[0]++), ")"))
				throw error(") is missing", tok);
			return expr;
		}
		if (tok.kind.equals("num"))
		{
			index[0]++;
			return number(Double.valueOf(tok.text));
		}
		if (tok.kind.equals("missing"))
		{
			index[0]++;
			return expr;
		}
		if (tok.kind.equals("func"))
		{
			index[0]++;
			int level = 0;
			do
			{
				if (index[0] >= statement.size())
					throw error(") is missing", tok);
				Tok t = statement.get(index[0]++);
				level += isSym(t, "(") ? 1 : isSym(t, ")") ? -1 : 0;
			}
			while (level > 0);
			expr.function = tok.text;
			return expr;
		}
		if (tok.kind.equals("word") && variables.containsKey(tok.text.toLowerCase()))
		{
			index[0]++;
			return number(variables.get(tok.text.toLowerCase()));
		}
		if (tok.kind.equals("var"))
		{
			String value = db.variable(tok.text.substring(1));
			if (value != null && Server.typed(value) instanceof Double)
			{
				index[0]++;
				return number((Double) Server.typed(value));
			}
		}
		expr.reference = reference(statement, index);
		return expr;
	}

	private static Expr number(Double value)
	{
		Expr expr = new Expr();
		expr.number = value;
		return expr;
	}

	private static String function(Expr expr)
	{
		if (expr == null)
			return null;
		if (expr.function != null)
			return expr.function;
		String left = function(expr.left);
		return left != null ? left : function(expr.right);
	}

	private void assign(List<Mbr> target, Expr expr, Tok at) throws EssException
	{
		String function = function(expr);
		if (function != null)
		{
			// An assignment that contains any @ function is left out as a whole, so its target
			// cells keep their old values; Essbase computes its calculation functions.
			leftOut("assignment to " + target + " with the function " + function, at);
			return;
		}
		// the members of each base dimension the assignment runs over
		List<List<Mbr>> axes = new ArrayList<List<Mbr>>();
		for (Dim dim : db.baseDims)
		{
			List<Mbr> members = null;
			for (Mbr member : target)
			{
				if (member.dim == dim)
					members = Arrays.asList(member);
			}
			for (Iterator<Map<Dim, List<Mbr>>> it = scopes.iterator(); members == null && it.hasNext();)
				members = it.next().get(dim);
			axes.add(members != null ? members : dim.level0());
		}
		int[] index = new int[axes.size()];
		Mbr[] coordinate = new Mbr[axes.size()];
		for (List<Mbr> axis : axes)
		{
			if (axis.isEmpty())
				return;
		}
		while (true)
		{
			for (int i = 0; i < coordinate.length; i++)
				coordinate[i] = axes.get(i).get(index[i]);
			db.set(coordinate.clone(), evaluate(expr, coordinate), false);
			written++;
			int i = 0;
			while (i < index.length && ++index[i] == axes.get(i).size())
				index[i++] = 0;
			if (i == index.length)
				return;
		}
	}

	private Double evaluate(Expr expr, Mbr[] coordinate)
	{
		if (expr.op == 0)
		{
			if (expr.reference == null)
				return expr.number;
			Mbr[] cell = coordinate.clone();
			for (Mbr member : expr.reference)
			{
				if (member.dim.slot >= 0)
					cell[member.dim.slot] = member;
			}
			return db.value(cell);
		}
		Double a = evaluate(expr.left, coordinate);
		Double b = evaluate(expr.right, coordinate);
		if (expr.op == '+' || expr.op == '-')
		{
			if (a == null && b == null)
				return null;
			double x = a == null ? 0 : a, y = b == null ? 0 : b;
			return expr.op == '+' ? x + y : x - y;
		}
		if (a == null || b == null || (expr.op == '/' && b == 0))
			return null;
		return expr.op == '*' ? a * b : a / b;
	}
}
