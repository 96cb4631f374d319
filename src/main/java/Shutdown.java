/*
 * Sends a shutdown request to a server over a socket. main first loads settings from the
 * properties file named by the "propsfile" system property into four static fields. It then builds
 * a cookie from an enabled entry in a password file under the nchome directory, posts "Action=72"
 * in an HTTP-style request and reads until the server closes the connection. The call order
 * matters because SendShutDownMessage and GetEncodedPassword read the fields that SetProperties
 * fills. A missing props file, missing password, out-of-range port or failed connect prints a
 * message and exits with status 1.
 */
import com.micromuse.ip.ismserver.Base64Codec;
import com.micromuse.ip.ismserver.UtilityFileFunction;
import com.micromuse.ip.ismserver.UtilityStringFunction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A program to shutdown the ISMserver.
 *
 * Usage: Shutdown -- Reads in nchome, port, server and shutdownuser from file specified by propsfile
 *        property.
 *
 */
public class Shutdown
{
    /**
     * These are filled once by SetProperties and stay 0 or null until then.
     */
    private static int fPort;
    private static String fServerName;
    private static String fNChome;
    private static String fShutdownUser;

    public static void main(String args[])
    {
        SetProperties();
        SendShutDownMessage();

        String theOsName = System.getProperty("os.name");
        // Only non-Windows platforms get an explicit exit with status 0; on Windows, or when
        // os.name is absent, main simply returns.
        if (null != theOsName && false == theOsName.startsWith("Windows") )
            System.exit(0);
    }//main()

    /**
     * Reads in required properties from file specified by
     * propsfile property
     *
     */
    public static void SetProperties()
    {
        Properties theProps = new Properties();
        String propsFile = null;
        FileInputStream theStream = null;

        try
        {
            // With no default, an unset property ends the program with status 1 before any file is
            // opened.
            propsFile = System.getProperty("propsfile", null);
            if (null == propsFile)
            {
                System.out.println("ismserver.props property must be set");
                System.exit(1);
            }

            theStream = new FileInputStream(propsFile);
            theProps.load(theStream);
            theStream.close();
        }
        catch (IOException ioE)
        {
            System.out.println("Error reading from props file " + propsFile);
            System.exit(1);
        }
        // SetShutdownUser must run before GetEncodedPassword, because that method calls equals on
        // fShutdownUser.
        SetNChome(theProps);
        SetPort(theProps);
        SetServer(theProps);
        SetShutdownUser(theProps);

    }//SetProperties()

    private static void SetPort(Properties A_props)
    {
        try
        {
            // A missing or non-numeric port falls back to 9500. Negative values and values above
            // 65535 get through here and are rejected in SendShutDownMessage.
            fPort = Integer.parseInt(A_props.getProperty("port", "9500"));
        }
        catch (NumberFormatException nfE)
        {
            fPort = 9500;
        }
    }//SetPort

    private static void SetServer(Properties A_props)
    {
        fServerName = A_props.getProperty("server");
        // The empty check runs before trim, so a whitespace-only value trims to "" instead of
        // falling back to localhost.
        if (null != fServerName && ! fServerName.equals(""))
            fServerName = fServerName.trim();
        else
            fServerName = "localhost";
    }//SetServer

    private static void SetNChome(Properties A_props)
    {
        String dirsep = System.getProperty("file.separator");
        // Only the first character of the separator is used, so on Unix the fallback path is
        // "/opt/netcool".
        char theFSep = dirsep.charAt(0);

        try
        {
            fNChome = A_props.getProperty("nchome");
        }
        catch (SecurityException secE)
        {
            System.out.println("Could not get property nchome, using " + theFSep + "opt" + theFSep + "netcool");
            fNChome = theFSep + "opt" + theFSep + "netcool";
        }

        // As in SetServer, a whitespace-only value passes this check and trims to "".
        if (null != fNChome && ! fNChome.equals(""))
        {
            fNChome = fNChome.trim();
        }
        else
        {
            System.out.println("NCHOME not set, using " + theFSep + "opt" + theFSep + "netcool");
            fNChome = theFSep + "opt" + theFSep + "netcool";
        }
    }//SetNChome

    private static void SetShutdownUser(Properties A_props)
    {
        fShutdownUser = A_props.getProperty("shutdownuser");

        if (null == fShutdownUser )
            fShutdownUser = "";
        else
            fShutdownUser = fShutdownUser.trim();
    }//SetShutdownUser

