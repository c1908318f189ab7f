/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.util;

public class UnsignedInteger32 {

  private final long value;

  public UnsignedInteger32(long value) {
    this.value = value;
  }

  public long longValue() {
    return value;
  }
}
