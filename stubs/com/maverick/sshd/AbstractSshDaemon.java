/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import com.maverick.nio.DaemonContext;
import com.maverick.nio.ProtocolContextFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.util.Date;
import java.util.Map;

import org.apache.sshd.common.config.VersionProperties;

/** A daemon that starts one MINA SSH server on each interface that configure() adds. */
public abstract class AbstractSshDaemon {

  private static final String VERSION_RESOURCE = "/org/apache/sshd/sshd-version.properties";

  /** The version of the SSH library doing the work. */
  public static String getVersion() {
    return VersionProperties.getVersionProperties().get("sshd-version");
  }

  /** When that library was built. */
  public static Date getReleaseDate() {
    try {
      JarURLConnection jar = (JarURLConnection) AbstractSshDaemon.class.getResource(VERSION_RESOURCE).openConnection();
      return new Date(jar.getJarEntry().getTime());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  protected abstract void configure(DaemonContext context) throws IOException;

  public void startup() throws IOException {
    DaemonContext daemonContext = new DaemonContext();
    configure(daemonContext);
    for (Map.Entry<InetSocketAddress, ProtocolContextFactory> listening : daemonContext.getListeningInterfaces().entrySet()) {
      InetSocketAddress address = listening.getKey();
      SshContext context = (SshContext) listening.getValue().createContext(null, address.getAddress());
      context.start(address);
    }
  }
}
