/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.nio;

import java.io.IOException;
import java.net.InetAddress;

public interface ProtocolContextFactory {

  ProtocolContext createContext(InetAddress remoteAddress, InetAddress localAddress) throws IOException;
}
