/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;

/** Decides which port forwardings a connection may make. */
public interface AccessManager {

  /**
   * @param remote true for a remote forwarding (the server listens on host:port), false for a
   *     local one (the server connects to host:port)
   */
  boolean canForward(Connection con, String host, int port, boolean remote);
}
