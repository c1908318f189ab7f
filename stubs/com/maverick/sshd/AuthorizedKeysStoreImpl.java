/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import java.nio.file.Paths;

import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;

/**
 * Accepts a public-key login whose key is listed in an OpenSSH authorized_keys file; a relative
 * path resolves in the working directory. MINA's AuthorizedKeysAuthenticator does the work.
 */
public class AuthorizedKeysStoreImpl extends AuthorizedKeysAuthenticator {

  public AuthorizedKeysStoreImpl(String path) {
    super(Paths.get(path));
  }
}
