package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.metadata.Product;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Collects the variable references used in script text and beans. This
 * differs from VariableReplaceHelper, which is used to replace variable
 * references within a given code block with their associated substitution values.
 */
public class VariableParserHelper {

    public static void parseObjectsForVariables(VariableScanContext context, Object[] objects) {
        if (Util.isEmpty(objects)) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            parseObjectForVariables(context, objects[i]);
        }
    }

    public static void parseObjectsForVariables(VariableScanContext context,
        List<? extends Object> objectList) {
        if (Util.isEmpty(objectList)) {
            return;
        }
        for (Object obj : objectList) {
            parseObjectForVariables(context, obj);
        }
    }

    public static void parseObjectForVariables(VariableScanContext context, Object object) {
        if (object == null) {
            return;
        }
        try {
            if (object instanceof String) {
                Util
                    .addToList(context.getVariableList(), parseVariables(context.getProductId(),(String) object, false));
            } else if (object instanceof IVariableHandler) {
                ((IVariableHandler) object).getVariablesUsed(context);
            } else if (object instanceof Object[]) {
                parseObjectsForVariables(context, (Object[]) object);
            } else if (object instanceof List) {
                parseObjectsForVariables(context, (List)object);
            }
        } catch (Exception e) {
            GenericLogger.getLogger().logStackTrace(e);
        }
    }

    /**
     * Search for variable references in a string. Comments are removed before parsing.
     * @param str string to parse
     * @param removeComments whether comment positions are looked up so that references inside them are skipped
     * @return array of variables
     */
    public static String[] parseVariables(int prodID, String str, boolean removeComments) {

        if (str == null || str.length() == 0) {
            return Util.EMPTY_STRINGS;
        }

        Point[] comments = null;
        if (removeComments) {
            comments = Util.getComments(str, prodID);
        }
        str = Util.removeComments(str, prodID);
        Product product = Product.getProduct(prodID);
        if(product.supportsNestedVariable()){
        	return parseNestedVariables (str,comments);
        }else{
        	return (String[]) parseText(str,comments, false);
        }
        
    }

    /* Same as parseVariables, but returns the references as tokens with their positions.
    */
    public static ParserToken[] parseVariableTokens(int prodID, String str, boolean removeComments){
    	Point[] comments = null;
        if (removeComments) {
            comments = Util.getComments(str, prodID);
        }
        str = Util.removeComments(str, prodID);        
        Product product = Product.getProduct(prodID);
        if(product.supportsNestedVariable()){
        	return parseNestedVariableTokens (str,comments);
        }
        
        if(!Util.isEmpty(str))
        	return (ParserToken[])parseText(str, comments, true);
        else
        	return ParserToken.EMPTY_ARRAY;
    }

    private static Object[] parseText(String str, Point[] comments, boolean bparseToken){
    	
    	Matcher matcher = VariableHelper.varPattern.matcher(str);
        if (matcher.find()) {
        	ArrayList list = ArrayListCache.getArrayList();
        	try {
        		do {
                    int startIndex = matcher.start();
                    int endIndex = matcher.end();
                    if (VariableHelper.isQuoted(str, startIndex, endIndex)) {
                        continue;
                    }
                    if (intersect(comments, startIndex, endIndex)) {
                        continue;
                    }
                    String var = str.substring(startIndex + 1, endIndex - 1);
                    if (VariableHelper.checkName(var, -1)) {
                    	if(bparseToken){
                    		list.add(new ParserToken(var, str.substring(0, startIndex).split("\n", -1).length,
                    				startIndex - str.lastIndexOf('\n', startIndex - 1)));
                    	}else{
                    		list.add(var);
                    	}
                    }
                } while (matcher.find());
                if (bparseToken)
            	return (ParserToken[])list.toArray(new ParserToken[list.size()]);
                else
            	return (String[])list.toArray(new String[list.size()]);    				
        	} finally {
                ArrayListCache.releaseList(list);
            }	
        }
        
        if (bparseToken){
        	return ParserToken.EMPTY_ARRAY;
        }else{
        	return Util.EMPTY_STRINGS;
        }
    }
    
    /* Collects the identifiers that directly follow an opening brace.
     */
    private static String[] parseNestedVariables(String str, Point[] comments){

        if (Util.isEmpty(str)){
            return Util.EMPTY_STRINGS;
        }

        int strLen = str.length();
        ArrayList list = ArrayListCache.getArrayList();
        try {
	        char cur;
	        for (int index = 0; index < strLen; index++) {
	            cur = str.charAt(index);
	            switch (cur) {
	                case '{':
	                    {
	                        index++;
	                        int start = index;
	                        for (; index < strLen; index++) {
	                            cur = str.charAt(index);
	                            if (Character.isJavaIdentifierPart(cur) || (cur == '$')
	                                        || (cur == '#') || (cur == '_')) {
	                                continue;
	                            } else {
	                                break;
	                            }
	                        }
	
	                        if (intersect(comments, start, index)) {
	                            continue;
	                        }
	
	                        String var = str.substring(start, index).trim();
	                        if (var.length() > 0) {
	                            list.add(var);
	                        }
	                        index--;
	                        break;
	                    }
	                case '\'':
	                    {
	                        for (; index < strLen; index++) {
	                            cur = str.charAt(index);
	                            if (cur == '\'') {
	                                break;
	                            }
	                        }
	                        break;
	                    }
	                case '"':
	                    for (; index < strLen; index++) {
	                        cur = str.charAt(index);
	                        if (cur == '"') {
	                            break;
	                        }
	                    }
	                    break;
	            }
	        }
	        return (String[])list.toArray(new String[list.size()]);		
        } finally {
            ArrayListCache.releaseList(list);
        }
       
    }
    
    /*
     * Check if token start and end is within the commented area 
     */
    private static boolean intersect(Point[] comments, int start, int end) {
        if (Util.isEmpty(comments)) {
            return false;
        }

        for (int i = 0; i < comments.length; i++) {
            Point comment = comments[i];
            if (start >= comment.x && start <= comment.y && end >= comment.x &&
                    end <= comment.y) {
                return true;
            }
        }
        return false;
    }
    
    private static ParserToken[] parseNestedVariableTokens(String str, Point[] comments){
        
        if (Util.isEmpty(str)){
            return ParserToken.EMPTY_ARRAY;
        }

        int strLen = str.length();
        ArrayList list = ArrayListCache.getArrayList();
        try {
	        char cur;
	        for (int index = 0; index < strLen; index++) {
	            cur = str.charAt(index);
	            switch (cur) {
	                case '{':
	                    {
	                        index++;
	                        int start = index;
	                        for (; index < strLen; index++) {
	                            cur = str.charAt(index);
	                            if (Character.isJavaIdentifierPart(cur) || (cur == '$')
	                                        || (cur == '#') || (cur == '_')) {
	                                continue;
	                            } else {
	                                break;
	                            }
	                        }
	
	                        if (intersect(comments, start, index)) {
	                            continue;
	                        }
	
	                        String var = str.substring(start, index).trim();
	                        if (var.length() > 0) {
	                            list.add(new ParserToken(var, start, index));
	                        }
	                        index--;
	                        break;
	                    }
	                case '\'':
	                    {
	                        for (; index < strLen; index++) {
	                            cur = str.charAt(index);
	                            if (cur == '\'') {
	                                break;
	                            }
	                        }
	                        break;
	                    }
	                case '"':
	                    for (; index < strLen; index++) {
	                        cur = str.charAt(index);
	                        if (cur == '"') {
	                            break;
	                        }
	                    }
	                    break;
	            }
	        }
	        return (ParserToken[])list.toArray(new ParserToken[list.size()]);		
        } finally {
            ArrayListCache.releaseList(list);
        }
    }
    
}
