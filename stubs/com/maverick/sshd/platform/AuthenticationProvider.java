/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;

import java.net.SocketAddress;

/** Checks and changes the passwords of logins, and hears when a login starts and ends. */
public interface AuthenticationProvider {

  boolean verifyPassword(Connection con, String username, String password, SocketAddress ipAddress)
      throws PasswordChangeException;

  String getGroup(Connection con);

  boolean changePassword(Connection con, String username, String oldpassword, String newpassword);

  void startSession(Connection con);

  void endSession(Connection con);
}
