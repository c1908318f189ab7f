/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import java.math.BigInteger;
import java.net.SocketAddress;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.session.Session;

/** One client connection: a MINA session and the context it came in on. */
public class Connection {

  static final AttributeKey<Connection> KEY = new AttributeKey<>();

  private final Session session;
  private final SshContext context;

  Connection(Session session, SshContext context) {
    this.session = session;
    this.context = context;
  }

  /** The connection of a MINA session of a server that an SshContext set up. */
  public static Connection of(Session session) {
    return session.getAttribute(KEY);
  }

  public String getSessionId() {
    return new BigInteger(1, session.getSessionId()).toString(16);
  }

  public String getUsername() {
    return session.getUsername();
  }

  public SocketAddress getRemoteSocketAddress() {
    return session.getIoSession().getRemoteAddress();
  }

  public SshContext getContext() {
    return context;
  }
}
