/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.nio;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/** The interfaces a daemon listens on, each with the factory of its settings. */
public class DaemonContext {

  private final Map<InetSocketAddress, ProtocolContextFactory> listeningInterfaces = new LinkedHashMap<>();

  public void addListeningInterface(String address, int port, ProtocolContextFactory factory) {
    listeningInterfaces.put(new InetSocketAddress(address, port), factory);
  }

  public Map<InetSocketAddress, ProtocolContextFactory> getListeningInterfaces() {
    return listeningInterfaces;
  }
}
