/*
 * Tests POPServer over a real socket: the server thread is started once for the class and keeps
 * running across tests, and each test writes a two-mail mbox file into a temporary folder and
 * points ShareFiles.config at it. Each test connects with retries, sends CRLF-terminated commands
 * and checks the replies line by line, and @After closes any open socket without QUIT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The POP3 job: a client reads the mailbox through POPServer and Mail, on
 * port 110 (the tests run as root).
 */
public class POPServerTest {

    /**
     * Created before the first test and deleted after the last; its root holds the mailbox file.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Connection state for one test; connect sets it and drop clears the socket.
     */
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    /**
     * Starts the POP3 server as ShareFiles does.
     */
    @BeforeClass
    public static void startServer() {
        new Thread(new POPServer()).start();
    }

    private void connect() throws Exception {
        // Loops until a socket exists; while the server thread is not yet listening, each
        // ConnectException waits 100 ms, and the 51st failed try (i == 50) is rethrown, about five
        // seconds in all.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 110);
            }
            catch (ConnectException caughtExc) {
                if (i == 50) {
                    throw caughtExc;
                }
                Thread.sleep(100);
            }
        }
        // A 5000 ms read timeout makes a missing reply fail the test instead of blocking it.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = socket.getOutputStream();
        assertTrue(in.readLine().startsWith("+OK"));
    }

    /** Closes the connection without QUIT. */
    @After
    public void drop() throws IOException {
        // The null check lets drop run twice, since droppedClientsAndMissingMailbox calls it
        // itself before @After calls it again.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private String send(String command) throws IOException {
        out.write((command + "\r\n").getBytes());
        out.flush();
        // readLine drops the line terminator, so replies compare without CRLF.
        return in.readLine();
    }

    /** Sends a command and returns its reply up to the line ".". */
    private List sendMultiline(String command) throws IOException {
        // The status line comes first and the terminating "." last, so with two mails LIST gives 4
        // lines: status, two entries, ".".
        Vector lines = new Vector();
        lines.add(send(command));
        while (! lines.lastElement().equals(".")) {
            lines.add(in.readLine());
        }
        return lines;
    }

    private void login() throws Exception {
        connect();
        assertTrue(send("USER any").startsWith("+OK"));
        assertTrue(send("PASS any").startsWith("+OK"));
    }

    private void writeMailbox() throws IOException {
        FileOutputStream file = new FileOutputStream(
                                    new File(folder.getRoot(), "mailbox"));
        // Two messages, each begun by a "From " line; the first body holds a line "." to check how
        // RETR returns it.
        file.write(("From alice@example.org Thu Dec 17 10:00:00 2026\n" +
                    "Subject: first\n\nbody one\n.\n\n" +
                    "From bob@example.org Thu Dec 17 11:00:00 2026\n" +
                    "Subject: second\n\nbody two\n").getBytes());
        file.close();
        // Config holds the directory in which the mailbox file is read.
        ShareFiles.config.setLocalDir(folder.getRoot().getPath());
    }

    @Test
    public void clientReadsDeletesAndResetsMails() throws Exception {
        writeMailbox();
        connect();
        // STAT before USER and PASS must be refused.
        assertTrue(send("STAT").startsWith("-ERR"));
        assertTrue(send("USER any").startsWith("+OK"));
        assertTrue(send("PASS any").startsWith("+OK"));
        assertTrue(send("STAT").startsWith("+OK 2 "));
        assertEquals(4, sendMultiline("LIST").size());
        assertEquals(4, sendMultiline("UIDL").size());

        List mail = sendMultiline("RETR 1");
        assertTrue(((String)mail.get(0)).startsWith("+OK"));
        // The lone "." body line is expected back as ">.", so only the final "." ends the reply.
        assertEquals(Arrays.asList(new String[] {
            "From alice@example.org Thu Dec 17 10:00:00 2026",
            "Subject: first", "", "body one", ">.", "", "."}),
            mail.subList(1, mail.size()));

        assertEquals("+OK DELE", send("DELE 1"));
        assertTrue(send("STAT").startsWith("+OK 1 "));
        List list = sendMultiline("LIST");
        // After DELE 1, LIST shows one entry that keeps its number 2, plus status and terminator:
        // 3 lines.
        assertEquals(3, list.size());
        assertTrue(((String)list.get(1)).startsWith("2 "));

        assertTrue(send("RSET").startsWith("+OK"));
        assertTrue(send("STAT").startsWith("+OK 2 "));
        // Both an out-of-range number and a non-numeric argument give -ERR.
        assertTrue(send("RETR 9").startsWith("-ERR"));
        assertEquals("-ERR RETR", send("RETR x"));
        assertEquals("+OK bye.", send("QUIT"));
    }

    @Test
    public void droppedClientsAndMissingMailbox() throws Exception {
        writeMailbox();
        connect();
        // Drops right after the greeting, after USER, and after login; later sessions must still
        // work and see both mails.
        drop();
        connect();
        send("USER any");
        drop();
        login();
        drop();

        login();
        assertTrue(send("STAT").startsWith("+OK 2 "));
        drop();

        // A fresh empty folder has no mailbox, which STAT reports as 0 mails of 0 bytes.
        ShareFiles.config.setLocalDir(folder.newFolder().getPath());
        login();
        assertEquals("+OK 0 0", send("STAT"));
    }
}
