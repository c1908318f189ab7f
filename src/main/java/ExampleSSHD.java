import com.maverick.nio.DaemonContext;
import com.maverick.sshd.AbstractSshDaemon;

import java.io.IOException;
import java.text.DateFormat;

/**
 * Example SSH daemon listening on port 8022 of all interfaces.
 */
public class ExampleSSHD
    extends AbstractSshDaemon {

  private static ExampleSSHD instance;

  /**
   * Allows one instance per JVM; a second construction throws IllegalArgumentException.
   */
  private ExampleSSHD() {
      if(instance!=null)
          throw new IllegalArgumentException("Only allowed to construct one instance.");
      instance = this;
  }
  
  public static final ExampleSSHD getInstance() {
      return instance;
  }
  
  protected void configure(DaemonContext context) throws IOException {
      
    // Listens on port 8022 of all IPv4 interfaces. Any failure is rethrown as IOException with the
    // original as cause.
    try {
        
        // Add listening interfaces for each SshContext
        context.addListeningInterface("0.0.0.0", 8022, new ExampleContextFactory());
     
    }catch(Exception ex) {    
        IOException ioe = new IOException();
        ioe.initCause(ex);
        throw ioe;
    }
  }
  
  public String getVersionInformation() {
      return getVersion() + " " + DateFormat.getDateTimeInstance().format(getReleaseDate());
  }

  public static void main(String[] args) throws Exception {
      
      System.out.println(ExampleSSHD.getVersion());
      System.out.println(ExampleSSHD.getReleaseDate());
    ExampleSSHD sshd = new ExampleSSHD();
    sshd.startup();

    // Remove this if you have your own logic here, this will pause
    // main() thread forever
    while (true) {
      // Keeps main alive. An interrupt ends main with InterruptedException, since main declares
      // Exception.
      Thread.sleep(Long.MAX_VALUE);
    }
  }

}
