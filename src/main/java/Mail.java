import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Represents a mail stored in the mailbox.
 */
class Mail {

    /**
     * Vector of mails currently held in state "TRANSACTION".
     */
    private static Vector mails = new Vector();

    /**
     * Header of the mail.
     */
    private StringBuffer header;

    /**
     * Body of the mail.
     */
    private StringBuffer body;

    /**
     * Unique ID for the UIDL command. It is the CRC32 of the mail's header
     * and body.
     */
    private String uniqueId;

    /**
     * Flag that keeps track of whether the mail is marked for deletion
     * through the DELE command. The RSET command clears it.
     */
    private boolean deleted = false;

    /**
     * Clean the current vector of mails.
     */
    public static void clean() {
        mails = new Vector();
    }

    /**
     * Auxiliary method for returning a mail from the vector.
     *
     * @param pos Index of the mail to return.
     */
    private static Mail mailAt(int pos) {
        return (Mail)mails.elementAt(pos);
    }

    /**
     * Performs the POP3 LIST command for all mails in state "TRANSACTION".
     * Writes the response through the output stream.
     *
     * @param out Output stream through which the response is written.
     */
    public static void LIST(BufferedOutputStreamEx out) throws IOException {
        int count = 0;
        for (int i = 0; i < mails.size(); i++) {
            if (! mailAt(i).deleted) {
                count++;
            }
        }
        out.writeCRLF("+OK " + count + " message(s)");
        for (int i = 0; i < mails.size(); i++) {
            if (! mailAt(i).deleted) {
                out.writeCRLF(i + 1 + " " + (mailAt(i).header.length() +
                                             mailAt(i).body.length()));
            }
        }
        out.writeCRLF(".");
    }

    /**
     * Performs the POP3 LIST command for a given mail in state "TRANSACTION".
     * Writes the response through the output stream.
     *
     * @param out Output stream through which the response is written.
     * @param no  The number of the mail as in the mailbox.
     */
    public static void LIST(BufferedOutputStreamEx out, int no)
    throws IOException {

        if ((no < 1) || (no > mails.size()) || (mailAt(no - 1).deleted)) {
            out.writeCRLF("-ERR LIST");
        }
        else {
            out.writeCRLF("+OK " + no + " " + (mailAt(no - 1).header.length() +
                          mailAt(no - 1).body.length()));
        }
    }

    /**
     * Performs the POP3 UIDL command for all mails in state "TRANSACTION".
     * Writes the response through the output stream.
     *
     * @param out Output stream through which the response is written.
     */
    public static void UIDL(BufferedOutputStreamEx out) throws IOException {
        out.writeCRLF("+OK UIDL");
        for (int i = 0; i < mails.size(); i++) {
            if (! mailAt(i).deleted) {
                out.writeCRLF(i + 1 + " " + mailAt(i).uniqueId);
            }
        }
        out.writeCRLF(".");
    }

    /**
     * Performs the POP3 UIDL command for a given mail in state "TRANSACTION".
     * Writes the response through the output stream.
     *
     * @param out Output stream through which the response is written.
     * @param no  The number of the mail as in the mailbox.
     */
    public static void UIDL(BufferedOutputStreamEx out, int no)
    throws IOException {
        if ((no < 1) || (no > mails.size()) || (mailAt(no - 1).deleted)) {
            out.writeCRLF("-ERR UIDL");
        }
        else {
            out.writeCRLF("+OK " + no + " " + mailAt(no - 1).uniqueId);
        }
    }

    /**
     * Performs the POP3 RETR command for a given mail.
     * Writes the response through the output stream.
     *
     * @param out Output stream through which the response is written.
     * @param no  The number of the mail as in the mailbox.
     */
    public static void RETR(BufferedOutputStreamEx out, int no)
    throws IOException {
        if ((no < 1) || (no > mails.size()) || (mailAt(no - 1).deleted)) {
            out.writeCRLF("-ERR RETR");
        }
        else {
            out.writeCRLF("+OK " + (mailAt(no - 1).header.length() +
                                    mailAt(no - 1).body.length()));
            out.write(mailAt(no - 1).header.toString().getBytes());
            out.writeCRLF("");
            out.write(mailAt(no - 1).body.toString().getBytes());
            out.writeCRLF(".");
        }
    }

