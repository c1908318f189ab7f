/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.util;

public class UnsignedInteger64 {

  private final long value;

  public UnsignedInteger64(long value) {
    this.value = value;
  }

  public long longValue() {
    return value;
  }
}
