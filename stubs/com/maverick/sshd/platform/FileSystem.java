/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** The file system that the SFTP subsystem and the SCP command work on, one a subsystem or command. */
public interface FileSystem {

  void init(Connection con, String protocolInUse) throws IOException;

  void closeFilesystem();

  String getDefaultPath();

  String getRealPath(String path) throws IOException, FileNotFoundException;

  boolean makeDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException;

  void removeDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException;

  void removeFile(String path) throws PermissionDeniedException, IOException, FileNotFoundException;

  void renameFile(String oldpath, String newpath) throws PermissionDeniedException, FileNotFoundException, IOException;

  SftpFileAttributes getFileAttributes(String path) throws IOException, FileNotFoundException, PermissionDeniedException;

  SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException;

  void setFileAttributes(String path, SftpFileAttributes attrs)
      throws PermissionDeniedException, IOException, FileNotFoundException;

  void setFileAttributes(byte[] handle, SftpFileAttributes attrs)
      throws PermissionDeniedException, IOException, InvalidHandleException;

  byte[] openDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException;

  SftpFile[] readDirectory(byte[] handle)
      throws InvalidHandleException, EOFException, IOException, PermissionDeniedException;

  byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attrs)
      throws PermissionDeniedException, FileNotFoundException, IOException;

  int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf, int start, int numBytesToRead)
      throws InvalidHandleException, EOFException, IOException;

  void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int off, int len)
      throws InvalidHandleException, IOException;

  void closeFile(byte[] handle) throws InvalidHandleException, IOException;

  InputStream getInputStream(String path) throws FileNotFoundException, PermissionDeniedException, IOException;

  SftpFile readSymbolicLink(String path)
      throws UnsupportedFileOperationException, FileNotFoundException, IOException, PermissionDeniedException;

  void createSymbolicLink(String link, String target)
      throws UnsupportedFileOperationException, FileNotFoundException, IOException, PermissionDeniedException;
}
