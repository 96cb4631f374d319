/*
 * Tests the Shutdown program both as a child JVM and through its static methods. WriteProps builds
 * a temporary props file, and optionally a passfile under its nchome, and Start launches Shutdown
 * with that file as the propsfile property. Finish then folds the child's merged output and exit
 * code into one "output / exit N" string, so each case is a single assertEquals. The first test
 * plays the server on a loopback socket and checks the exact request. The second checks each error
 * message with exit 1. The third calls SetProperties and GetEncodedPassword in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShutdownTest
{
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    /**
     * Writes a props file with an nchome under the temporary folder, and the passfile there when
     * A_passfile is not null; returns the props file's path.
     */
    private String WriteProps(String A_port, String A_passfile) throws IOException
    {
        // Each call makes a new folder, so every WriteProps call in a test gets its own nchome and
        // passfile.
        File theHome = fTemp.newFolder();
        File theProps = fTemp.newFile();

        if (null != A_passfile)
        {
            File thePass = new File(theHome, "ism/ismserver/passfile");
            // newFolder creates only the top folder, so the ism/ismserver folders are made here
            // before the write.
            thePass.getParentFile().mkdirs();
            Files.writeString(thePass.toPath(), A_passfile);
        }
        // shutdownuser=admin is the user that the cookie and GetEncodedPassword tests expect to be
        // chosen.
        Files.writeString(theProps.toPath(), "nchome=" + theHome + "\nport=" + A_port + "\nshutdownuser=admin\n");
        return theProps.getPath();
    }//WriteProps()

    /**
     * Starts Shutdown in its own JVM, with the given propsfile, or none when null.
     */
    private Process Start(String A_propsFile) throws IOException
    {
        // Using this JVM's java.home and class path runs the child on the same JDK, with the same
        // compiled classes.
        ArrayList theCommand = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                                                           "-cp", System.getProperty("java.class.path")));
        if (null != A_propsFile)
            theCommand.add("-Dpropsfile=" + A_propsFile);
        theCommand.add("Shutdown");
        // Merging stderr into stdout lets Finish see a message on either stream.
        return new ProcessBuilder(theCommand).redirectErrorStream(true).start();
    }//Start()

    /**
     * Returns what the process printed, trimmed, and its exit code after it.
     */
    private String Finish(Process A_process) throws Exception
    {
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe; trim drops the trailing newline, and no output leaves just " / exit N".
        String theOutput = new String(A_process.getInputStream().readAllBytes()).trim();
        return theOutput + " / exit " + A_process.waitFor();
    }//Finish()

    @Test
    public void sendsShutdownRequestWithShutdownUsersCookie() throws Exception
    {
        // Port 0 takes any free port, bound to loopback only.
        try (ServerSocket theServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The passfile has a comment, a disabled guest and an enabled operator ahead of admin,
            // so the expected cookie shows that the shutdownuser wins over an earlier enabled
            // entry.
            Process theProcess = Start(WriteProps("" + theServer.getLocalPort(),
                                                  "# comment\nguest:guest;0\noperator:op;1\nadmin:secret;1\n"));
            try (Socket theSocket = theServer.accept())
            {
                BufferedReader theReader = new BufferedReader(new InputStreamReader(theSocket.getInputStream()));
                assertEquals("POST /ISMserver HTTP/1.1", theReader.readLine());
                assertEquals("Cookie: ISMserver=YWUkaM59x0YpbvG0; path=/", theReader.readLine());
                // 9 is the length of the body "Action=72".
                assertEquals("Content-length: 9", theReader.readLine());
                assertEquals("", theReader.readLine());
                assertEquals("Action=72", theReader.readLine());
            }
            assertEquals(" / exit 0", Finish(theProcess));
        }
    }//sendsShutdownRequestWithShutdownUsersCookie()

    @Test
    public void errorPathsPrintWhyAndExitOne() throws Exception
    {
        int theFreePort;
        try (ServerSocket theServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            theFreePort = theServer.getLocalPort();
        }
        String thePass = "admin:secret;1\n";

        assertEquals("ismserver.props property must be set / exit 1", Finish(Start(null)));
        assertEquals("No Password / exit 1", Finish(Start(WriteProps("9500", null))));
        // An admin entry with flag 0 still gives "No Password".
        assertEquals("No Password / exit 1", Finish(Start(WriteProps("" + theFreePort, "admin:secret;0\n"))));
        assertEquals("Invalid port - -1 / exit 1", Finish(Start(WriteProps("-1", thePass))));
        assertEquals("Unable to connect to localhost:" + theFreePort + " / exit 1",
                     Finish(Start(WriteProps("" + theFreePort, thePass))));
    }//errorPathsPrintWhyAndExitOne()

    @Test
    public void encodedPasswordPrefersShutdownUserThenFirstEnabled() throws Exception
    {
        // The property is set in this test JVM and stays set afterwards; the props are loaded
        // before GetEncodedPassword runs.
        System.setProperty("propsfile", WriteProps("9500", null));
        Shutdown.SetProperties();

        // admin is chosen although first:one is enabled and comes first.
        assertEquals("YWUkaM59x0YpbvG0", Shutdown.GetEncodedPassword(
            new ArrayList(Arrays.asList("first:one;1", "admin:secret;1"))));
        // With admin disabled, the first enabled entry, first:one, is encoded; "x" comes earlier
        // but is not picked.
        assertEquals("Zmlyc3Q6b25l", Shutdown.GetEncodedPassword(
            new ArrayList(Arrays.asList("x", "first:one;1", "admin:secret;0"))));
        // A commented-out admin and disabled entries give null.
        assertNull(Shutdown.GetEncodedPassword(
            new ArrayList(Arrays.asList("#admin:secret;1", "guest:guest;0", "admin:secret;0"))));
    }//encodedPasswordPrefersShutdownUserThenFirstEnabled()
}
