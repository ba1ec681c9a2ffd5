/*
 * Validates a call whose first argument is a member, whose optional second argument is either an
 * integer or a member, and whose remaining arguments are members. Each member text goes through
 * validateMember, which expands it and throws InvalidMemberException on the first name the context
 * rejects.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.metadata.MemberResolver;

public class NextFunctionValidator implements IFunctionHandler
{

    public NextFunctionValidator()
    {
    }

    @Override
    public void validate(com.brinera.calcmgr.expressions.Function funcExpr, Function calcFunc,
            IFunctionHandlerContext context) throws Exception
    {
        String val=null;
        String mbrName=null;

        int count=funcExpr.getArgumentCount();
        if (count < 1)
        {
            throw new InvalidParametersException(2153, funcExpr);
        }

        mbrName=funcExpr.getArgument(0).toString();
        validateMember(context, mbrName);

        // A single member argument is enough, so nothing else is checked.
        if (count == 1)
        {
            return;
        }

        val=funcExpr.getArgument(1).toString();
        try
        {
            // An integer second argument, for example 2 or -1, passes without any member lookup.
            Integer.parseInt(val);
        }
        catch (Exception ignored)
        {
            // not an integer, treat as member
            validateMember(context, val);
        }

        // Arguments from index 2 onward are never accepted as integers.
        for (int j=2; j < count; j++)
        {
            val=funcExpr.getArgument(j).toString();
            validateMember(context, val);
        }
    }

    /**
     * Skips text that MemberResolver.ignoreValidation flags against the script variables.
     * Otherwise it asks the context for the members in the expression, and for each one not
     * flagged, splits it with MemberResolver.getMembersFromCrossDim, passes each piece through
     * Util.removeDQuoteString and requires context.isValidMember to accept it.
     */
    private void validateMember(IFunctionHandlerContext context, String mbrName) throws Exception
    {
        if (!MemberResolver.ignoreValidation(mbrName, context.getScriptVaribles()))
        {
            String[] members=context.getExpressionMembers(mbrName);
            // An expression for which Util.isEmpty reports no members is accepted without any
            // check.
            if (!Util.isEmpty(members))
            {
                for (int i=0; i < members.length; i++)
                {
                    mbrName=members[i];

                    if (!MemberResolver.ignoreValidation(mbrName, context.getScriptVaribles()))
                    {
                        String[] mbrs=MemberResolver.getMembersFromCrossDim(mbrName);

                        for (String mbr: mbrs)
                        {
                            mbrName=Util.removeDQuoteString(mbr);
                            if (!context.isValidMember(mbrName))
                            {
                                throw new InvalidMemberException(mbrName);
                            }
                        }
                    }
                }
            }
        }
    }
}
