/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.ssh;

public class SshException extends Exception {

  public SshException(String message) {
    super(message);
  }
}
