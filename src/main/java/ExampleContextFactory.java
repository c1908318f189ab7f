import com.maverick.nio.ProtocolContext;
import com.maverick.nio.ProtocolContextFactory;
import com.maverick.ssh.SshException;
import com.maverick.sshd.AuthorizedKeysStoreImpl;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.FileSystemFactory;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.scp.ScpCommand;
import com.sshtools.publickey.InvalidPassphraseException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Each createContext call builds a fresh SshContext with its own ExampleAuthenticationProvider, so
 * password changes live only in that provider.
 */
public class ExampleContextFactory implements ProtocolContextFactory {

	public ExampleContextFactory() {
	}
	
	public ProtocolContext createContext(InetAddress remoteAddress, InetAddress localAddress) throws IOException {

        SshContext sshContext = new SshContext();
        // Each rejected preference becomes an IOException naming the setting, and context creation
        // stops there.
        try {
            sshContext.setPreferredKeyExchange("diffie-hellman-group1-sha1");
        }catch(SshException e1) {
            throw new IOException("Could not set preferred key exchange");
        }
        try {
            sshContext.setPreferredCipherCS("aes128-cbc");
            sshContext.setPreferredCipherSC("aes128-cbc");
        } catch (SshException e1) {
            throw new IOException("Could not set preferred cipher");
        }
        try {
            sshContext.setPreferredMacCS("hmac-md5");
            sshContext.setPreferredMacSC("hmac-md5");
        } catch (SshException e1) {
            throw new IOException("Could not set preferred hmac");
        }
        sshContext.setPublicKeyStore(new AuthorizedKeysStoreImpl("authorized_keys"));
        sshContext.setChannelLimit(1000);
        
        // Other SshExceptions are only printed and the context is still returned. Both keys share
        // one try, so a failure on the RSA key skips the DSA key.
        try {
            // Load the host keys, generating them if they do not exist
            try {
                sshContext.loadOrGenerateHostKey(new File("ssh_host_rsa_key"), "ssh-rsa", 1024);
                sshContext.loadOrGenerateHostKey(new File("ssh_host_dsa_key"), "ssh-dss", 1024);
            } catch (SshException e) {
                e.printStackTrace();
            }
        } catch(InvalidPassphraseException ex) {
        	// Invalid passphrase is ignored
        }
		
        // Matches checkPassword, which accepts "guest" with any password.
        sshContext.setBannerMessage("Use the username 'guest' to login with any password.");
		
		// You must set an instance of an AuthenticationProvider that is used for 
		// authenticating user logins
		sshContext.setAuthenticationProvider(new ExampleAuthenticationProvider());
		
		// You must add an "session" command implementation for shell and exec of
		// command to do anything
		sshContext.supportedChannels().add("session", ExampleSession.class);
		
		// You must set the default terminal that is used if user does not specify
		sshContext.setDefaultTerminal("vt100");
		
		// Set the session timeout
		sshContext.setSessionTimeout(300);

		// Set the file system factory (you must implement this)
		sshContext.setFileSystemFactory(new FileSystemFactory() {
			
			public FileSystem createInstance(Connection con, String protocolInUse) throws PermissionDeniedException, IOException {
				// A new instance per call, so each file system keeps its own handle table.
				// ExampleFileSystem.init reads its root from the "ExampleSSHD.filesystem.root"
				// property set below. That property is process-wide and is reset on every
				// createContext call.
				return new ExampleFileSystem();
			}
		});
		
		// Disable to force all file operations to main thread
		sshContext.setAsynchronousFileOperations(false);
		
		// Cancelling a remote forwarding also kills its tunnels
		sshContext.setRemoteForwardingCancelKillsTunnels(true);
		
		// Create a root property for you FileSystem implementation
		System.setProperty("ExampleSSHD.filesystem.root", "C:\\");
		
		// You must set an implementation for the AccessManager
		sshContext.setAccessManager(new ExampleAccessManager());

		// Set a command for the SCP file transport
		sshContext.supportedCommands().add("scp", ScpCommand.class);

		// An example custom command
		sshContext.supportedCommands().add("users", ExampleCommand.class);
		
		// Change the software version
		sshContext.setSoftwareVersionComments("ExampleSSHD_1.2.3_" + "Comments");

		// Enable socket options
		sshContext.setSocketOptionKeepAlive(true);
		sshContext.setSocketOptionTcpNoDelay(true);
		sshContext.setSocketOptionReuseAddress(true);
		
		// Allow denied KEXs
		sshContext.setAllowDeniedKEX(true);
		
		// Set idle timeout to 1 minute
		sshContext.setIdleConnectionTimeoutSeconds(60);
		
		// The returned context serves the listening interface this factory was registered with.
		return sshContext;
	}

}
