/*
 * Keys each ParserToken by the toString text of the object it holds.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.interfaces.IKeyGenerator;

public class ParserTokenKeyGen implements IKeyGenerator<String, ParserToken>{

	@Override
	public String generateKey(ParserToken token) {
		return token.getObject().toString();
	}

}
