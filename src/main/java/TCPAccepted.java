/*
 * Serves one accepted socket connection for a small file-sharing protocol over the working
 * directory. run reads one command line and then follows one of three exchanges: GETDIR lists
 * files, GETFILE sends a file as gzip, and PUTFILE receives a gzip upload. During a transfer, each
 * side reports the file length and a CRC32 of a prefix, so the client can pick an offset to resume
 * from. isShared limits both transfers to paths under the working directory, and truncate handles
 * an upload whose gzip stream is corrupt. The socket is closed when run ends, whichever branch was
 * taken.
 */
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Socket;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

/**
 * Each instance handles exactly one socket, and the streams are created inside run, so run must be
 * the first thing called.
 */
class TCPAccepted implements Runnable {
  private Socket socket;
  private BufferedOutputStream output;
  private BufferedInputStreamEx input;

  public TCPAccepted(Socket socket) {
    this.socket = socket;
  }

  /**
   * Failures on close are logged and not rethrown, so the finally block in run cannot throw.
   */
  private void close() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ioe) {
        ShareFiles.logException(ioe);
      }
    }  
  }  

  /**
   * Both paths are made canonical first, so "..", "." and symbolic links are resolved before the
   * prefix test. Example: with base /srv/share, the name ../etc/x becomes /srv/etc/x and fails the
   * test.
   */
  private static boolean isShared(File file) throws IOException {
    String base = new File(".").getCanonicalPath();

    // The trailing separator keeps a sibling such as /srv/share2/f from matching the base
    // /srv/share.
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * The file is renamed to "js-" plus its name and copied back without its last 2048 bytes, and
   * the renamed copy is deleted in finally. A file of 2048 bytes or fewer is simply deleted.
   */
  private void truncate(String fileName) {
    File inFile = null;

    try {
      final int bufSize = 512;
      final int cutSize = 2048;

      inFile = new File(fileName);
      if (inFile.length() > cutSize) { // keep all but the last cutSize bytes of the file
        long remainder = inFile.length() - cutSize;

        inFile.renameTo(inFile = new File(inFile.getParentFile(), "js-" + inFile.getName()));

        FileInputStream fileInput = new FileInputStream(inFile);
        FileOutputStream fileOutput = new FileOutputStream(fileName);
        byte[] buffer = new byte[bufSize];
        int count;

        // Example: for 5000 bytes the remainder is 2952. Five full reads copy 2560 bytes, and the
        // sixth copies the remaining 392.
        do {
          count = fileInput.read(buffer);
          if (count != -1) {
            if (count >= remainder) {
              fileOutput.write(buffer, 0, (int)remainder);
              remainder = 0;
            } else {
              fileOutput.write(buffer, 0, count);
              remainder -= count;
            }
          }
        } while (count != -1 && remainder != 0);
        fileOutput.close();
        fileInput.close();
      } else
        inFile.delete();
    } catch (FileNotFoundException fnf) {
      ShareFiles.logException(fnf);
    } catch (IOException ioe) {
      ShareFiles.logException(ioe);
    } finally {
      if (inFile != null)
        inFile.delete();
    }
  }

  public void run() {
    try {
      String command;

      output = new BufferedOutputStream(socket.getOutputStream());
      input = new BufferedInputStreamEx(socket.getInputStream());
      if ((command = input.readln()) != null) {       
        if (command.equals("GETDIR")) {             
          // Only regular files directly in the working directory are listed, without
          // subdirectories. The reply is one name line and one length line per file.
          String[] fileNames = (new File(".")).list(new FilenameFilter() {
            public boolean accept(File directory, String fileName) { 
              return (new File(directory, fileName)).isFile();
            }
          });

          if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {    	    
              output.write((fileNames[i] + "\n").getBytes());
              output.write((Long.toString((new File(fileNames[i])).length()) + "\n").getBytes());
            }
            output.flush();
         }
        } else if (command.equals("GETFILE")) {
          String fileName;

          if ((fileName = input.readln()) != null) { 
            File theFile = new File(fileName);

            if (isShared(theFile) && theFile.canRead()) {
              FileInputStream fileInput = null;
              GZIPOutputStream compressor = null;

              // The length goes out before the client's offset is read, so the client can decide
              // how much it already has.
              output.write((Long.toString(theFile.length()) + "\n").getBytes());
              output.flush();
              if ((command = input.readln()) != null) {
                long offset = Long.parseLong(command);

                try {
                  fileInput = new FileInputStream(theFile);

                  CRC32 crc32 = new CRC32();
                  byte[] bytes = new byte[512];
                  int count;
                  long remainder = offset;

                  // The CRC covers only the first offset bytes. Example: for offset 1000, it
                  // hashes 512 bytes and then 488. For offset 0 it hashes nothing, and if the file
                  // is shorter than offset, the whole file is hashed.
                  do {
                    count = fileInput.read(bytes);
                    if (count > 0) {
                      if (remainder < count) {
                        crc32.update(bytes, 0, (int)remainder);
                        remainder = 0;
                      } else {
                        crc32.update(bytes, 0, count);
                        remainder -= count;
                      }
                    }
                  } while (count != -1 && remainder != 0);
                  output.write((Long.toString(crc32.getValue()) + "\n").getBytes());
                  output.flush();
                  fileInput.close();

                  // The file is reopened because the CRC pass has already consumed the first
                  // stream.
                  fileInput = new FileInputStream(theFile);

                  if ((command = input.readln()) != null) {           
                    fileInput.skip(Long.parseLong(command));

                    // Closing the compressor in finally writes the gzip trailer and closes the
                    // socket output beneath it.
                    compressor = new GZIPOutputStream(output);
                    bytes = new byte[512];

                    count = fileInput.read(bytes, 0, bytes.length);
                    while (count != -1) {            
                      compressor.write(bytes, 0, count);
                      count = fileInput.read(bytes, 0, bytes.length);
                    }
                  }
                } finally {
                  if (compressor != null)
                    compressor.close();
                  if (fileInput != null)
                    fileInput.close();
                }
              }
            } else
              System.out.println("Can't read file " + fileName);
          }
        } else if (command.equals("PUTFILE")) {
          String                fileName;

          if ((fileName = input.readln()) != null && isShared(new File(fileName))) {
            File theFile = new File(fileName);

            // A missing file is created empty first, so the length and CRC reply below start from
            // zero.
            if (!theFile.exists())
              (new FileOutputStream(theFile)).close();
            output.write((Long.toString(theFile.length()) + "\n").getBytes());

            CRC32                 crc32 = new CRC32();
            byte[]                buf = new byte[512];
            FileInputStream       fileInput = new FileInputStream(theFile);
            int                   count;

            // Unlike GETFILE, this CRC covers the whole existing file, so the client can check
            // that its prefix matches before resuming.
            do {
              count = fileInput.read(buf);
              if (count > 0)
                crc32.update(buf, 0, count);
            } while (count != -1);
            fileInput.close(); 
            output.write((Long.toString(crc32.getValue()) + "\n").getBytes());
            output.flush();

            String                offsetStr;
            GZIPInputStream       decompressor = null;
            FileOutputStream      fileOutput = null;

            if ((offsetStr = input.readln()) != null) {
              long offset = Long.parseLong(offsetStr);

              try {
                // An offset of 0 overwrites the file, and any other offset appends to it. The
                // value itself is not used as a position.
                fileOutput = new FileOutputStream(fileName, offset != 0);
                // The gzip data is decompressed straight from the same input that supplied the
                // lines, so it must follow the offset line.
                decompressor = new GZIPInputStream(input);

                byte[] bytes = new byte[512];
                count = decompressor.read(bytes, 0, bytes.length);

                while (count != -1) {
                  fileOutput.write(bytes, 0, count);
                  count = decompressor.read(bytes, 0, bytes.length);
                }
              } catch (ZipException ze) {
                // The output is closed before truncate renames the file, and it is nulled so
                // finally does not close it again.
                if (fileOutput != null) {
                  fileOutput.close();
                  fileOutput = null;
                }
                truncate(fileName);
              } finally {
                if (decompressor != null)
                  decompressor.close();
                if (fileOutput != null)
                  fileOutput.close();
              }
            }
          }
        }
      }
    } catch (EOFException eofe) {
      ShareFiles.logException(eofe);
    } catch (IOException ioe) {
      ShareFiles.logException(ioe);
    } finally {
      close(); 
    }
  }
}
