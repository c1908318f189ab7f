/*
 * Tests for password login: guest gets in with any password and sees the banner, joe only with
 * "secret". Jane, whose password is "changeme", must change it during login. A client limited to
 * old algorithms can still log in. The Interaction class records the banner and supplies "fresh"
 * when the server asks for a new password.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.UserAuthPassword;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.io.IoWriteFuture;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.client.ClientBuilder;
import org.junit.Test;

public class LoginTest {

  @Test
  public void passwordsAreCheckedAndTheBannerShown() throws Exception {
    Interaction interaction = new Interaction();
    // The interaction is set before auth, so the banner the server sends during authentication is
    // captured.
    ClientSession guest = Daemon.connect(Daemon.CLIENT, "guest");
    guest.setUserInteraction(interaction);
    guest.addPasswordIdentity("anything");
    guest.auth().verify(10, TimeUnit.SECONDS);
    assertEquals("Use the username 'guest' to login with any password.", interaction.banner.toString());
    Daemon.login("joe", "secret").close();
    // A wrong password makes auth().verify throw.
    assertThrows(Exception.class, () -> Daemon.login("joe", "wrong"));
    guest.close();
  }

  @Test
  public void changemeMustBeChanged() throws Exception {
    // MINA's client sends the new password in place of the old one too: send the old one
    SshClient client = Daemon.client();
    // A client of its own, so this override does not touch Daemon.CLIENT; it is stopped once jane
    // is in.
    client.setUserAuthFactories(List.of(new UserAuthPasswordFactory() {
      public UserAuthPassword createUserAuth(ClientSession session) {
        return new UserAuthPassword() {
          protected IoWriteFuture sendPassword(Buffer buffer, ClientSession session, String oldPassword,
              String newPassword) throws Exception {
            return super.sendPassword(buffer, session, "changeme", newPassword);
          }
        };
      }
    }));
    ClientSession jane = Daemon.connect(client, "jane");
    jane.setUserInteraction(new Interaction());
    jane.addPasswordIdentity("changeme");
    // The server requests a change, getUpdatedPassword answers "fresh", and auth succeeds with the
    // new password set.
    jane.auth().verify(10, TimeUnit.SECONDS);
    client.stop();
    Daemon.login("jane", "fresh").close();
    // The change persists on the server: "fresh" now works and "changeme" is refused.
    assertThrows(Exception.class, () -> Daemon.login("jane", "changeme"));
  }

  @Test
  public void theContextsPreferredAlgorithmsAreOffered() throws Exception {
    SshClient client = Daemon.client();
    // One choice each for key exchange, cipher and MAC, so login succeeds only if the server
    // offers diffie-hellman-group1, aes128-cbc and hmac-md5.
    client.setKeyExchangeFactories(List.of(ClientBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
    client.setCipherFactories(List.of(BuiltinCiphers.aes128cbc));
    client.setMacFactories(List.of(BuiltinMacs.hmacmd5));
    ClientSession joe = Daemon.connect(client, "joe");
    joe.addPasswordIdentity("secret");
    joe.auth().verify(10, TimeUnit.SECONDS);
    client.stop();
  }

  /** Keeps the banner, and answers a request to change the password with "fresh". */
  private static class Interaction implements UserInteraction {

    final StringBuilder banner = new StringBuilder();

    public void welcome(ClientSession session, String text, String language) {
      banner.append(text);
    }

    public String[] interactive(ClientSession session, String name, String instruction, String language,
        String[] prompt, boolean[] echo) {
      // Null gives no answers to keyboard-interactive prompts.
      return null;
    }

    public String getUpdatedPassword(ClientSession session, String prompt, String language) {
      return "fresh";
    }
  }
}
