package com.micromuse.ip.ismserver;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class UtilityStringFunction
{
    /**
     * Returns the pieces between the delimiter characters, in order, as StringTokenizer splits
     * them, or null for a null string.
     */
    public static String[] Tokenise(String A_string, String A_delims)
    {
        if (null == A_string)
            return null;

        StringTokenizer theTokens = new StringTokenizer(A_string, A_delims);
        String [] theVals = new String[theTokens.countTokens()];

        for (int i = 0; i < theVals.length; i++)
            theVals[i] = theTokens.nextToken();
        return theVals;
    }//Tokenise()

    /**
     * Returns the A_index-th piece, counting from 1, of the string split as Tokenise does, or
     * null when there is no such piece.
     */
    public static String ParseString(String A_string, int A_index, String A_delims)
    {
        String [] theVals = Tokenise(A_string, A_delims);

        if (null == theVals || A_index < 1 || A_index > theVals.length)
            return null;
        return theVals[A_index - 1];
    }//ParseString()
}
