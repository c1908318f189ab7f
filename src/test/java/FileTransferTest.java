import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.scp.client.ScpClient;
import org.apache.sshd.scp.client.ScpClientCreator;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.junit.Test;

public class FileTransferTest {

  private static final byte[] BIG = new byte[150000];

  static {
    new Random(1).nextBytes(BIG);
  }

  @Test
  public void sftpRoundTrip() throws Exception {
    try (ClientSession guest = Daemon.login("guest", "x");
        SftpClient sftp = SftpClientFactory.instance().createSftpClient(guest)) {
      assertEquals("/home/guest", sftp.canonicalPath("."));
      String dir = "/home/guest/sftp" + System.nanoTime();
      sftp.mkdir(dir);
      sftp.mkdir(dir + "/sub");
      for (String name : new String[] {"/big", "/small"}) {
        try (OutputStream out = sftp.write(dir + name)) {
          out.write(name.equals("/big") ? BIG : "hello".getBytes());
        }
      }
      List<String> names = new ArrayList<>();
      sftp.readDir(dir).forEach(entry -> names.add(entry.getFilename()));
      names.sort(null);
      assertEquals(List.of("big", "small", "sub"), names);
      assertArrayEquals(BIG, sftp.read(dir + "/big").readAllBytes());
      assertThrows(SftpException.class, () -> sftp.rename(dir + "/small", dir + "/nosuch/small"));
      sftp.rename(dir + "/small", dir + "/renamed");
      assertEquals(5, sftp.stat(dir + "/renamed").getSize());
      sftp.remove(dir + "/renamed");
      sftp.remove(dir + "/big");
      sftp.rmdir(dir + "/sub");
      sftp.rmdir(dir);
      assertEquals(SftpConstants.SSH_FX_NO_SUCH_FILE,
          assertThrows(SftpException.class, () -> sftp.stat(dir)).getStatus());
    }
  }

  @Test
  public void sftpRefusesPathsOutsideTheRootAndLinks() throws Exception {
    try (ClientSession guest = Daemon.login("guest", "x");
        SftpClient sftp = SftpClientFactory.instance().createSftpClient(guest)) {
      SftpException outside = assertThrows(SftpException.class, () -> sftp.stat("/../../etc/passwd"));
      assertTrue(outside.getMessage(), outside.getMessage().contains("Permission denied"));
      assertEquals(SftpConstants.SSH_FX_OP_UNSUPPORTED,
          assertThrows(SftpException.class, () -> sftp.symLink("/home/guest/link", "/etc")).getStatus());
    }
  }

  @Test
  public void scpUploadsAndDownloads() throws Exception {
    Path local = Files.createTempDirectory("scp");
    Files.write(local.resolve("big"), BIG);
    Files.createDirectories(local.resolve("dir/inner"));
    Files.write(local.resolve("dir/inner/small"), "hello".getBytes());
    try (ClientSession guest = Daemon.login("guest", "x")) {
      ScpClient scp = ScpClientCreator.instance().createScpClient(guest);
      String dir = "/home/guest/scp" + System.nanoTime();
      scp.upload(local.resolve("dir"), dir, ScpClient.Option.Recursive);
      scp.upload(new Path[] {local.resolve("big"), local.resolve("dir/inner/small")}, dir);
      assertArrayEquals(BIG, scp.downloadBytes(dir + "/big"));
      assertArrayEquals("hello".getBytes(), scp.downloadBytes(dir + "/inner/small"));
      assertArrayEquals("hello".getBytes(), scp.downloadBytes(dir + "/small"));
      String missing = Daemon.exec(guest, "scp -f " + dir + "/nosuch");
      assertTrue(missing, missing.startsWith("1|\u0001scp: ") && missing.endsWith("nosuch doesn't exist\n|"));
    }
  }
}
