/*
 * Holds the editor's syntax colouring. At class load it reads every key of its own English
 * resource bundle and asks ConfigurationManager for each key, passing the bundle string as the
 * default. It then parses each value into one SyntaxStyle per EditorToken id. Style strings look
 * like "color:<#hex or RGB(r,g,b)> style:<letters>", and parseStyle, parseColor and getStyleString
 * convert between that text and SyntaxStyle. The styles array is built once in the static block,
 * so setProperty only changes prop afterwards; token markers read the array through
 * getStyles(int).
 */
package com.brinera.calcmgr.parser.tokenizer;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.ResourceUtils;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class EditorSettings {
	static public final String COMMENT="comment";
	static public final String COMMENT2="comment2";
	static public final String KEYWORD="keyword";
	static public final String FUNCTION="function";
	static public final String OPTIONS="options";
	static public final String STRING="string";
	static public final String LITERAL="literal";
	static public final String OPERATOR="operator";
	static public final String NUMBER="number";
	static public final String INVALID="invalid";
	static public final String LABEL="label";
	static public final String VARIABLE="variable";
	static public final String LINENUM="linenumber";
	public static final String	COLOR_TAG	="color:";
	public static final String	STYLE_TAG	="style:";
	public static final String STYLE_RGB	="RGB(";

	/**
	 * Indexed by EditorToken id, with length EditorToken.ID_COUNT.
	 */
	private static SyntaxStyle styles[];
	private static Properties prop=new Properties();
	
	static{
		ResourceBundle	resources = ResourceUtils.getBundle(EditorSettings.class,Locale.ENGLISH);
		Enumeration<String>	en=resources.getKeys();
		while(en.hasMoreElements()){
			String	key=en.nextElement();
			String	style=ConfigurationManager.getProperty(key,resources.getString(key));
			prop.setProperty(key,style);
		}
		styles=getStyles(prop);
	}
	
	static public String getProperty(Properties prop,String key){
		return prop.getProperty(key);
	}
	static public void setProperty(String key,String value){
		prop.setProperty(key,value);
	}
	static public SyntaxStyle[] getStyles(){
		return styles;
	}
	static public SyntaxStyle[] cloneStyles(){
		// Copies only the array: the SyntaxStyle elements are the same objects as in the static
		// array.
		SyntaxStyle	styles[]=new SyntaxStyle[EditorSettings.styles.length];
		for(int i=0;i<styles.length;i++)
			styles[i]=EditorSettings.styles[i];
		return styles;
	}
	static private SyntaxStyle[] getStyles(Properties prop){
		// UNARYOP and NULL get no entry and stay null. STRING and LITERAL share one parsed style,
		// and PLAN_EXPR, DTP and VARIABLE share the style read from the "variable" key.
		SyntaxStyle styles[]=new SyntaxStyle[EditorToken.ID_COUNT];
		styles[EditorToken.COMMENT]=parseStyle(getProperty(prop,COMMENT));
		styles[EditorToken.COMMENT2]=parseStyle(getProperty(prop,COMMENT2));
		styles[EditorToken.KEYWORD]=parseStyle(getProperty(prop,KEYWORD));
		styles[EditorToken.FUNCTION]=parseStyle(getProperty(prop,FUNCTION));
		styles[EditorToken.OPTION]=parseStyle(getProperty(prop,OPTIONS));
		styles[EditorToken.STRING]=styles[EditorToken.LITERAL]=parseStyle(getProperty(prop,STRING));
		styles[EditorToken.OPERATOR]=parseStyle(getProperty(prop,OPERATOR));
		styles[EditorToken.INVALID]=parseStyle(getProperty(prop,INVALID));
		styles[EditorToken.LABEL]=parseStyle(getProperty(prop,LABEL));
		styles[EditorToken.NUMBER]=parseStyle(getProperty(prop,NUMBER));
		styles[EditorToken.PLAN_EXPR]=styles[EditorToken.DTP]=styles[EditorToken.VARIABLE]=parseStyle(getProperty(prop,VARIABLE));
		styles[EditorToken.LINENUM]=parseStyle(getProperty(prop,LINENUM));
		return styles;
	}
	static public SyntaxStyle getStyles(int id){
		return getStyles(styles,id);
	}
	static public SyntaxStyle getStyles(SyntaxStyle styles[],int id){
		return styles[id];
	}
	static public String getStyleString(Color clr,boolean bold,boolean italic,boolean underline){
		// SyntaxStyle's constructor takes italic before bold, as in parseStyle, so the arguments
		// are reordered here.
		return getStyleString(new SyntaxStyle(clr,italic,bold,underline));
	}
	static public String getColorHexString(Color c){
		// Drops the alpha byte and left-pads to six hex digits: for pure blue, 0xff gives "ff",
		// then "#0000" plus "ff" gives "#0000ff".
		String	colString=Integer.toHexString(c.getRGB() & 0x00FFFFFF);
		return "#000000".substring(0, 7 - colString.length()).concat(colString);
	}
	static public String getStyleString(SyntaxStyle style){
		StringBuilder	buf=new StringBuilder();
		buf.append(COLOR_TAG+getColorHexString(style.getColor()));
		// Only the i and b letters are written, and the style: part is left out when isPlain() is
		// true.
		if(!style.isPlain())
			buf.append(" "+STYLE_TAG+(style.isItalic()?"i":"")+(style.isBold()?"b":""));
		return buf.toString();
	}
	/**
	 * Accepts "#rrggbb" through Color.decode, or "RGB(r,g,b)". For "RGB(255, 0, 10)" the text
	 * between the prefix and ')' is "255, 0, 10", which gives Color(255,0,10). Fewer than three
	 * parts leave the rest at 0. A fourth part, or a value outside 0..255, throws inside the try
	 * and yields null.
	 */
	static public Color parseColor(String name){
		try{
			if(name==null)
				return null;
			if(name.startsWith("#"))
				return Color.decode(name);
			if(!name.startsWith(STYLE_RGB))
				return null;
			name=name.substring(STYLE_RGB.length());
			int	pos=name.indexOf(")");
			if(pos<=0)
				return null;
			name=name.substring(0,pos);
			StringTokenizer	tokenizer=new StringTokenizer(name,",");
			int	colors[]=new int[3];
			pos=0;
			while(tokenizer.hasMoreElements())
				colors[pos++]=Integer.parseInt(tokenizer.nextElement().toString().trim());
			return new Color(colors[0],colors[1],colors[2]);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Splits on whitespace, so a colour value must contain no spaces: "color:RGB(255, 0, 10)" is
	 * cut at the first space and the colour fails to parse. A later color: token replaces an
	 * earlier one, and letters other than i, b and u are ignored. Without a parsable colour the
	 * result is null. "color:#ff0000 style:bi" gives red, bold and italic.
	 */
	static public SyntaxStyle parseStyle(String str) throws IllegalArgumentException{
		Color color=null;
		boolean italic=false;
		boolean bold=false;
		boolean underline=false;
		StringTokenizer	st=new StringTokenizer(str);
		while(st.hasMoreTokens()){
			String	s=st.nextToken();
			if(s.startsWith(COLOR_TAG))
				color=parseColor(s.substring(COLOR_TAG.length()));
			else if(s.startsWith(STYLE_TAG)){
				for(int i=STYLE_TAG.length();i<s.length();i++){
					if(s.charAt(i)=='i')
						italic=true;
					else if(s.charAt(i)=='b')
						bold=true;
					else if(s.charAt(i)=='u')
						underline=true;
				}
			}
		}
		if(color!=null)
			return new SyntaxStyle(color, italic, bold, underline);
		else
			return null;
	}
	static public SyntaxStyle getLineNumberStyle(){
		return styles[EditorToken.LINENUM];
	}
}
