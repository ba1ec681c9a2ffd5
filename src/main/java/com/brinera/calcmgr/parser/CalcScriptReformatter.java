/*
 * Turns calc script text into either reindented text or text where each token is wrapped in a
 * markup tag chosen by its token kind. actions cleans the input and parses it with one of three
 * grammar entry points. It then reformats, colorizes, or reformats, reparses and colorizes, and
 * sends parse failures to hiLiteError. Reformatting walks the parse tree recursively: each node's
 * token range is emitted in order, and each child subtree is handed to a recursive call when its
 * first token is reached. The static nodeHelper table, indexed by node id, decides where newlines
 * and indentation go. Colorizing walks the flat token chain instead.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParseConstants;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParseTreeConstants;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.calcscript.Token;

import java.io.StringReader;

public class CalcScriptReformatter extends ScriptReformatter{
	/**
	 * Token kinds are resolved at class load by looking up their quoted images, so these constants
	 * follow the generated token table.
	 */
	private static final int SEMICOLON = getID("\";\"");
	private static final int RGT_PARAN = getID("\")\"");
	private static final int COMMA = getID("\",\"");
	/**
	 * Returns the index in tokenImage whose entry equals token, which is that token's kind; the
	 * images are stored with their quotes, hence arguments like "\";\"". A missing image throws,
	 * which makes class initialization fail.
	 */
	private static int getID(String token){
		for (int i=0; i < CLBParseConstants.tokenImage.length; i++)
			if(CLBParseConstants.tokenImage[i].equals(token))
				return i;
		throw new RuntimeException("Invalid Token String");
	}
	
	/**
	 * Unit of indentation added per nesting level when a node indents its children, and removed
	 * again by outdent nodes.
	 */
	String oneIndent;
	public CalcScriptReformatter(String indent){
		oneIndent = indent;
	}
	

  public static String actions(boolean escape, int action, String script) {
    script = cleanupScript(script, escape);
    CLBParse parser;
    SimpleNode root = null;
    String retval;
    // bit 8: script component, bit 4: calc statements, bit 0x10: show errors; low two bits select the action
    boolean scriptComp = (action & 8) > 0, calcStm = (action & 4) > 0, showErr = (action & 0x10)>0;
    // After masking, action is 0 to 3: 1 reformats, 2 colorizes, 3 reformats and then colorizes
    // the reparsed result, and 0 yields null. For example 0x15 means show errors, calc statements,
    // reformat.
    action &= 3;
    
    // The same entry point is chosen again in case 3, so the reformatted text is reparsed with the
    // grammar rule it was produced from.
    parser = new CLBParse(new StringReader(script));
    try {
      if (scriptComp)
        root = parser.scriptComponentForEdit();
      else if (calcStm)
        root = parser.calcstatements();
      else
        root = parser.Input();
    } catch (Throwable e) {
      if (e instanceof ParseException) {
    	  ParseException pe = (ParseException) e;
    	  // currentToken.next is the token the parser failed on; its 1-based line and column
    	  // positions are shifted to 0-based for hiLiteError.
    	  int beginline = pe.currentToken.next.beginLine-1;
          int endline = pe.currentToken.next.endLine-1;
          int beginCol = pe.currentToken.next.beginColumn-1;
          int endCol = pe.currentToken.next.endColumn-1;
          return hiLiteError(escape, script, showErr, pe.getMessage(), beginline, endline, beginCol, endCol);
      }
      
      // Errors other than ParseException carry no token position, so a fixed wide line and column
      // range is passed instead.
      return hiLiteError(escape, script, showErr, e.getMessage(), 0,999,0,999);
      
    }
    CalcScriptReformatter reformatter = null;
    // Only the reformatting actions need an instance; for action 2 reformatter stays null and is
    // never used.
    if(action == 3 || action == 1 )
    	reformatter = new CalcScriptReformatter("    ");
    switch (action) {
    case 1:
      // For calc statements the buffer starts with a space. Because it is then non-empty, the
      // first node with newLine already gets a line break and indent.
      retval = reformatter.reformat(new StringBuilder(calcStm?" ":""),root, "").toString();
      if(escape)
        retval = escape(retval, null);
      break;
    case 2:
      retval = colorize(root, escape);
      break;
    case 3:
      String reformatted = reformatter.reformat(new StringBuilder(calcStm?" ":""),root, "").toString();
      // The reformatted text is parsed again so that colorize works on tokens whose images and
      // special tokens match the new layout.
      parser = new CLBParse(new StringReader(reformatted));
      try {
        if (scriptComp)
          root = parser.scriptComponentForEdit();
        else if (calcStm)
            root = parser.calcstatements();
        else
          root = parser.Input();
      } catch (Exception e) {
          // A failed reparse returns null rather than highlighting, since the error would lie in
          // generated text, not in the user's script.
          return null;
      }
      retval = colorize(root, escape);
      break;
    default:
      retval = null;
    }
    
    // CRLF is first collapsed to LF so the second replace cannot produce "\r\r\n". For example
    // "a\r\nb\nc" becomes "a\r\nb\r\nc".
    if (retval != null) {
      retval = retval.replace("\r\n", "\n");
      retval = retval.replace("\n", "\r\n");
    }
    return retval;
  }
  
  /**
   * Emits every token from root.first_token to the end of the token chain, not just to
   * root.last_token, each with its preceding special tokens. When escaping, one scratch builder is
   * shared by all escape calls.
   */
  public static String colorize(SimpleNode root, boolean escape){
  	StringBuilder retval = new StringBuilder();
  	StringBuilder escbuff=null;
  	if (escape)
  		escbuff= new StringBuilder();
    StringBuilder special;
  	Token curr=root.first_token, currSpec;
  	while(curr != null){
  	  if(curr.specialToken!=null){
        special=new StringBuilder();
        currSpec = curr.specialToken;
        while(currSpec != null){
        	// specialToken links run backwards from the token, so inserting each at position 0
        	// puts them back in source order.
        	special.insert(0, colorToken(currSpec.image,currSpec.kind,escape, escbuff));
          currSpec = currSpec.specialToken;
        }
          
        retval.append(special);
  	  }
      retval.append(colorToken(curr.image,curr.kind,escape, escbuff));
  	  curr = curr.next;
  	}
  	  return retval.toString();
  }
  
  /**
   * Maps a token kind to an index into tags; kinds not listed keep tag -1 and are returned
   * unwrapped. For example kind 58 is a string, index 3, so "x" becomes "<s>x</s>".
   */
  private static String colorToken(String image, int kind, boolean escape, StringBuilder escbuff){
  	String[] tags = {"b","u","i","s","a","dfn"};
  
  // Each category value is an index into tags.
  int var = 4, string = 3, comment = 2, func=1, kwd=0, syscom=5, tag=-1;
  switch(kind){
  case 3:
  case 4:
  case 5:
  case 6:
  case 7:
  case 8:
  case 9:
	tag = syscom;
  	break;
  case 10:
  case 11:
  case 12:
  case 13:
  case 14:
  case 15:
  case 16:
  case 17:
  case 18:
  case 19:
  case 20:
  case 21:
  case 22:
  case 23:
  case 24:
  case 25:
  case 26:
  case 27:
  case 28:
  case 29:
  case 30:
  case 31:
  case 32:
  case 33:
  case 34:
  case 35:
  case 36:
  case 37:
  case 38:
  case 39:
  case 40:
  case 41:
  case 42:
  case 43:
  case 44:
  case 71:
  case 72:
  case 73:
  case 78:
  case 79:
  case 80:
  case 81:
  case 82:
  case 83:
  case 99:
  case 100:
  case 101:
  case 104:
  case 105:
  case 106:
  case 107:
  case 108:
  case 109:
  case 110:
  case 111:
  case 112:
  case 113:
  case 114:
  case 115:
  case 116:
  case 117:
  case 118:
  case 119:
  case 120:
  case 121:
  case 122:
  case 123:
  case 124:
  case 125:
  case 126:
  case 127:
  case 129:
  case 130:
  case 131:
  case 133:
	  tag = kwd;
  	break;
  // comment tokens; those carrying system markers are shown as system comments
  case 51:
  case 54:
	  // The same comment kinds are tagged as system comments when any marker checked by
	  // containsSysCom appears in the text.
	  if (containsSysCom(image)) {
		  tag = syscom;
	  } else 
		  tag = comment;
  	break;
  case 58:
	  tag = string;
	  break;
  case 62:
  case 65:
  case 66:
  case 68:
	  tag = var;
	  break;
  case 74:
  case 75:
  case 76:
  case 77:
  case 84:
  case 85:
  case 86:
  case 87:
  case 88:
  case 89:
  case 90:
  case 91:
  case 92:
  case 95:
  case 96:
  case 97:
  case 98:
  case 102:
  case 103:
	  tag = kwd;
  	break;
  case 144:
  case 145:
	  tag = func;
      break;
  
  default:
	  break;
  
  
  }
  // Escaping happens before wrapping, so the added tag markup is never escaped.
  if(escape)
  	 image = escape(image, escbuff);
  // Empty images are left bare so no empty tag pair is produced.
  if(tag >=0 && image.length() >0)
  	image = "<"+tags[tag]+">"+image+"</"+tags[tag]+">";
  return image;
  	
  }
  /**
   * Uses four spaces per indent level.
   */
  public static String reformat(String script) {
    return reformat(script, "    ");
  }
  
  /**
   * Parses with the Input rule only. On a ParseException the script is returned unchanged; other
   * exceptions propagate.
   */
  public static String reformat(String script, String indent) {
    CalcScriptReformatter reformatter = new CalcScriptReformatter(indent);
    CLBParse parser = new CLBParse(new StringReader(script));
    SimpleNode root = null;
    try {
      root = parser.Input();
    } catch (ParseException e) {
      return script;
    }
    return reformatter.reformat(new StringBuilder(),root, "").toString();
  }

  /**
   * Layout rule for one parse tree node id. newLine starts the node on a fresh line at the current
   * indent, and indentchildren hands children one more oneIndent. firstLastMatchIndent puts the
   * node's last token on its own line at the node's indent. outdent strips one oneIndent before
   * the node, and leaveAsIs copies the node's text with comments unchanged.
   */
  public static class FormatNode {
	  /**
	   * Parse tree node id; also the slot this rule occupies in nodeHelper.
	   */
	  int type;
	  boolean newLine;
	  boolean indentchildren;
	  boolean firstLastMatchIndent=false;
	  boolean outdent=false;
	  boolean leaveAsIs=false;
    
	  
	  
	public FormatNode(int type, boolean newLine, boolean indentchildren,
				boolean firstLastMatchIndent, boolean outdent, boolean leaveAsIs) {
		this(type, newLine, indentchildren, firstLastMatchIndent, outdent);
		this.leaveAsIs = leaveAsIs;
	}
	public FormatNode(int type, boolean newLine, boolean indentchildren,
			boolean firstLastMatchIndent, boolean outdent) {
		this(type, newLine, indentchildren, firstLastMatchIndent);
		this.outdent = outdent;
	}
	
	/**
	 * Used for inspecting rules; prints the node name, not the numeric id.
	 */
	@Override
	public String toString() {
		return CLBParseTreeConstants.jjtNodeName[type]+" " + (newLine?"newLine ":" ") + (indentchildren?"indent children":"");
	}
	FormatNode(int type, boolean newLine, boolean indentchildren,
				boolean firstLastMatchIndent) {
		this(type, newLine, indentchildren);
	    this.firstLastMatchIndent = firstLastMatchIndent;
	}
	
	FormatNode(int type, boolean newLine, boolean indentchildren) {
	      this.type = type;
	      this.newLine = newLine;
	      this.indentchildren = indentchildren; 
	}
  }

  // formatting rules indexed by parse tree node id
  private static FormatNode[] nodeHelper = new FormatNode[CLBParseTreeConstants.jjtNodeName.length];
  static {
    // indentchildren is false, so every entry passing that name does not indent. Only entries with
    // a literal true indent their children, such as 8, 57, 58 and 76.
    boolean newLine=true;
    boolean indentchildren=false;
    boolean firstLastMatchIndent=true;
    boolean leaveAsIs=true;
    // Node ids with no entry here stay null in nodeHelper, and reformat then copies those nodes as
    // is.
    FormatNode[] holder = { 
        new FormatNode(0 , false, false), 
        new FormatNode(1 , false, false), 
        new FormatNode(2 , false, indentchildren, firstLastMatchIndent, false, false), 
        new FormatNode(3 , newLine, false, firstLastMatchIndent), 
        new FormatNode(4 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(5 , false, indentchildren, firstLastMatchIndent), 
        new FormatNode(6 , false, indentchildren, firstLastMatchIndent, false, leaveAsIs), 
        new FormatNode(7 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(8 , true, true, true), 
        new FormatNode(9 , false, indentchildren, firstLastMatchIndent), 
        new FormatNode(10 , false, false), 
        new FormatNode(11 , newLine, indentchildren), 
        new FormatNode(16 , newLine, indentchildren), 
        new FormatNode(17 , newLine, indentchildren), 
        new FormatNode(18 , false, indentchildren), 
        new FormatNode(19 , false, indentchildren), 
        new FormatNode(20 , false, indentchildren), 
        new FormatNode(21 , false, indentchildren), 
        new FormatNode(22 , false, indentchildren), 
        new FormatNode(23 , false, indentchildren), 
        new FormatNode(24 , false, indentchildren), 
        new FormatNode(25 , false, indentchildren), 
        new FormatNode(26 , newLine, indentchildren), 
        new FormatNode(27 , newLine, indentchildren), 
        new FormatNode(28 , newLine, indentchildren), 
        new FormatNode(29 , false, indentchildren), 
        new FormatNode(30 , newLine, indentchildren), 
        new FormatNode(31 , newLine, indentchildren), 
        new FormatNode(32 , newLine, indentchildren), 
        new FormatNode(33 , newLine, indentchildren), 
        new FormatNode(34 , newLine, indentchildren), 
        new FormatNode(35 , newLine, indentchildren), 
        new FormatNode(36 , newLine, indentchildren), 
        new FormatNode(37 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(38 , newLine, indentchildren), 
        new FormatNode(39 , false, indentchildren), 
        new FormatNode(40 , false, indentchildren), 
        new FormatNode(41 , false, indentchildren), 
        new FormatNode(42 , false, indentchildren), 
        new FormatNode(43 , false, indentchildren), 
        new FormatNode(44 , false, indentchildren), 
        new FormatNode(45 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(46 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(47 , false, indentchildren), 
        new FormatNode(48 , false, indentchildren), 
        new FormatNode(49 , false, indentchildren), 
        new FormatNode(50 , false, indentchildren), 
        new FormatNode(51 , newLine, indentchildren), 
        new FormatNode(52 , false, indentchildren), 
        new FormatNode(53 , false, indentchildren), 
        new FormatNode(54 , false, indentchildren), 
        new FormatNode(55 , false, indentchildren), 
        new FormatNode(56 , false, indentchildren), 
        new FormatNode(57 , false, true), 
        new FormatNode(58 , false, true), 
        new FormatNode(59 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(60 , false, indentchildren), 
        new FormatNode(61 , false, indentchildren), 
        new FormatNode(62 , false, indentchildren), 
        new FormatNode(63 , false, indentchildren), 
        new FormatNode(64 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(65 , false, indentchildren), 
        new FormatNode(66 , false, indentchildren), 
        new FormatNode(67 , false, indentchildren), 
        new FormatNode(68 , true, false), 
        new FormatNode(69 , newLine, indentchildren), 
        new FormatNode(70 , false, false), 
        new FormatNode(71 , false, indentchildren), 
        new FormatNode(72 , false, indentchildren), 
        new FormatNode(73 , false, indentchildren), 
        new FormatNode(74 , false, indentchildren), 
        new FormatNode(75 , false, indentchildren), 
        new FormatNode(76 , false, true), 
        new FormatNode(77 , true, false), 
        new FormatNode(78 , false, false), 
        new FormatNode(79 , false, indentchildren), 
        new FormatNode(80 , false, false), 
        new FormatNode(81 , newLine, indentchildren, firstLastMatchIndent), 
        new FormatNode(82 , true, false, true, false), 
        new FormatNode(87 , false, indentchildren), 
        new FormatNode(88 , false, indentchildren), 
        new FormatNode(89 , false, false), 
        new FormatNode(90 , false, indentchildren), 
        new FormatNode(91 , false, indentchildren), 
        new FormatNode(92 , false, indentchildren), 
        new FormatNode(93 , false, indentchildren), 
        new FormatNode(94 , false, indentchildren), 
        new FormatNode(95 , false, indentchildren), 
        new FormatNode(96 , false, indentchildren), 
        new FormatNode(97 , false, indentchildren), 
        new FormatNode(98 , false, indentchildren), 
        new FormatNode(99 , false, indentchildren), 
        new FormatNode(100 , false, indentchildren), 
        new FormatNode(101 , false, indentchildren), 
        new FormatNode(102 , false, indentchildren), 
        new FormatNode(103 , false, indentchildren), 
        new FormatNode(104 , false, indentchildren), 
        new FormatNode(105 , false, indentchildren), 
        new FormatNode(106 , false, indentchildren), 
        new FormatNode(107 , false, indentchildren), 
        new FormatNode(108 , false, indentchildren), 
        new FormatNode(109 , false, indentchildren), 
        new FormatNode(110 , false, indentchildren), 
        new FormatNode(111 , false, indentchildren), 
        new FormatNode(112 , true, indentchildren), 
        new FormatNode(113 , false, indentchildren), 
        new FormatNode(114 , true, indentchildren), 
        new FormatNode(115 , false, indentchildren), 
        new FormatNode(116 , false, indentchildren), 
        new FormatNode(117 , false, indentchildren), 
        new FormatNode(119 , false, indentchildren), 
        new FormatNode(120 , false, indentchildren), 
        new FormatNode(121 , false, indentchildren), 
        new FormatNode(122 , false, indentchildren), 
        new FormatNode(123 , false, indentchildren)
        };
    // Entries are placed by their type, not by their position in holder; a type beyond the node
    // name table is skipped.
    for (int i = 0; i<holder.length; i++){
    	if( holder[i].type < nodeHelper.length)
    		nodeHelper[holder[i].type] = holder[i];
    }
        
        
  }//end nodehelper instantiation
  /**
   * Appends curr to buffer by walking its tokens from first_token to last_token. When the walk
   * reaches the first token of the next child, that child is formatted recursively and the walk
   * resumes after the child's last token. Children are therefore consumed strictly in order, and
   * the tokens between them belong to curr. Returns the same buffer.
   */
  public StringBuilder reformat(StringBuilder buffer, SimpleNode curr, String indent) {
    FormatNode help = nodeHelper[curr.getId()];
    boolean tokenApended;
    // Nodes without a rule, or marked leaveAsIs, are copied verbatim including their comments, and
    // none of their children are reformatted.
    if (help == null || help.leaveAsIs) {
      buffer.append(curr.toStringWithComments());
      return buffer;
    } else {
      // Outdent needs indent to contain oneIndent. With indent "        " and oneIndent "    ",
      // lastIndexOf gives 4 and indent becomes "    "; a result of -1 would make substring throw.
      if(help.outdent){
        indent = indent.substring(0, indent.lastIndexOf(oneIndent));
      }
      // The length check keeps output from starting with a blank line.
      if (help.newLine && buffer.length() > 0) {
        buffer.append("\n");
        buffer.append(indent);
      }
    }
    int currKid = 0;
    SimpleNode child = null;
    if (curr.jjtGetNumChildren() > 0)
      child = (SimpleNode) curr.jjtGetChild(currKid);

    Token cur = curr.first_token;
    String special;
    tokenApended=false;
    // A node with no tokens emits nothing beyond the newline above.
    if (!curr.hasTokens()) {
      cur = null;
    }
    while (cur != null) {
      // Only a child that owns tokens is recursed into; a tokenless child is never matched, so it
      // blocks later children from being matched.
      if (child != null && cur == child.first_token && child.hasTokens()){
        reformat(buffer, child, help.indentchildren ? indent + oneIndent
                  : indent);
        // Jumping to the child's last token lets the advance at the end of the loop move past the
        // whole child.
        cur = child.last_token;
        tokenApended=true;
        currKid++;
        if (currKid < curr.jjtGetNumChildren())
          child = (SimpleNode) curr.jjtGetChild(currKid);
        else
          child = null;
      } else {
        special="";
        if(cur.specialToken != null){
        	boolean commentFound=false;
        	Token curSpec = cur.specialToken;
        	// Walks the special tokens backwards, prepending each kept one, so the result is in
        	// source order. Whitespace and other special kinds are dropped and replaced by the
        	// formatter's own spacing.
        	while(curSpec != null){
        		// keep only comment tokens among the special tokens
        		if(curSpec.kind == 54){
        			commentFound = true;
        			special = curSpec.image+special;
        		}
        		curSpec = curSpec.specialToken;
        	}
        	if (!commentFound)
        		special = "";
        }
        // The last token of a firstLastMatchIndent node, such as a closing keyword, goes on its
        // own line at the node's indent.
        if (cur == curr.last_token && help.firstLastMatchIndent){
          buffer.append('\n');
          buffer.append(indent);
        } else if (tokenApended && (cur.kind == SEMICOLON || cur.kind == RGT_PARAN || cur.kind == COMMA || cur.kind == 135)){
          removeTrailingWS(buffer);
        }
        if(special.length() > 0){
        	buffer.append(special);
	        // A comment ahead of the node's first token is followed by a line break when this
	        // node, or an enclosing node starting at the same token, starts on a new line. The
	        // code then still begins on its own indented line.
	        if(cur == curr.first_token && parentNewLine(curr, cur)){
	        	buffer.append("\n");
	        	buffer.append(indent);
	        }
        	// A comment that ends in a newline leaves the cursor at column 0, so the indent is
        	// restored.
        	if(special.endsWith("\n"))
	        	buffer.append(indent);
        }
        buffer.append(cur.image);
        tokenApended=true;
        // Every token is followed by a space except these kinds and the semicolon; the space is
        // later trimmed by removeTrailingWS where needed.
        if(cur.kind != 135 && cur.kind != 145 &&
        		cur.kind != SEMICOLON && cur.image != null && cur.image.length() > 0)
        	buffer.append(" ");
        
      }
      // Stopping at last_token keeps the walk within this node even though the token chain
      // continues.
      if (cur == curr.last_token)
        cur = null;
      else
        cur = cur.next;
    }
    return buffer;
  }

	/**
	 * Returns true if curr, or an ancestor that begins at the same token cur, has a newLine rule.
	 * The recursion climbs only while the parent starts at cur.
	 */
	private boolean parentNewLine(SimpleNode curr, Token cur) {
		FormatNode help = nodeHelper[curr.getId()];
		if(help.newLine)
			return true;
		if(((SimpleNode)curr.jjtGetParent()).first_token == cur)
			return parentNewLine((SimpleNode)curr.jjtGetParent(), cur);
		return false;
	}
	
	/**
	 * Truncates the buffer just after its last character that is not a space, newline, carriage
	 * return, tab or backspace. For example "a ;  \n" becomes "a ;". A buffer made only of these
	 * characters is left unchanged.
	 */
	private void removeTrailingWS(StringBuilder buffer) {
		int i = buffer.length() - 1;
		int last = -1;
		// last stays -1 until the first non-whitespace character from the end is found; that ends
		// the loop.
		while (i >= 0 && last == -1) {
			switch (buffer.charAt(i)) {
			case ' ':
			case '\n':
			case '\r':
			case '\t':
			case 0x8:
				break;
			default:
				last = i + 1;
			}
			i--;
		}
		if(last != -1){
			buffer.setLength(last);
		}
	}
  /**
   * Comment prefixes whose presence marks a comment token as a system comment.
   */
  private final static String dimstart="/*DIM:";
  private final static String captionComment="/*CAPTION:";
  private final static String idComment="/*ID:";
  private final static String nameComment="/*NAME:";
  private final static String RefIDComment="/*REF_ID:";
  private final static String disabledComment="/*DISABLED:";
  /**
   * True if any of the six markers appears anywhere in the text, not only at its start.
   */
  private static boolean containsSysCom(String comments){
	  if(comments.indexOf(captionComment) < 0 && 
			   comments.indexOf(idComment) < 0 &&
			   comments.indexOf(dimstart) < 0 &&
			   comments.indexOf(RefIDComment) < 0 &&
			   comments.indexOf(disabledComment) < 0 &&
			   comments.indexOf(nameComment) < 0)
		  return false;
	  return true;
  }

}
