package com.micromuse.ip.ismserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File helpers.
 */
public class UtilityFileFunction
{
    /**
     * Returns the file's lines in order, without line ends, or null when it cannot be read.
     */
    public static ArrayList GetFile(String A_fileName)
    {
        ArrayList theLines = new ArrayList();
        String theLine = null;

        try (BufferedReader theReader = new BufferedReader(new FileReader(A_fileName)))
        {
            while (null != (theLine = theReader.readLine()))
                theLines.add(theLine);
        }
        catch (IOException ioE)
        {
            return null;
        }
        return theLines;
    }//GetFile()
}