    private static void SendShutDownMessage()
    {
        String dirsep = System.getProperty("file.separator");
        char theFSep = dirsep.charAt(0);
        String theCookie = "";
        // For example, nchome "/opt/netcool" on Unix gives "/opt/netcool/ism/ismserver/passfile".
        String passFile = fNChome+theFSep+"ism"+theFSep+"ismserver"+theFSep+"passfile";
        ArrayList theContents = UtilityFileFunction.GetFile(passFile);
        String shutdown = "Action=72";

        // A null list from GetFile is treated the same as finding no usable password.
        if (null == theContents)
        {
            System.out.println("No Password");
            System.exit (1);
        }

        theCookie = GetEncodedPassword(theContents);
        if (null == theCookie)
        {
            System.out.println("No Password");
            System.exit (1);
        }

        Socket theSocket = null;
        PrintWriter theWriter = null;
        BufferedReader theReader = null;

        // The port is checked only after a password has been found, so a bad port is reported only
        // when a password was found first.
        if ( fPort < 0 || fPort > 65535 )
        {
            System.out.println("Invalid port - " + fPort);
            System.exit(1);
        }

        try
        {
            theSocket = new Socket(fServerName,fPort);
        }
        catch (IOException ioE)
        {
            System.out.println("Unable to connect to " + fServerName + ":" + fPort);
            System.exit(1);
        }

        theWriter = GetPrintWriter(theSocket);
        if (null == theWriter)
            System.out.println("Unable to connect to " + fServerName + ":" + fPort +
                               ", could not get PrintWriter.");
        theReader = GetReader(theSocket);
        if (null == theReader)
            System.out.println("Unable to connect to " + fServerName + ":" + fPort +
                                         ", could not get BufferedReader.");

             // Headers, a blank line, then the body; Content-length is the body's character count,
             // 9 for "Action=72". println ends each line with the platform line separator.
             theWriter.println("POST /ISMserver HTTP/1.1");
             theWriter.println("Cookie: ISMserver=" + theCookie + "; path=/");
             theWriter.println("Content-length: " +
                               shutdown.length());

             theWriter.println("");
             theWriter.println(shutdown);
             theWriter.flush();
             // Blocks until the server closes the stream. An IOException ends the wait silently,
             // and the connection is closed either way.
             try
             {
                 // drain the server's response until it closes the connection
                 while (theReader.readLine() != null)
                 {
                 }
             }
             catch (IOException ioE)
             {

             }
             Close (theSocket, theWriter, theReader);

    }//SendShutDownMessage()

    /**
     * The socket's input stream is decoded with the platform default charset. Any exception prints
     * a message and yields null.
     */
    public static BufferedReader GetReader (Socket A_socket)
    {
        InputStreamReader theIn = null;
        BufferedReader theReader = null;

        try
        {
              theIn = new InputStreamReader(A_socket.getInputStream());
              theReader = new BufferedReader( theIn);

              return theReader;
        }
        catch (IOException e)
        {
          System.out.println("Error Unable to read from Socket");
        }
        catch (Exception e)
        {
            System.out.println("Error in getting reader");
        }

        return null;
    }//GetReader()

    /**
     * Scans the lines in order, skipping those shorter than two characters or starting with "#",
     * and splits each line on ";". A line with a matching user and a second field of "1" returns
     * at once. Otherwise the first line with a second field of "1" is used. With no enabled line,
     * the result is null. The Base64 cookie is built from the whole first field, not only the user
     * name.
     */
    public static String GetEncodedPassword( ArrayList A_list)
    {
        String theEntry = null;
        String [] theVals = null;
        String theUser = null;
        String theFirstEntry = null;

        for (int i = 0; i < A_list.size(); i++)
        {
            theEntry = (String)A_list.get(i);
            if (theEntry.length() < 2 || theEntry.startsWith("#"))
                continue;
            else
            {
                theVals = UtilityStringFunction.Tokenise (theEntry, ";");
                if (null == theVals)
                {
                    continue;
                }
                if (theVals.length > 1)
                {
                    // The user name is the token that ParseString picks from the first field when
                    // it is split on ":".
                    theUser = UtilityStringFunction.ParseString(theVals[0], 1, ":");

                    // If this public method is called before SetProperties, fShutdownUser is null
                    // and this line throws once a line has two or more fields.
                    if (fShutdownUser.equals(theUser) && theVals[1].equals("1"))
                    {
                        return Base64Codec.encode(theVals[0]);
                    }
                    // remember the first enabled entry as a fallback
                    if (null == theFirstEntry)
                    {
                        // Only the earliest enabled line is kept, because theFirstEntry is set
                        // once and never overwritten.
                        if (theVals[1] != null && theVals[1].equals("1"))
                        {
                            theFirstEntry = theVals[0];
                        }
                    }
                }
            }
        }
        if (null != theFirstEntry)
        {
            return Base64Codec.encode(theFirstEntry);
        }

        return null;
    }//GetEncodedPassword()

    private static PrintWriter GetPrintWriter (Socket A_socket)
    {
        PrintWriter theWriter = null;
        OutputStream theOutputStream = null;

        try
        {
            theOutputStream = A_socket.getOutputStream();
        }
        catch (IOException e)
        {
            return null;
        }
        // Autoflush acts only on println. SendShutDownMessage also flushes explicitly after
        // writing the body.
        theWriter = new PrintWriter(theOutputStream,true);
        return theWriter;
    }//GetPrintWriter()

    private static void Close(Socket A_socket, PrintWriter A_writer, BufferedReader A_reader)
    {
        try
        {
            // If closing the socket throws, the writer and reader closes below are skipped and
            // only the message is printed.
            A_socket.close();
            A_writer.close();
            A_reader.close();
        }
        catch (IOException e)
        {
            System.out.println("Error closing socket " + A_socket);
        }
    }//Close()
}
