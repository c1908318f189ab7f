/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import com.maverick.sshd.platform.ExecutableCommand;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/** The "sftp" subsystem: SFTP version 3, each request served in turn by the connection's FileSystem. */
public class SftpSubsystem extends ExecutableCommand {

  private static final int INIT = 1, VERSION = 2, OPEN = 3, CLOSE = 4, READ = 5, WRITE = 6, LSTAT = 7, FSTAT = 8,
      SETSTAT = 9, FSETSTAT = 10, OPENDIR = 11, READDIR = 12, REMOVE = 13, MKDIR = 14, RMDIR = 15, REALPATH = 16,
      STAT = 17, RENAME = 18, READLINK = 19, SYMLINK = 20;
  private static final int STATUS = 101, HANDLE = 102, DATA = 103, NAME = 104, ATTRS = 105;
  private static final int OK = 0, EOF = 1, NO_SUCH_FILE = 2, PERMISSION_DENIED = 3, FAILURE = 4, OP_UNSUPPORTED = 8;
  private static final int ATTR_SIZE = 1, ATTR_UIDGID = 2, ATTR_PERMISSIONS = 4, ATTR_ACMODTIME = 8;

  private FileSystem fs;

  public int execute(String subsystem) throws IOException {
    fs = openFileSystem(subsystem);
    try {
      DataInputStream requests = new DataInputStream(in);
      DataOutputStream replies = new DataOutputStream(out);
      while (true) {
        byte[] packet;
        try {
          packet = new byte[requests.readInt()];
        } catch (EOFException e) {
          return 0;
        }
        requests.readFully(packet);
        Buffer request = new ByteArrayBuffer(packet);
        int type = request.getUByte();
        Buffer reply;
        if (type == INIT) {
          reply = new ByteArrayBuffer();
          reply.putByte((byte) VERSION);
          reply.putInt(3);
        } else {
          int id = request.getInt();
          try {
            reply = serve(type, id, request);
          } catch (Exception e) {
            reply = status(id, statusCode(e), e.getMessage());
          }
        }
        replies.writeInt(reply.available());
        replies.write(reply.array(), reply.rpos(), reply.available());
        replies.flush();
      }
    } finally {
      fs.closeFilesystem();
    }
  }

  private Buffer serve(int type, int id, Buffer request) throws Exception {
    switch (type) {
      case OPEN:
        return handle(id, fs.openFile(request.getString(), new UnsignedInteger32(request.getUInt()),
            readAttributes(request)));
      case OPENDIR:
        return handle(id, fs.openDirectory(request.getString()));
      case CLOSE:
        fs.closeFile(request.getBytes());
        break;
      case READ: {
        byte[] handle = request.getBytes();
        long offset = request.getLong();
        byte[] data = new byte[(int) request.getUInt()];
        int count = fs.readFile(handle, new UnsignedInteger64(offset), data, 0, data.length);
        Buffer reply = reply(DATA, id);
        reply.putBytes(data, 0, count);
        return reply;
      }
      case WRITE: {
        byte[] handle = request.getBytes();
        long offset = request.getLong();
        byte[] data = request.getBytes();
        fs.writeFile(handle, new UnsignedInteger64(offset), data, 0, data.length);
        break;
      }
      case STAT:
      case LSTAT:
        return attributes(id, fs.getFileAttributes(request.getString()));
      case FSTAT:
        return attributes(id, fs.getFileAttributes(request.getBytes()));
      case SETSTAT:
        fs.setFileAttributes(request.getString(), readAttributes(request));
        break;
      case FSETSTAT:
        fs.setFileAttributes(request.getBytes(), readAttributes(request));
        break;
      case READDIR:
        return names(id, fs.readDirectory(request.getBytes()));
      case REMOVE:
        fs.removeFile(request.getString());
        break;
      case MKDIR:
        if (!fs.makeDirectory(request.getString())) {
          throw new IOException("Could not create the directory");
        }
        break;
      case RMDIR:
        fs.removeDirectory(request.getString());
        break;
      case REALPATH:
        return names(id, new SftpFile(realPath(fs, request.getString()), new SftpFileAttributes()));
      case RENAME:
        fs.renameFile(request.getString(), request.getString());
        break;
      case READLINK:
        return names(id, fs.readSymbolicLink(request.getString()));
      case SYMLINK: {
        // OpenSSH sends the target first, then the link
        String target = request.getString();
        fs.createSymbolicLink(request.getString(), target);
        break;
      }
      default:
        return status(id, OP_UNSUPPORTED, "Unsupported request " + type);
    }
    return status(id, OK, "");
  }

  /** The absolute, normalised form of a path; a relative one is taken from the default path. */
  public static String realPath(FileSystem fs, String path) throws IOException {
    String absolute = path.startsWith("/") ? path : fs.getDefaultPath() + "/" + path;
    return fs.getRealPath(Paths.get(absolute).normalize().toString());
  }

  private static int statusCode(Exception e) {
    if (e instanceof FileNotFoundException) {
      return NO_SUCH_FILE;
    } else if (e instanceof PermissionDeniedException) {
      return PERMISSION_DENIED;
    } else if (e instanceof UnsupportedFileOperationException) {
      return OP_UNSUPPORTED;
    } else if (e instanceof EOFException) {
      return EOF;
    }
    return FAILURE;
  }

  private static Buffer reply(int type, int id) {
    Buffer reply = new ByteArrayBuffer();
    reply.putByte((byte) type);
    reply.putInt(id);
    return reply;
  }

  private static Buffer status(int id, int code, String message) {
    Buffer reply = reply(STATUS, id);
    reply.putInt(code);
    reply.putString(message == null ? "" : message);
    reply.putString("");
    return reply;
  }

  private static Buffer handle(int id, byte[] handle) {
    Buffer reply = reply(HANDLE, id);
    reply.putBytes(handle);
    return reply;
  }

  private static Buffer attributes(int id, SftpFileAttributes attributes) {
    Buffer reply = reply(ATTRS, id);
    putAttributes(reply, attributes);
    return reply;
  }

  private static Buffer names(int id, SftpFile... files) {
    Buffer reply = reply(NAME, id);
    reply.putInt(files.length);
    for (SftpFile file : files) {
      reply.putString(file.filename);
      reply.putString(file.filename);
      putAttributes(reply, file.attributes);
    }
    return reply;
  }

  private static void putAttributes(Buffer buffer, SftpFileAttributes attributes) {
    buffer.putInt((attributes.size == null ? 0 : ATTR_SIZE) | (attributes.mtime == null ? 0 : ATTR_ACMODTIME));
    if (attributes.size != null) {
      buffer.putLong(attributes.size.longValue());
    }
    if (attributes.mtime != null) {
      buffer.putInt(attributes.atime.longValue());
      buffer.putInt(attributes.mtime.longValue());
    }
  }

  private static SftpFileAttributes readAttributes(Buffer buffer) {
    SftpFileAttributes attributes = new SftpFileAttributes();
    long flags = buffer.getUInt();
    if ((flags & ATTR_SIZE) != 0) {
      attributes.setSize(new UnsignedInteger64(buffer.getLong()));
    }
    if ((flags & ATTR_UIDGID) != 0) {
      buffer.getLong();
    }
    if ((flags & ATTR_PERMISSIONS) != 0) {
      buffer.getInt();
    }
    if ((flags & ATTR_ACMODTIME) != 0) {
      attributes.setTimes(new UnsignedInteger32(buffer.getUInt()), new UnsignedInteger32(buffer.getUInt()));
    }
    return attributes;
  }
}
