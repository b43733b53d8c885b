import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Minimal POP3 server, based on RFC1939. The USER and PASS commands are
 * required before the TRANSACTION state, but their arguments are not
 * checked. The POP3 commands available while in the TRANSACTION state are
 * limited to NOOP, DELE, RETR, LIST, STAT, UIDL, RSET and QUIT.
 */
class POPServer implements Runnable {

    /**
     * Listening TCP socket.
     */
    private ServerSocket socket;

    /**
     * Port number from which to accept POP connections.
     */
    private static final int POPServerPort = 110;

    /**
     * Method run, initiated by the Runnable interface. It's simply an
     * entry point to acceptConnections().
     */
    public void run() {
        try {
            acceptConnections();
        }
        catch (IOException caughtExc) {
            ShareFiles.logException(caughtExc);
            ShareFiles.appendTextArea("POP3: acceptConnections() IO error\n");
        }
    }

    /**
     * Main method of the POP3 server. Accepts connections on the POP Port,
     * and serves each one in turn. Logs any IO exceptions that occur.
     */
    private void acceptConnections() throws IOException {
        try {
            /* Open a TCP socket on the port number specified in 
             * POPServerPort. */
            socket = new ServerSocket(POPServerPort);

            /* Infinite loop. */
            while (true) {
                /* Accept connections on that port. */
                Socket client = socket.accept();
                ShareFiles.appendTextArea("POP3: connection accepted\n");

                Mail.parseMailbox();

                /* Serve the client and close the connection.
                 * IO errors are caught here so that the service socket is
                 * closed and the server can begin listening for connections
                 * on the main socket again. */
                try {
                    /* Out, a filtered stream of the client's socket. */
                    BufferedOutputStreamEx out = new
                        BufferedOutputStreamEx(
                            client.getOutputStream()
                        );

                    /* In, a filtered stream of the client's socket. */
                    BufferedInputStreamEx in = new
                        BufferedInputStreamEx(
                            client.getInputStream()
                        );

                    /* State: AUTHORIZATION. Wait for a USER command. */
                    out.writeCRLF("+OK JavaShare ready");

                    String line = null;
                    while (true) {
                        line = in.readCRLF();
                        if (line == null) {
                            break;
                        }
                        /* Writes an error response until a USER
                         * command is received. USER must be 
                         * the first command. */
                        if (! line.toLowerCase().startsWith("user")) {
                            out.writeCRLF("-ERR auth");
                        }
                        else {
                            break;
                        }
                    }
                    if (line == null) {
                        /* End of stream reached: end this session. */
                        continue;
                    }

                    /* State: AUTHORIZATION. Wait for a PASS command. */
                    out.writeCRLF("+OK JavaShare ready");

                    while (true) {
                        line = in.readCRLF();
                        if (line == null) {
                            break;
                        }
                        /* Writes an error response until a PASS
                         * command is received. */
                        if (! line.toLowerCase().startsWith("pass")) {
                            out.writeCRLF("-ERR auth");
                        }
                        else {
                            break;
                        }
                    }
                    if (line == null) {
                        /* End of stream reached: end this session. */
                        continue;
                    }

                    /* Authorization was successful. */                       
                    out.writeCRLF("+OK JavaShare ready");

                    /* State: TRANSACTION. Parse POP commands until a 
                     * QUIT is received. */
                    while (true) {
                        line = in.readCRLF();
                        if (line == null) {
                            /* End of stream reached: end this session. */
                            break;
                        }

                        /* For each type of command, call the correspondent
                         * method. Errors are already handled there. */
                        if (line.toLowerCase().startsWith("noop")) {
                            /* Send a valid response. */
                            out.writeCRLF("+OK NOOP");                                
                        }
                        else if (line.toLowerCase().startsWith("rset")) {                                
                            Mail.RSET();
                            out.writeCRLF("+OK RSET");
                        }
                        else if (line.toLowerCase().startsWith("stat")) {
                            /* Send a valid response with the number of
                             * mails and their accumulated size. */
                            out.writeCRLF("+OK " + Mail.STAT());
                        }
                        else if (line.toLowerCase().startsWith("list")) {
                            if (line.length() <= 5) {
                                /* No argument. Pass the call. */
                                Mail.LIST(out);
                            }
                            else {
                                /* Skip the "list " part. */
                                Mail.LIST(
                                    out, parseNumber(
                                             line.substring(5)));
                            }
                        }
                        else if (line.toLowerCase().startsWith("uidl")) {
                            if (line.length() <= 5) {
                                /* No argument. Pass the call. */
                                Mail.UIDL(out);
                            }
                            else {
                                /* Skip the "uidl " part. */
                                Mail.UIDL(
                                    out, parseNumber(
                                             line.substring(5)));
                            }
                        }
                        else if (line.toLowerCase().startsWith("retr")) {
                            if (line.length() <= 5) {
                                out.writeCRLF("-ERR RETR");
                            }
                            else {
                                /* Pass the argument. */
                                Mail.RETR(
                                    out, parseNumber(
                                             line.substring(5)));
                            }
                        }
                        else if (line.toLowerCase().startsWith("quit")) {
                            out.writeCRLF("+OK bye.");
                            break;
                        }
                        else if (line.toLowerCase().startsWith("dele ")) {
                            if (Mail.DELE(parseNumber(
                                              line.substring(5)))) {
                                out.writeCRLF("+OK DELE");
                            }
                            else {
                                out.writeCRLF("-ERR DELE");
                            }
                        }
                        else {
                            out.writeCRLF("-ERR invalid command");
                        }
                    }
                }

                /* Catch IO errors on the service socket. */
                catch (IOException caughtExc) {
                    ShareFiles.logException(caughtExc);
                    ShareFiles.appendTextArea("POP3: service socket IO " +
                                              "error\n");
                }

                /* Finally close the service socket. */
                finally {
                    if (client != null) {
                        client.close();
                    }
                }
            }
        }

        /* The local port could not be bound. */
        catch (BindException caughtExc) {
            ShareFiles.logException(caughtExc);
            ShareFiles.appendTextArea("POP3: can't bind local port\n");
        }

        /* Something went wrong on the main socket. */
        catch (IOException caughtExc) {
            ShareFiles.logException(caughtExc);
            ShareFiles.appendTextArea("POP3: main socket IO error\n");
        }

        /* Finally close the main socket. */
        finally {
            if (socket != null) {
                socket.close();
            }
        }
    }    

    /**
     * Parses the argument of a POP3 command as a mail number. Returns 0,
     * which is no mail's number, if the argument is not a number.
     *
     * @param argument The argument, as sent after the command.
     */
    private static int parseNumber(String argument) {
        try {
            return Integer.parseInt(argument.trim());
        }
        catch (NumberFormatException caughtExc) {
            return 0;
        }
    }
}
