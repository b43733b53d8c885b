/*
 * Tests TCPAccepted over a real socket, with files created by relative name in the working
 * directory. A daemon thread accepts on an ephemeral port and serves each connection on its own
 * thread. Requests are LF-terminated lines: GETDIR returns name and size lines; GETFILE and
 * PUTFILE exchange a size, a CRC32 of the bytes before a resume offset, and then gzip data. send
 * opens the connection lazily and rest reads until the server closes it, so each request gets a
 * fresh connection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file-sharing job: a peer lists, downloads and uploads the files of the
 * working directory (target/share) through TCPAccepted.
 */
public class TCPAcceptedTest {

    /**
     * Port 0 lets the system pick a free port, read back through getLocalPort.
     */
    private static ServerSocket server;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Hands each accepted socket to a TCPAccepted on its own thread, as
     * ShareFiles does.
     */
    @BeforeClass
    public static void listen() throws IOException {
        server = new ServerSocket(0);
        Thread listener = new Thread() {
            public void run() {
                try {
                    while (true) {
                        new Thread(new TCPAccepted(server.accept())).start();
                    }
                }
                catch (IOException caughtExc) {
                }
            }
        };
        // Daemon, so the JVM can exit while accept still blocks; an IOException ends the loop
        // silently.
        listener.setDaemon(true);
        listener.start();
    }

    private void send(String lines) throws IOException {
        if (socket == null) {
            socket = new Socket("127.0.0.1", server.getLocalPort());
            socket.setSoTimeout(5000);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }
        out.write(lines.getBytes());
        out.flush();
    }

    private String line() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Stops at LF, dropping it, or at end of stream, so a closed connection yields "".
        for (int b = in.read(); (b != '\n') && (b != -1); b = in.read()) {
            line.write(b);
        }
        return line.toString();
    }

    /** Reads what is left of the stream, and closes the connection. */
    private byte[] rest(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = stream.read(); b != -1; b = stream.read()) {
            bytes.write(b);
        }
        // Closing and clearing the socket makes the next send reconnect.
        socket.close();
        socket = null;
        return bytes.toByteArray();
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is i*seed cut to 8 bits, e.g. seed 7, i = 40: 280 becomes 24.
            bytes[i] = (byte)(i * seed);
        }
        return bytes;
    }

    private static void write(String name, byte[] bytes) throws IOException {
        FileOutputStream file = new FileOutputStream(name);
        file.write(bytes);
        file.close();
    }

    private static byte[] read(String name) throws IOException {
        byte[] bytes = new byte[(int)new File(name).length()];
        FileInputStream file = new FileInputStream(name);
        file.read(bytes);
        file.close();
        return bytes;
    }

    private static long crc(byte[] bytes, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, length);
        return crc.getValue();
    }

    @Test
    public void peerListsDownloadsAndUploads() throws Exception {
        byte[] data = bytes(5000, 7);
        write("shared.bin", data);

        send("GETDIR\n");
        String dir = new String(rest(in));
        // The prepended "\n" lets a match at index 0 mean the listing begins with
        // "shared.bin\n5000\n"; dir is the failure message.
        assertEquals(dir, 0, ("\n" + dir).indexOf("\nshared.bin\n5000\n"));

        send("GETFILE\nshared.bin\n");
        assertEquals("5000", line());
        // Offset 3000: the reply is the CRC32 of bytes 0 to 2999, then the gzip stream holds bytes
        // 3000 to 4999, 2000 bytes.
        send("3000\n");
        assertEquals(Long.toString(crc(data, 3000)), line());
        send("3000\n");
        byte[] tail = rest(new GZIPInputStream(in));
        assertArrayEquals(Arrays.copyOfRange(data, 3000, 5000), tail);

        byte[] upload = bytes(6000, 11);
        // A 1000-byte partial file: the server reports its size and CRC, and the client sends the
        // other 5000 bytes compressed.
        write("upload.bin", Arrays.copyOf(upload, 1000));
        send("PUTFILE\nupload.bin\n");
        assertEquals("1000", line());
        assertEquals(Long.toString(crc(upload, 1000)), line());
        send("1000\n");
        GZIPOutputStream compressor = new GZIPOutputStream(out);
        compressor.write(upload, 1000, 5000);
        compressor.finish();
        // Half-closing ends the upload; rest waits for the server to close, so the file is
        // complete before it is read.
        socket.shutdownOutput();
        rest(in);
        assertArrayEquals(upload, read("upload.bin"));
    }

    /** A resume past 2 GiB, in a sparse file of zeros. */
    @Test
    public void resumeBeyondTwoGigabytes() throws Exception {
        // 2^31 + 500 = 2147484148, past the int range, so the offset must be handled as a long.
        long offset = (1L << 31) + 500;
        RandomAccessFile big = new RandomAccessFile("big.bin", "rw");
        big.setLength(offset + 500);
        big.close();
        CRC32 crc = new CRC32();
        byte[] zeros = new byte[1 << 20];
        // Expected CRC of offset zero bytes, fed in 1 MiB chunks with the last one cut to what is
        // left.
        for (long left = offset; left > 0; left -= zeros.length) {
            crc.update(zeros, 0, (int)Math.min(left, zeros.length));
        }

        send("GETFILE\nbig.bin\n");
        line();
        // The server reads over 2 GiB before replying, so five seconds may not suffice.
        socket.setSoTimeout(60000);
        send(offset + "\n" + (offset + 500) + "\n");
        String reply = new String(rest(in));
        new File("big.bin").delete();
        // Only the first reply line, the CRC, is compared.
        assertEquals(crc.getValue() + "\n", reply.substring(0, reply.indexOf('\n') + 1));
    }

    @Test
    public void outsideNamesAndBrokenUploads() throws Exception {
        // Names reaching outside with ../ get no reply bytes and create no file.
        send("GETFILE\n../pom.xml\n");
        assertEquals(0, rest(in).length);
        send("PUTFILE\n../outside.bin\n");
        assertEquals(0, rest(in).length);
        assertFalse(new File("../outside.bin").exists());

        byte[] data = bytes(3000, 13);
        write("broken.bin", data);
        send("PUTFILE\nbroken.bin\n");
        assertEquals("3000", line());
        line();
        // Text sent in place of gzip data; broken.bin is expected to keep its first 952 bytes.
        send("3000\nthis is not gzip data\n");
        socket.shutdownOutput();
        rest(in);
        assertArrayEquals(Arrays.copyOf(data, 952), read("broken.bin"));
    }
}
