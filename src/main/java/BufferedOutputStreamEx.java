import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extends BufferedOutputStream to add a method for writing CRLF terminated
 * lines.
 */
class BufferedOutputStreamEx extends BufferedOutputStream {
    
    /**
     * Constructor: Calls the constructor of BufferedOutputStream.
     */
    public BufferedOutputStreamEx(OutputStream out) {
        super(out);
    }

    /**
     * Writes a line terminated by the CRLF sequence and flushes the stream.
     *
     * @param str The line to write.
     */
    public void writeCRLF(String str) throws IOException {
        write((str + "\r\n").getBytes());
        flush();
    }
}
