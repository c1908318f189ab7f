/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.scp;

import com.maverick.sshd.SftpSubsystem;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.ExecutableCommand;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The "scp" command over the connection's FileSystem: "scp -t path" receives files and folders,
 * "scp -f path" sends a file.
 */
public class ScpCommand extends ExecutableCommand {

  private static final int WRITE_CREATE_TRUNCATE = 0x02 | 0x08 | 0x10;

  private FileSystem fs;

  public int execute(String command) throws IOException {
    String[] args = command.trim().split("\\s+");
    fs = openFileSystem("scp");
    try {
      String path = SftpSubsystem.realPath(fs, args[args.length - 1]);
      if (Arrays.asList(args).contains("-t")) {
        receive(path);
      } else {
        send(path);
      }
      return 0;
    } catch (Exception e) {
      out.write(1);
      out.write(("scp: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      return 1;
    } finally {
      fs.closeFilesystem();
    }
  }

  /** Takes C (file), D (enter folder), E (leave folder) and T (times) lines until the client ends. */
  private void receive(String target) throws Exception {
    Deque<String> parents = new ArrayDeque<>();
    String folder = target;
    ready();
    String line;
    while ((line = readLine()) != null) {
      char type = line.charAt(0);
      if (type == 'C' || type == 'D') {
        String[] fields = line.split(" ", 3);
        String path = isDirectory(folder) ? folder + "/" + fields[2] : folder;
        if (type == 'D') {
          if (!isDirectory(path) && !fs.makeDirectory(path)) {
            throw new IOException("Could not create " + path);
          }
          parents.push(folder);
          folder = path;
        } else {
          ready();
          receiveFile(path, Long.parseLong(fields[1]));
          checkAck();
        }
      } else if (type == 'E') {
        folder = parents.pop();
      } else if (type != 'T') {
        throw new IOException(line.substring(1));
      }
      ready();
    }
  }

  private void receiveFile(String path, long size) throws Exception {
    byte[] handle = fs.openFile(path, new UnsignedInteger32(WRITE_CREATE_TRUNCATE), new SftpFileAttributes());
    byte[] buffer = new byte[32768];
    for (long offset = 0; offset < size;) {
      int count = in.read(buffer, 0, (int) Math.min(buffer.length, size - offset));
      if (count < 0) {
        throw new EOFException("The file ended early");
      }
      fs.writeFile(handle, new UnsignedInteger64(offset), buffer, 0, count);
      offset += count;
    }
    fs.closeFile(handle);
  }

  private void send(String path) throws Exception {
    long size = fs.getFileAttributes(path).getSize().longValue();
    checkAck();
    out.write(("C0644 " + size + " " + path.substring(path.lastIndexOf('/') + 1) + "\n")
        .getBytes(StandardCharsets.UTF_8));
    out.flush();
    checkAck();
    try (InputStream data = fs.getInputStream(path)) {
      byte[] buffer = new byte[32768];
      for (long left = size; left > 0;) {
        int count = data.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (count < 0) {
          throw new EOFException("The file ended early");
        }
        out.write(buffer, 0, count);
        left -= count;
      }
    }
    ready();
    checkAck();
  }

  private boolean isDirectory(String path) {
    try {
      fs.closeFile(fs.openDirectory(path));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void ready() throws IOException {
    out.write(0);
    out.flush();
  }

  private void checkAck() throws IOException {
    int status = in.read();
    if (status != 0) {
      throw new IOException(status < 0 ? "The client closed the connection" : readLine());
    }
  }

  /** A line without its newline, or null at the end of the stream. */
  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
      }
      line.write(c);
    }
    return line.toString(StandardCharsets.UTF_8);
  }
}
