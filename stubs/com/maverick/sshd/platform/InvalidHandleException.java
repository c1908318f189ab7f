/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

public class InvalidHandleException extends Exception {

  public InvalidHandleException(String message) {
    super(message);
  }
}
