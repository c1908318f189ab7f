/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

/** The SFTP version 3 attributes the file system sets: size and times, each sent only when set. */
public class SftpFileAttributes {

  UnsignedInteger64 size;
  UnsignedInteger32 atime;
  UnsignedInteger32 mtime;

  public void setSize(UnsignedInteger64 size) {
    this.size = size;
  }

  public UnsignedInteger64 getSize() {
    return size;
  }

  public void setTimes(UnsignedInteger32 atime, UnsignedInteger32 mtime) {
    this.atime = atime;
    this.mtime = mtime;
  }
}
