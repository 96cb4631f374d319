// A stand-in for the server that Shutdown stops, not the real one: it only takes the shutdown request.
// Run from the project's root: java stubs/StandInServer.java PORT PASSFILE

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.StringTokenizer;

public class StandInServer
{
    public static void main(String args[]) throws IOException
    {
        ServerSocket theServer = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Listening on " + theServer.getLocalSocketAddress());

        while (true)
        {
            try (Socket theSocket = theServer.accept())
            {
                if (Serve(theSocket, args[1]))
                {
                    theSocket.close();
                    System.exit(0);
                }
            }
            catch (IOException ioE)
            {
                System.out.println("Error serving a connection: " + ioE);
            }
        }
    }//main()

    /**
     * Reads one request and answers it; true when it is an accepted shutdown.
     */
    private static boolean Serve(Socket A_socket, String A_passFile) throws IOException
    {
        BufferedReader theReader = new BufferedReader(new InputStreamReader(A_socket.getInputStream()));
        PrintWriter theWriter = new PrintWriter(A_socket.getOutputStream(), true);
        String theLine = theReader.readLine();
        String theCookie = "";
        int theLength = 0;

        System.out.println("Request: " + theLine);
        while (null != (theLine = theReader.readLine()) && ! theLine.equals(""))
        {
            String theName = theLine.substring(0, Math.max(0, theLine.indexOf(':'))).trim();
            String theValue = theLine.substring(theLine.indexOf(':') + 1).trim();

            if (theName.equalsIgnoreCase("Cookie") && theValue.indexOf('=') >= 0)
                theCookie = theValue.substring(theValue.indexOf('=') + 1).split(";")[0].trim();
            else if (theName.equalsIgnoreCase("Content-length"))
                theLength = Integer.parseInt(theValue);
        }

        char [] theBody = new char[theLength];
        int theRead = 0;
        int theCount = 0;
        while (theRead < theLength && (theCount = theReader.read(theBody, theRead, theLength - theRead)) > 0)
            theRead += theCount;

        String theEntry = FindEntry(theCookie, A_passFile);
        if (null == theEntry)
        {
            System.out.println("Refused: the cookie matches no enabled entry of " + A_passFile);
            theWriter.println("HTTP/1.1 403 Forbidden");
            return false;
        }
        if (! new String(theBody, 0, theRead).equals("Action=72"))
        {
            System.out.println("Refused: the body is not Action=72");
            theWriter.println("HTTP/1.1 400 Bad Request");
            return false;
        }
        System.out.println("Shutting down at the request of " + new StringTokenizer(theEntry, ":").nextToken());
        theWriter.println("HTTP/1.1 200 OK");
        return true;
    }//Serve()

    /**
     * Returns the enabled passfile entry whose first field is the decoded cookie, or null.
     */
    private static String FindEntry(String A_cookie, String A_passFile) throws IOException
    {
        String theDecoded = null;
        String theLine = null;

        try
        {
            theDecoded = new String(Base64.getDecoder().decode(A_cookie));
        }
        catch (IllegalArgumentException iaE)
        {
            return null;
        }

        try (BufferedReader theReader = new BufferedReader(new FileReader(A_passFile)))
        {
            while (null != (theLine = theReader.readLine()))
            {
                if (theLine.length() < 2 || theLine.startsWith("#"))
                    continue;
                StringTokenizer theVals = new StringTokenizer(theLine, ";");
                String theField = theVals.hasMoreTokens() ? theVals.nextToken() : "";

                if (theVals.hasMoreTokens() && theVals.nextToken().equals("1") && theField.equals(theDecoded))
                    return theField;
            }
        }
        return null;
    }//FindEntry()
}
