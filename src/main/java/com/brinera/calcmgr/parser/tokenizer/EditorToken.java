/*
 * Defines the byte ids 0 to 16 that index EditorSettings' style array and name the scanner states
 * of EditorTokenMarker. It also maps the lowercase style names of EditorSettings to those ids. An
 * instance pairs a token's text with its id, and getToken turns the type names in a marker's
 * resource bundle into ids.
 */
package com.brinera.calcmgr.parser.tokenizer;

import java.util.HashMap;

public class EditorToken {
	public static final byte	KEYWORD		=0;
	public static final byte	FUNCTION	=1;
	public static final byte	OPTION		=2;
	public static final byte	STRING		=3;
	public static final byte	LITERAL		=4;
	public static final byte	LABEL		=5;
	public static final byte	OPERATOR	=6;
	public static final byte	INVALID		=7;
	public static final byte	COMMENT		=(char)8;
	public static final byte	COMMENT2	=(char)9;
	public static final byte	NUMBER		=10;
	public static final byte	UNARYOP		=11;
	public static final byte	NULL		=12;
	public static final byte	VARIABLE	=13;
	public static final byte	LINENUM		=14;
	public static final byte	DTP			=15;
	public static final byte	PLAN_EXPR	=16;
	/**
	 * Size for per-id tables such as the styles array; it must stay one above the highest id.
	 */
	public static final byte	ID_COUNT	=17;

	private static HashMap<String, Integer>	map;
	private String	name;
	private int	id;
	
	static{
		// Only ten names are mapped; comment2, literal, invalid and the internal states have no
		// name here.
		map = new HashMap<String, Integer>();
		map.put(EditorSettings.KEYWORD, new Integer(KEYWORD));
		map.put(EditorSettings.FUNCTION, new Integer(FUNCTION));
		map.put(EditorSettings.OPTIONS, new Integer(OPTION));
		map.put(EditorSettings.STRING, new Integer(STRING));
		map.put(EditorSettings.NUMBER, new Integer(NUMBER));
		map.put(EditorSettings.OPERATOR, new Integer(OPERATOR));
		map.put(EditorSettings.LABEL, new Integer(LABEL));
		map.put(EditorSettings.COMMENT, new Integer(COMMENT));
		map.put(EditorSettings.VARIABLE, new Integer(VARIABLE));
		map.put(EditorSettings.LINENUM, new Integer(LINENUM));
	}

	public EditorToken(String n,int i){
		name=n;id=i;
	}

	public String getName(){
		return name;
	}

	public int getId(){
		return id;
	}
	
	/**
	 * Lowercases before lookup, so "Keyword" gives 0 and "options" gives 2. Unmapped names give
	 * NULL (12).
	 */
	public static int getToken(String name){
		Integer	tok=map.get(name.toLowerCase());
		return tok!=null?tok.intValue():NULL;
	}
}
