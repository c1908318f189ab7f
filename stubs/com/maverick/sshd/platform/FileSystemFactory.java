/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;

import java.io.IOException;

public interface FileSystemFactory {

  FileSystem createInstance(Connection con, String protocolInUse) throws PermissionDeniedException, IOException;
}