    /**
     * Performs the POP3 STAT command. Returns the number of mails not
     * marked for deletion and their accumulated size.
     */
    public static String STAT() {
        int count = 0;
        int size = 0;
        for (int i = 0; i < mails.size(); i++) {
            if (! mailAt(i).deleted) {
                count++;
                size += (mailAt(i).header.length() + mailAt(i).body.length());
            }
        }
        return Integer.toString(count) + " " + Integer.toString(size);
    }

    /**
     * Performs the POP3 RSET command in all the mails in state "TRANSACTION".
     */
    public static void RSET() {
        /* Doesn't send any response. */
        for (int i = 0; i < mails.size(); i++) {
            mailAt(i).deleted = false;
        }
    }

    /**
     * Performs the POP3 DELE command. Returns true if everything went fine
     * and false otherwise.
     *
     * @param no The number of the mail as in the mailbox.
     */
    public static boolean DELE(int no) {
        /* Doesn't send any response. */
        if ((no < 1) || (no > mails.size()) || (mailAt(no - 1).deleted)) {
            return false;
        }
        else {
            mailAt(no - 1).deleted = true;
            return true;
        }
    }

    /**
     * Mail constructor: Builds a Mail instance from the specified header
     * and body parts.
     *
     * @param header The header of the mail to be constructed.
     * @param body   The body of the mail to be constructed.
     */
    private Mail(StringBuffer header, StringBuffer body) {
        this.header = header;
        this.body = body;
        CRC32 checksum = new CRC32();
        checksum.update((header.toString() + body.toString()).getBytes());
        uniqueId = Long.toString(checksum.getValue());
    }

    /**
     * Adds a new mail to the vector.
     *
     * @param header The header of the mail to be added.
     * @param body   The body of the mail to be added.
     */
    public static void addMail(StringBuffer header, StringBuffer body) {
        mails.addElement(new Mail(header, body));
    }

    /**
     * Parses the mailbox file and loads its mails into memory.
     */
    public static void parseMailbox() {
        /* The POP3 server doesn't throw exceptions, so in case of error we
         * must make do with logging it, and showing a message on the GUI. */

        BufferedInputStreamEx in = null;
        int state;

        clean();

        try {
            /* In, a filtered stream of the mailbox file. */
            in = new BufferedInputStreamEx(
                       new FileInputStream(
                           new File(ShareFiles.config.getLocalDir(), 
                                    "mailbox")
                       )
                 );

            /* Read each line, until the end of the file. */
            state = 1; // Body.
            StringBuffer mailHeader = new StringBuffer();
            StringBuffer mailBody = new StringBuffer();
            String prevLine = "";
            String line = in.readln();
            if ((line != null) && line.equals(".")) {
                line = ">.";
            }
            while (line != null) {

                if ((state == 1) && (prevLine.length() == 0) && 
                    line.startsWith("From ")) {
                    /* If the line is "From ..." and the previous one
                     * was a blank line, then it is a new mail.
                     * First save the previous one. */
                    if (mailHeader.length() != 0) {
                        addMail(mailHeader, mailBody);
                    }
                    /* Then create a new mail with "From ..." as its
                     * header's first line. */
                    mailHeader = new StringBuffer(line + "\r\n");
                    mailBody = new StringBuffer();
                    state = 0; // Header.
                }
                else if (state == 1) {
                    /* We are reading a line of the mail's body, so append it
                     * to the body buffer, ended with the CRLF sequence. */
                    mailBody.append(line + "\r\n");
                }
                else if ((state == 0) && (line.length() == 0)) {
                    /* Blank line between the mail's header and its body. */
                    state = 1; // Body.
                }
                else if (state == 0) {
                    /* We are reading a line of the mail's header, so append it
                     * to the header buffer, ended with the CRLF sequence. */
                    mailHeader.append(line + "\r\n");
                }
                
                prevLine = line;
                line = in.readln();                
                if ((line != null) && line.equals(".")) {
                    line = ">.";
                }
            }

            /* Add the last mail, in case that the file doesn't end with
             * an empty line (or is an empty file). */
            if (mailHeader.length() != 0) {
                addMail(mailHeader, mailBody);
            }
        }
        catch (FileNotFoundException caughtExc) {
            ShareFiles.logException(caughtExc);
            ShareFiles.setLabelText("Mailbox file not found");
        }
        catch (IOException caughtExc) {
            ShareFiles.logException(caughtExc);
            ShareFiles.setLabelText("POP3 IO error");
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException caughtExc) {
                ShareFiles.setLabelText("IOException when closing mailbox");
            }
        }
    }
}
