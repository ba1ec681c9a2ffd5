/*
 * Selects a script parser by product id: Planning and Essbase share the calc-script parser, HFM
 * gets its own helper, and any other id throws a RuntimeException. Each call creates a new parser
 * instance.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.HFMParseHelper;
import com.brinera.calcmgr.core.VBParseHelper;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.metadata.Product;

//Calculation Manager Scripts Parser Factory.
//It calls various parsers depend on product type
public class ParserFactory {
	
	public static IScriptParser getCalcParser(){
		return new CalcScriptParseHelper();
	}
	
	public static IScriptParser getVBParser(){
		return new VBParseHelper();
		
	}

	public static IScriptParser getParser(int productID) {
		IScriptParser parser;
		//Planning and Essbase
		if (Product.isPlanning(productID) || Product.isEssbase(productID))
		{
			parser = getCalcParser();
		}
		else if(Product.isHFM(productID))
		{
			parser = new HFMParseHelper();
		}
		else{
			throw (new RuntimeException("Illegal product id specified"));
		}
		return parser;
	}
}
