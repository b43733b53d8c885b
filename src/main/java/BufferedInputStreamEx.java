import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends BufferedInputStream to add methods for reading LF and CRLF
 * terminated lines. Lines are read byte by byte from the buffer, so that
 * nothing past the end of a line is consumed.
 */
class BufferedInputStreamEx extends BufferedInputStream {

    /**
     * Constructor: Calls the constructor of BufferedInputStream.
     */
    public BufferedInputStreamEx(InputStream in) {
        super(in);
    }

    /**
     * Reads a line terminated by LF. Returns it without the LF, or null if
     * the end of the stream was reached before any byte was read.
     */
    public String readln() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = read();
        while ((b != -1) && (b != '\n')) {
            line.write(b);
            b = read();
        }
        if ((b == -1) && (line.size() == 0)) {
            return null;
        }
        return line.toString();
    }

    /**
     * Reads a line terminated by the CRLF sequence. Returns it without the
     * CRLF, or null if the end of the stream was reached.
     */
    public String readCRLF() throws IOException {
        String line = readln();
        if ((line != null) && line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }
}
