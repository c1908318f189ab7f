/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import com.maverick.nio.ProtocolContext;
import com.maverick.ssh.SshException;
import com.maverick.sshd.platform.AccessManager;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.ExecutableCommand;
import com.maverick.sshd.platform.FileSystemFactory;
import com.maverick.sshd.platform.PasswordChangeException;
import com.sshtools.publickey.InvalidPassphraseException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.forward.PortForwardingEventListener;
import org.apache.sshd.common.forward.TcpipClientChannel;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.DHFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.session.helpers.AbstractConnectionService;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.password.PasswordChangeRequiredException;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.forward.RejectAllForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;

/** The settings of one listening interface, applied to the MINA SSH server that serves it. */
public class SshContext extends ProtocolContext {

  /** Classes registered by name. */
  public static class Registry extends HashMap<String, Class<?>> {

    public void add(String name, Class<?> type) {
      put(name, type);
    }
  }

  private final SshServer server = SshServer.setUpDefaultServer();
  private final List<KeyPairProvider> hostKeys = new ArrayList<>();
  private final Registry channels = new Registry();
  private final Registry commands = new Registry();
  private DHFactory preferredKeyExchange;
  private boolean allowDeniedKEX;
  private AuthenticationProvider authenticationProvider;
  private FileSystemFactory fileSystemFactory;
  private String defaultTerminal;

