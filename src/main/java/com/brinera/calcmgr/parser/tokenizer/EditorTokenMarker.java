/*
 * Scans one piece of text character by character as a state machine whose state is an EditorToken
 * id. It builds a linked list of ScanToken runs, each carrying an offset, a length, an id and the
 * style EditorSettings gives that id. Words are matched against a table that readTokens loads from
 * the class's own resource bundle, with the bundle values turned into ids by EditorToken.getToken.
 * Subclasses steer the scan through operators, the comment flags and the protected hooks. toHTML
 * runs scanToken and renders each run with a running line number.
 */
package com.brinera.calcmgr.parser.tokenizer;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class EditorTokenMarker {

	/**
	 * Keys are the upper-cased bundle keys. The table must be loaded through readTokens before
	 * isToken or scanToken perform a lookup, because both use it directly.
	 */
	protected Map<String,EditorToken>  tokens=null;
	/**
	 * lastOffset is the start of text not yet emitted as a run. lastKeyword is the start of the
	 * word being collected for table lookup.
	 */
	protected int lastOffset;
	protected int lastKeyword;
	/**
	 * startToken and curToken are the head and tail of the list being built; scanToken resets both
	 * on each call.
	 */
	protected ScanToken startToken=null;
	protected ScanToken curToken=null;
	/**
	 * Null counts as not allowed.
	 */
	protected Boolean	allowSlashComment=null;
	protected Boolean	allowHyphenComment=null;
	/**
	 * Unlike the other scan fields, this is not reset by scanToken, so a disabled region can
	 * continue into the next call.
	 */
	protected boolean inDisableText=false;

	/**
	* Loads the token table from this class's resource bundle, once.
	*/
	protected void readTokens(){
		if(tokens==null){
			tokens=new CHashMap<>();
			// getClass() means a subclass loads the bundle named after itself rather than this
			// class.
			ResourceBundle	resources=ResourceUtils.getBundle(getClass(),Locale.ENGLISH);
			Enumeration<String>	keys=resources.getKeys();
			while(keys.hasMoreElements()){
				String	key=keys.nextElement();
				String	uKey=key.toUpperCase();
				tokens.put(uKey,new EditorToken(uKey,EditorToken.getToken(resources.getString(key))));
			}
		}
	}

	public boolean isToken(String text){
		if(!Util.isEmpty(text))
			return tokens.get(text)!=null;
		else
			return false;
	}

	/**
	 * Characters that form OPERATOR runs. When null, no character starts an operator run.
	 */
	protected String operators = null;

	public ScanToken scanToken(String text){
		return scanToken(text,EditorToken.NULL);
	}
	/**
	 * token is the state the scan starts in, for example COMMENT to continue a block comment from
	 * earlier text. A start state with no case below, such as KEYWORD, throws InternalError.
	 * Throughout, i-- followed by a state change makes the current character be examined again
	 * under the new state.
	 */
	public ScanToken scanToken(String text,byte token){
		int offset=0;
		int	length=text.length();
		int varCount=0;
		boolean	backslash=false;
		char	c;
		boolean period=false;
		boolean alpha=false;
		
		lastOffset=offset;
		lastKeyword=offset;
		startToken=null;
		curToken=null;
		
loop:	for(int i = offset;i<length;i++){
			int nextIndex = i + 1;
			c = text.charAt(i);
			char nextChar=nextIndex<length?text.charAt(nextIndex):0;
			// A backslash only toggles the escape flag and skips every state check. Only LITERAL
			// and the opening cases of the NULL state look at the flag.
			if(c=='\\'){
				backslash = !backslash;
			}else if(token==EditorToken.OPERATOR && operators!=null){
				if (operators.indexOf(c, 0) < 0) {
					addToken(lastOffset, i - lastOffset, EditorToken.OPERATOR);
					lastKeyword=i;
					lastOffset=i;
					token = EditorToken.NULL;
					i--;
				}
			}else{
				switch (token) {
				// "12.5+" stays NUMBER through the digits and one period, and '+' emits "12.5". A
				// letter or '_' turns the text into a word instead: "12ab" produces no NUMBER run.
				// A second period does the same.
				case EditorToken.NUMBER:{
						if(c=='.'){
							if(period){
								token=EditorToken.NULL;
								alpha=true;
								i--;
							}else
								period=true;
						}else if(!Character.isDigit(c)){
							if(!Character.isLetter(c) && c!='_'){
								addToken(lastOffset,i-lastOffset,EditorToken.NUMBER);
								lastKeyword=i;
								lastOffset=i;
								alpha=false;
								token=EditorToken.NULL;
								i--;
							}else{
								token=EditorToken.NULL;
								alpha=true;
								i--;
							}
						}
						break;
					}		
				// Entered after '+' or '-'. A following digit makes the sign part of the number,
				// so "-5" becomes one NUMBER run.
				case EditorToken.UNARYOP:{
						if(!Character.isDigit(c)){
							token=EditorToken.NULL;
							alpha=true;
							i--;
						}else{
							period=false;
							token=EditorToken.NUMBER;
						}	
						break;
					}
				// Braces nest: for "{a{b}}" varCount goes 1, 2, 1, 0, giving one VARIABLE run of
				// six characters. A newline ends the run as a NULL run.
				case EditorToken.VARIABLE: {	//{..}
						backslash = false;
						if (c == '}') {
							varCount--;
							if (varCount <= 0) {
								token = EditorToken.NULL;
								addToken(lastOffset, nextIndex - lastOffset, EditorToken.VARIABLE);
								lastKeyword = nextIndex;
								lastOffset = nextIndex;
							}
						}else if(c=='{'){
							varCount++;
						}else if(c=='\n'){
							varCount--;
							token = EditorToken.NULL;
							addToken(lastOffset, nextIndex - lastOffset, token);
							token = EditorToken.NULL;
							lastKeyword = nextIndex;
							lastOffset = nextIndex;
						}
						break;
					}
				case EditorToken.DTP: {	//[..]
						backslash = false;
						if (c == ']') {
							token = EditorToken.NULL;
							addToken(lastOffset, nextIndex - lastOffset, EditorToken.DTP);
							lastKeyword = nextIndex;
							lastOffset = nextIndex;
						}else if(c=='\n'){
							token = EditorToken.NULL;
							addToken(lastOffset, nextIndex - lastOffset, token);
							token = EditorToken.NULL;
							lastKeyword = nextIndex;
							lastOffset = nextIndex;
						}
						break;
					}
				// Closes only on "]]" and consumes both brackets: "[[x]]" becomes one run of five
				// characters. Newlines do not end it.
				case EditorToken.PLAN_EXPR: {	//[[..]]
						backslash = false;
						if (c == ']' && nextChar==']') {
							token = EditorToken.NULL;
							i++;nextIndex++;
							addToken(lastOffset, nextIndex - lastOffset, EditorToken.PLAN_EXPR);
							lastKeyword = nextIndex;
							lastOffset = nextIndex;
						}
						break;
					}
				case EditorToken.COMMENT: {
						backslash = false;
						if (c == '*' && length - i > 1) {
							if (text.charAt(nextIndex) == '/') {
								i++;
								addToken(lastOffset, (i + 1) - lastOffset, EditorToken.COMMENT);
								token = EditorToken.NULL;
								lastOffset = lastKeyword = i + 1;
							}
						}
						break;
					}
					// The trimmed line must begin with the apostrophe, so only comments opened by
					// a single quote can carry the BEGIN and END markers. Lines from BEGIN through
					// END are emitted with the VARIABLE id while the state stays COMMENT2.
					// lastOffset is left on the newline, so the newline becomes part of the next
					// run.
					case EditorToken.COMMENT2: {
						if (c == '\n') {
							String t=text.substring(lastOffset,i).trim();
							if(!inDisableText){
								int index = t.indexOf("'GRAPHICAL CONVERSION IGNORE BEGIN");
								if(index==0){
									addToken(lastOffset, i - lastOffset, EditorToken.VARIABLE);
									inDisableText=true;
								}else{
									addToken(lastOffset, i - lastOffset, EditorToken.COMMENT);
									token = EditorToken.NULL;
								}
							}else{
								addToken(lastOffset, i - lastOffset, EditorToken.VARIABLE);
								int index = t.indexOf("'GRAPHICAL CONVERSION IGNORE END");
								if(index==0){
									token = EditorToken.NULL;
									inDisableText = false;
								}
							}
							lastKeyword = i + 1;
							lastOffset = i;
						}
						break;
					}
				case EditorToken.NULL:
					// Subclass hook: the run from the start character through the first end
					// character is emitted with the NULL id. Without an end character, the rest of
					// the text stays pending.
					if(isSpecialTokenStart(c)) {
						doKeyword(text,i);
						addToken(lastOffset, i - lastOffset, token);
						token=EditorToken.NULL;
						lastKeyword=i;
						lastOffset=i;
						i++;
						for(;i<length;i++){
							c=text.charAt(i);
							if(isSpecialTokenEnd(c)){
								addToken(lastOffset, i+1 - lastOffset, token);
								token = EditorToken.NULL;
								lastOffset = lastKeyword = i+1;
								break;
							}
						}
						break;
					}
					switch (c) {
					// Each space or newline becomes its own one-character run, after the pending
					// word is emitted as a keyword or as plain text. A tab is not listed here and
					// reaches the default case, where it only ends a word.
					case ' ':
					case '\n':
						if(getToken(text, i)!=null)
							doKeyword(text,i);
						else
							addToken(lastOffset,i - lastOffset,token);
						token=EditorToken.NULL;
						addToken(i, (i + 1) - i, token);
						lastKeyword=i+1;
						lastOffset=i+1;
						break;
					case '+':
						backslash = false;alpha=false;
						addToken(lastOffset, i - lastOffset, token);
						lastKeyword = i;
						lastOffset = i;
						token=EditorToken.UNARYOP;
						break;
					case '-':
						backslash = false;alpha=false;
						// When the word before '-' is in the table, it is emitted first and the
						// '-' is rescanned. At that point lastKeyword equals i, so the lookup is
						// empty and the else branch runs.
						if(getToken(text,i)!=null){
							doKeyword(text,i);
							lastKeyword = i;
							lastOffset = i;
							token=EditorToken.NULL;
							i--;
						}else{
							addToken(lastOffset, i - lastOffset, token);
							lastKeyword = i;
							lastOffset = i;
							if(length - i > 1){
								// A hyphen comment runs to the end of the whole text passed in,
								// not only to the end of its line.
								if(nextChar=='-' && allowHyphenComment!=null && allowHyphenComment){
									addToken(lastOffset, i - lastOffset, token);
									addToken(i, length-i, EditorToken.COMMENT);
									lastKeyword = length;
									lastOffset = length;
									break loop;
								}
							}
							token=EditorToken.UNARYOP;
						}
						break;
					case '/':
						backslash = false;
						doKeyword(text,i);
						// doKeyword has already closed the word before '/'. If "//" is not
						// enabled, nothing changes and the second '/' is scanned normally.
						switch(nextChar){
							case '*':
								addToken(lastOffset, i - lastOffset, token);
								lastKeyword = i;
								lastOffset = i;
								token = EditorToken.COMMENT;
								i++;
								break;
							case '/':
								if(doesSupportDoubleSlashComment() || (allowSlashComment!=null && allowSlashComment)){
									addToken(lastOffset, i - lastOffset, token);
									lastKeyword = i;
									lastOffset = i;
									token = EditorToken.COMMENT2;
									i++;
								}
								break;
							default:
								if(operators!=null && operators.indexOf(c, 0)>= 0){
									alpha=false;
									addToken(lastOffset, i - lastOffset, token);
									lastKeyword = i;
									lastOffset = i;
									token = EditorToken.OPERATOR;
								}
								break;
						}
						break;
					case ':':
						// A colon is a label only while no word break has been seen since the
						// start of the text: for "start: x" the run "start:" gets the LABEL id. If
						// doKeyword has just emitted a keyword, lastOffset equals i and the label
						// run is the colon alone.
						if(lastKeyword == offset){
							if(doKeyword(text, i)){
							}else{
								backslash = false;
								addToken(lastOffset, nextIndex - lastOffset,EditorToken.LABEL);
								lastKeyword = nextIndex;
								lastOffset = nextIndex;
							}
						}else{
							if(doKeyword(text, i)){
							}
						}
						break;
					case '"':
						doKeyword(text,i);
						if(backslash)
							backslash = false;
						else{
							addToken(lastOffset, i - lastOffset, token);
							token = EditorToken.STRING;
							lastKeyword = i;
							lastOffset = i;
						}
						break;
					case '\'':
						doKeyword(text,i);
						if(backslash)
							backslash = false;
						else{
							addToken(lastOffset, i - lastOffset, token);
							if (doesSupportQuotedComment())
								token = EditorToken.COMMENT2;
							else
								token = EditorToken.LITERAL;
							lastKeyword = i;
							lastOffset = i;
						}
						break;
					case '{':
						doKeyword(text,i);
						if(backslash)
							backslash = false;
						else {
							addToken(lastOffset, i - lastOffset, token);
							token = EditorToken.VARIABLE;
							lastKeyword = i;
							lastOffset = i;
							varCount=1;
						}
						break;
					case '[':
						doKeyword(text,i);
						if(backslash)
							backslash = false;
						else {
							addToken(lastOffset, i - lastOffset, token);
							if(nextChar=='[')
								token = EditorToken.PLAN_EXPR;
							else
								token = EditorToken.DTP;
							lastKeyword = i;
							lastOffset = i;
						}
						break;
					default:
						backslash = false;
						if(operators!=null && operators.indexOf(c)>= 0){
							doKeyword(text, i);
							addToken(lastOffset, i - lastOffset, token);
							lastOffset = i;
							token = EditorToken.OPERATOR;
							alpha=period=false;
						}else if(c=='.'){
							if(Character.isDigit(nextChar)){
								// a period followed by a digit starts a number unless it ends a word
								if(!alpha){
									addToken(lastOffset,i-lastOffset,token);
									lastKeyword=i;
									lastOffset=i;
									period=true;
									token=EditorToken.NUMBER;
									break;
								}else{
									alpha=true;
								}
							}
							break;
						}else if(!isCharKeyWord(c)){
							alpha=false;
							doKeyword(text, i);
						}else if(Character.isDigit(c)){
							// a digit starts a number unless it is part of a word
							if(!alpha){
								addToken(lastOffset,i-lastOffset,token);
								lastKeyword=i;
								lastOffset=i;
								period=false;
								token=EditorToken.NUMBER;
								break;
							}
						}else
							alpha=true;
						break;
					}
					break;
				case EditorToken.LITERAL:{
						// A backslash escapes the next character, so \' does not close the
						// literal. A newline ends the literal only when the isComment hook accepts
						// the text; otherwise the literal spans lines.
						if (backslash) {
							backslash = false;
						}else if (c == '\'') {
							addToken(lastOffset, (i + 1) - lastOffset, token);
							token = EditorToken.NULL;
							lastKeyword = i + 1;
							lastOffset = i + 1;
						}else if(c=='\n'){
							//check for language extension to detect comment after single quote.
							//we assume that a \n terminates a comment line.
							if(isComment(text,lastOffset,i)){
								addToken(lastOffset, i - lastOffset, EditorToken.COMMENT);
								token = EditorToken.NULL;
								lastKeyword = i;
								lastOffset = i;
								i--;
								break;
							}
						}
						break;
					}
				case EditorToken.STRING:
					backslash = false;
					if (c == '"') {
						addToken(lastOffset, (i + 1) - lastOffset, token);
						token = EditorToken.NULL;
						lastKeyword = i + 1;
						lastOffset = i + 1;
					}
					break;
				default: 
					throw new InternalError("Invalid state: " + token);
				}
			}
		}
		// Checks the final word, which has no separator after it.
		if(token==EditorToken.NULL)
			doKeyword(text, length);

		switch (token) {
		case EditorToken.LITERAL:
		case EditorToken.STRING:
		case EditorToken.VARIABLE:
		case EditorToken.DTP:
		case EditorToken.PLAN_EXPR:
			// Constructs still open at the end of the text are flagged with the INVALID id.
			addToken(lastOffset, length - lastOffset, EditorToken.INVALID);
			break;
		case EditorToken.FUNCTION:
			addToken(lastOffset, length - lastOffset, token);
			if (!backslash)
				token = EditorToken.NULL;
			break;
		case EditorToken.UNARYOP:
			addToken(lastOffset, length - lastOffset, EditorToken.NULL);
			token = EditorToken.NULL;
			break;
		case EditorToken.NUMBER:
			addToken(lastOffset, length - lastOffset, EditorToken.NUMBER);
			token = EditorToken.NULL;
			break;
		default:
			// always forces a final run even when it is empty. Text that ends in the NULL state,
			// including empty text, therefore always yields a non-null head.
			addToken(lastOffset, length - lastOffset, token, true);
			break;
		}
		return startToken;
	}

	protected void addToken(int offset,int len,byte id){
		addToken(offset, len, id, false);
	}
	
	/**
	 * Runs of length zero are dropped unless always is set. The style comes from getStyleForToken,
	 * so ids without a style, such as NULL, carry a null style.
	 */
	protected void addToken(int offset,int len,byte id,boolean always){
		if(always || len!=0){
			ScanToken newToken=new ScanToken(id, getStyleForToken(id));
			newToken.setLength(len);
			newToken.setOffset(offset);
			if(startToken==null){
				startToken=newToken;
				curToken=newToken;
			}else{
				curToken.addNext(newToken);
				curToken=newToken;
			}
		}
	}

	/* return true if we modified the next char, skip it */
	protected boolean doKeyword(String text,int index){
		// For "if(x" at '(' (index 2), "if" is looked up. If it is in the table, any plain text
		// before it is emitted with the NULL id, "if" is emitted with its own id, and lastOffset
		// moves to 2. lastKeyword always moves past index, because the character there is taken as
		// a separator.
		int nextOffset=index+1;
		int len = index - lastKeyword;
		if(len > 0){
			EditorToken t=getToken(text, index);
			if(t != null){
				if(lastKeyword!=lastOffset)
					addToken(lastOffset, lastKeyword-lastOffset, EditorToken.NULL);
				addToken(lastKeyword,len,(byte)t.getId());
				lastOffset = index;
			}
		}
		lastKeyword=nextOffset;
		return false;
	}
	/**
	 * Null when no word is pending. The lookup uses the text as it appears in the source, while
	 * keys were stored upper-cased.
	 */
	protected EditorToken getToken(String text,int end){
		if(end-lastKeyword<=0)
			return null;
		String	tokenText=text.substring(lastKeyword,end);
		return tokens.get(tokenText);
	}
	protected boolean doesSupportQuotedComment(){
		return false;
	}
	protected boolean doesSupportDoubleSlashComment(){
		return false;
	}
	protected boolean isCharKeyWord(char c){
		return Character.isLetterOrDigit(c)||c=='_';
	}
	public void setAllowSlashComment(boolean allow){
		allowSlashComment=allow?Boolean.TRUE:Boolean.FALSE;
	}	
	public void setAllowHyphenComment(boolean allow){
		allowHyphenComment=allow?Boolean.TRUE:Boolean.FALSE;
	}
	protected boolean isSpecialTokenStart(char c){
		return false;
	}
	protected boolean isSpecialTokenEnd(char c){
		return false;
	}

	/**
	 * Writes nothing for null or empty text. After each token renders, its line number is read
	 * back, so the count carries on to the next token. The returned flag says whether the next
	 * token starts a line that needs a number.
	 */
	public void toHTML(Writer writer,String text,boolean showLineNumber) throws IOException {
		if(text==null || text.length()==0)
			return;
		ScanToken token=scanToken(text);
		int lineNumber=1;
		boolean	addLineNumber=true;
		for(;token!=null;token=token.getNext()){
			token.setLineNumber(lineNumber);
			addLineNumber=token.toHTML(writer, text, token.getOffset(), showLineNumber, addLineNumber);
			lineNumber=token.getLineNumber();
		}
	}
	
	protected boolean isComment(String text,int start,int end){
		return false;
	}
	
	protected SyntaxStyle getStyleForToken(int id){
		return EditorSettings.getStyles(id);
	}

	/**
	 * Loads the table if needed and returns the keys with id KEYWORD, in the map's iteration
	 * order.
	 */
	public String[] getKeywords(){
		readTokens();
		Set<String>	keyset=tokens.keySet();
		ArrayList<String> kwList=new ArrayList<String>();
		for(String key:keyset){
			EditorToken	token=tokens.get(key);
			int tokenType=token.getId();
			if(tokenType==EditorToken.KEYWORD){
				kwList.add(key);
			}
		}
		return kwList.toArray(new String[kwList.size()]);
	}
	
	public String[] getReservedWords(){
		readTokens();
		Set<String>	keyset=tokens.keySet();
		ArrayList<String> rwList=new ArrayList<String>();
		for(String key:keyset){
			EditorToken	token=tokens.get(key);
			int tokenType=token.getId();
			// Every other id counts, for example FUNCTION and the NULL id given to unmapped type
			// names.
			if(tokenType!=EditorToken.KEYWORD && tokenType!=EditorToken.OPERATOR){
				rwList.add(key);
			}
		}
		return rwList.toArray(new String[rwList.size()]);
	}
}
