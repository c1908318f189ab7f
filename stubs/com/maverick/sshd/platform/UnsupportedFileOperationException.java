/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

public class UnsupportedFileOperationException extends Exception {

  public UnsupportedFileOperationException(String message) {
    super(message);
  }
}
