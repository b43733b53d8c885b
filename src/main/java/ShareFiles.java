import java.awt.BorderLayout;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Main class of the program. Shows a window with the configuration, a log
 * text area and a status label, starts the POP3 server, and shares the files
 * of the current directory with peers over TCP.
 */
class ShareFiles {

    /**
     * The program's configuration.
     */
    public static Config config = new Config();

    /**
     * Port number from which to accept file-sharing connections.
     */
    private static final int ShareFilesPort = 6110;

    /**
     * Characters accepted as user input in the local directory's field.
     */
    private static final String LocalDirChars =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" +
        "./\\:_- ";

    /**
     * Log text area of the window.
     */
    private static JTextArea textArea = new JTextArea(15, 40);

    /**
     * Status label of the window.
     */
    private static JLabel label = new JLabel(" ");

    /**
     * Prints an exception and its stack trace to the standard error.
     *
     * @param exc The exception to log.
     */
    public static void logException(Exception exc) {
        exc.printStackTrace();
    }

    /**
     * Prints an exception and its stack trace to the standard error, then
     * ends the program.
     *
     * @param exc The exception to log.
     */
    public static void logExceptionAndExit(Exception exc) {
        logException(exc);
        System.exit(1);
    }

    /**
     * Sets the text of the status label.
     *
     * @param text The new text of the label.
     */
    public static void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * Appends a string to the log text area.
     *
     * @param text The string to append.
     */
    public static void appendTextArea(String text) {
        textArea.append(text);
    }

    /**
     * Builds the text field of the local directory, whose document calls
     * Config's setLocalDir method whenever its contents change.
     */
    static JTextField createLocalDirField() {
        JTextField field = null;
        try {
            Method method = Config.class.getMethod("setLocalDir",
                                                   new Class[] {String.class});
            field = new JTextField(
                        new ConfigDocument(config, method, LocalDirChars),
                        config.getLocalDir(), 30);
        }
        catch (NoSuchMethodException caughtExc) {
            logExceptionAndExit(caughtExc);
        }
        return field;
    }

    /**
     * Entry point: opens the window, starts the POP3 server and accepts
     * file-sharing connections, serving each one on a thread of its own.
     *
     * @param args Command line arguments (unused).
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Share files");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel configPanel = new JPanel(new BorderLayout());
        configPanel.add(new JLabel("Local directory: "), BorderLayout.WEST);
        configPanel.add(createLocalDirField(), BorderLayout.CENTER);

        textArea.setEditable(false);
        frame.getContentPane().add(configPanel, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(textArea),
                                   BorderLayout.CENTER);
        frame.getContentPane().add(label, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);

        new Thread(new POPServer()).start();

        try {
            ServerSocket socket = new ServerSocket(ShareFilesPort);
            while (true) {
                new Thread(new TCPAccepted(socket.accept())).start();
            }
        }
        catch (IOException caughtExc) {
            logException(caughtExc);
            appendTextArea("Share: main socket IO error\n");
        }
    }
}
