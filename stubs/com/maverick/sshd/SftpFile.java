/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

/** A name and its attributes, as READDIR answers them. */
public class SftpFile {

  final String filename;
  final SftpFileAttributes attributes;

  public SftpFile(String filename, SftpFileAttributes attributes) {
    this.filename = filename;
    this.attributes = attributes;
  }
}