  public SshContext() {
    server.setKeyPairProvider(session -> {
      List<KeyPair> keys = new ArrayList<>();
      for (KeyPairProvider provider : hostKeys) {
        provider.loadKeys(session).forEach(keys::add);
      }
      return keys;
    });
    // Logins are by password or public key alone, so that a password change takes the SSH password-change request
    server.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE, UserAuthPublicKeyFactory.INSTANCE));
    server.setPasswordAuthenticator(new PasswordAuthenticator() {
      public boolean authenticate(String username, String password, ServerSession session)
          throws PasswordChangeRequiredException {
        try {
          return authenticationProvider.verifyPassword(Connection.of(session), username, password,
              session.getClientAddress());
        } catch (PasswordChangeException e) {
          throw new PasswordChangeRequiredException("Password change required", "", "");
        }
      }

      public boolean handleClientPasswordChangeRequest(ServerSession session, String username, String oldPassword,
          String newPassword) {
        return authenticationProvider.changePassword(Connection.of(session), username, oldPassword, newPassword);
      }
    });
    server.addSessionListener(new SessionListener() {
      public void sessionCreated(Session session) {
        session.setAttribute(Connection.KEY, new Connection(session, SshContext.this));
      }

      public void sessionEvent(Session session, Event event) {
        if (event == Event.Authenticated) {
          authenticationProvider.startSession(Connection.of(session));
        }
      }

      public void sessionClosed(Session session) {
        if (session.isAuthenticated()) {
          authenticationProvider.endSession(Connection.of(session));
        }
      }
    });
    // The shell and each exec run a new instance of the class registered as "session"
    server.setShellFactory(channel -> ExecutableCommand.create(channels.get("session"), null));
    server.setCommandFactory((channel, command) -> ExecutableCommand.create(channels.get("session"), command));
  }

  void start(InetSocketAddress address) throws IOException {
    // A key exchange outside MINA's defaults is offered only when denied ones are allowed
    if (preferredKeyExchange != null && (allowDeniedKEX || server.getKeyExchangeFactories().stream()
        .anyMatch(f -> f.getName().equals(preferredKeyExchange.getName())))) {
      server.setKeyExchangeFactories(preferred(server.getKeyExchangeFactories(),
          ServerBuilder.DH2KEX.apply(preferredKeyExchange)));
    }
    server.setHost(address.getHostString());
    server.setPort(address.getPort());
    server.start();
  }

  /** The list with the algorithm first. */
  private static <T extends NamedResource> List<T> preferred(List<T> list, T algorithm) {
    List<T> result = new ArrayList<>(list);
    result.removeIf(f -> f.getName().equals(algorithm.getName()));
    result.add(0, algorithm);
    return result;
  }

  /** The algorithm that MINA found for the name. */
  private static <T> T supported(T algorithm, String name) throws SshException {
    if (algorithm == null) {
      throw new SshException("Unsupported algorithm " + name);
    }
    return algorithm;
  }

  public void setPreferredKeyExchange(String name) throws SshException {
    preferredKeyExchange = supported(BuiltinDHFactories.fromFactoryName(name), name);
  }

  public void setAllowDeniedKEX(boolean allowDeniedKEX) {
    this.allowDeniedKEX = allowDeniedKEX;
  }

  /** MINA has one cipher list for both directions: the preferred one of either goes first. */
  public void setPreferredCipherCS(String name) throws SshException {
    server.setCipherFactories(preferred(server.getCipherFactories(), supported(BuiltinCiphers.fromFactoryName(name), name)));
  }

  public void setPreferredCipherSC(String name) throws SshException {
    setPreferredCipherCS(name);
  }

  /** MINA has one MAC list for both directions: the preferred one of either goes first. */
  public void setPreferredMacCS(String name) throws SshException {
    server.setMacFactories(preferred(server.getMacFactories(), supported(BuiltinMacs.fromFactoryName(name), name)));
  }

  public void setPreferredMacSC(String name) throws SshException {
    setPreferredMacCS(name);
  }

  /** Loads the host key from the file, generating and writing it there when the file is missing. */
  public void loadOrGenerateHostKey(File file, String type, int bits)
      throws IOException, InvalidPassphraseException, SshException {
    SimpleGeneratorHostKeyProvider provider = new SimpleGeneratorHostKeyProvider(file.toPath());
    if (type.equals("ssh-rsa")) {
      provider.setAlgorithm(KeyUtils.RSA_ALGORITHM);
    } else if (type.equals("ssh-dss")) {
      provider.setAlgorithm(KeyUtils.DSS_ALGORITHM);
      List<NamedFactory<Signature>> signatures = new ArrayList<>(server.getSignatureFactories());
      signatures.add(BuiltinSignatures.dsa);
      server.setSignatureFactories(signatures);
    } else {
      throw new SshException("Unsupported host key type " + type);
    }
    provider.setKeySize(bits);
    provider.loadKeys(null);
    hostKeys.add(provider);
  }

  public void setPublicKeyStore(PublickeyAuthenticator store) {
    server.setPublickeyAuthenticator(store);
  }

  public void setBannerMessage(String message) {
    CoreModuleProperties.WELCOME_BANNER.set(server, message);
  }

  public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
    this.authenticationProvider = authenticationProvider;
  }

  public AuthenticationProvider getAuthenticationProvider() {
    return authenticationProvider;
  }

  public Registry supportedChannels() {
    return channels;
  }

  public Registry supportedCommands() {
    return commands;
  }

  public void setDefaultTerminal(String defaultTerminal) {
    this.defaultTerminal = defaultTerminal;
  }

  /** The TERM a session sees when the client sent none. */
  public String getDefaultTerminal() {
    return defaultTerminal;
  }

  public void setFileSystemFactory(FileSystemFactory fileSystemFactory) {
    this.fileSystemFactory = fileSystemFactory;
    server.setSubsystemFactories(List.of(new SubsystemFactory() {
      public String getName() {
        return "sftp";
      }

      public Command createSubsystem(ChannelSession channel) throws IOException {
        return ExecutableCommand.create(SftpSubsystem.class, "sftp");
      }
    }));
  }

  public FileSystemFactory getFileSystemFactory() {
    return fileSystemFactory;
  }

  /**
   * The SFTP subsystem always serves one request at a time on its own thread, which is what false
   * asks for.
   */
  public void setAsynchronousFileOperations(boolean asynchronous) {
  }

  /** With true, cancelling a remote forwarding also closes the tunnels open through it. */
  public void setRemoteForwardingCancelKillsTunnels(boolean kill) {
    if (kill) {
      server.addPortForwardingEventListener(new PortForwardingEventListener() {
        public void tornDownExplicitTunnel(Session session, SshdSocketAddress address, boolean localForwarding,
            SshdSocketAddress remoteAddress, Throwable reason) {
          for (Channel channel : ((AbstractConnectionService) session.getService(ConnectionService.class)).getChannels()) {
            if (channel instanceof TcpipClientChannel
                && ((TcpipClientChannel) channel).getTunnelExit().getPort() == address.getPort()) {
              channel.close(false);
            }
          }
        }
      });
    }
  }

  /** Local and remote TCP forwardings are allowed as the manager decides; agent and X11 ones never. */
  public void setAccessManager(AccessManager accessManager) {
    server.setForwardingFilter(ForwardingFilter.asForwardingFilter(RejectAllForwardingFilter.INSTANCE,
        RejectAllForwardingFilter.INSTANCE, new TcpForwardingFilter() {
          public boolean canListen(SshdSocketAddress address, Session session) {
            return accessManager.canForward(Connection.of(session), address.getHostName(), address.getPort(), true);
          }

          public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
            return accessManager.canForward(Connection.of(session), address.getHostName(), address.getPort(), false);
          }
        }));
  }

  public void setChannelLimit(int limit) {
    CoreModuleProperties.MAX_CONCURRENT_CHANNELS.set(server, limit);
  }

  public void setSessionTimeout(int seconds) {
    CoreModuleProperties.AUTH_TIMEOUT.set(server, Duration.ofSeconds(seconds));
  }

  public void setIdleConnectionTimeoutSeconds(int seconds) {
    CoreModuleProperties.IDLE_TIMEOUT.set(server, Duration.ofSeconds(seconds));
  }

  public void setSoftwareVersionComments(String comments) {
    CoreModuleProperties.SERVER_IDENTIFICATION.set(server, comments);
  }

  public void setSocketOptionKeepAlive(boolean on) {
    CoreModuleProperties.SOCKET_KEEPALIVE.set(server, on);
  }

  public void setSocketOptionTcpNoDelay(boolean on) {
    CoreModuleProperties.TCP_NODELAY.set(server, on);
  }

  public void setSocketOptionReuseAddress(boolean on) {
    CoreModuleProperties.SOCKET_REUSEADDR.set(server, on);
  }
}
