import com.maverick.ssh.SshIOException;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Maps client paths onto a local folder and tracks open files and directories by random handle
 * strings.
 */
public class ExampleFileSystem 
    implements FileSystem {

  static Logger log = Logger.getLogger("FS");
	
  /**
   * Values are OpenFile or OpenDirectory. Keys are the handle bytes decoded as US-ASCII.
   * ConcurrentHashMap lets closeFilesystem remove entries through the key set iterator.
   */
  private Map openFiles = new ConcurrentHashMap();
  SshContext context;
  Connection con;
  AuthenticationProvider authentication;
  String username;
  String group;
  File root;
  private File homeFolder;

  public ExampleFileSystem() {}
  
  /**
   * Get the root file / folder of this file system view
   *
   * @return File
   */
  public File getRoot() {
    return root;
  }
  
  /**
   * Get the users home folder
   * 
   * @return File
   */
  public File getHome() {
    return homeFolder;
  }

  /**
   * Initialize the filesystem for the specified user
   *
   * @param con Connection
   * @param protocolInUse String
   * @throws IOException
   */
  public void init(Connection con, String protocolInUse) throws IOException {

    if(log.isDebugEnabled())
      log.debug("Started File System Initialization");
    
    // Get the context
    this.context = con.getContext();
    
    this.con = con;
    
    // Get the authentication provider
    this.authentication = context.getAuthenticationProvider();
      
    // Get the username and group
    this.username = con.getUsername();
    this.group = authentication.getGroup(con);
    
    if(log.isDebugEnabled())
      log.debug("Completed File System Initialization");
    
    // Read at init, so the property must be set before then. Without it, a user.home of "/home/a"
    // gives "/home/a/ExampleSSHD_FileSystem". If user.home is unset as well, the root becomes
    // "/ExampleSSHD_FileSystem".
    root = new File(System.getProperty("ExampleSSHD.filesystem.root",
                                            System.getProperty("user.home", "") + 
                                            File.separator + "ExampleSSHD_FileSystem"));
    
    // Use this to home users to their home directories
    String homePath = "home/" + con.getUsername();
    // Only a File is built here and nothing is created on disk. Root "/srv/fs" and user joe give
    // "/srv/fs/home/joe".
    homeFolder = new File(root, homePath);
  }

  public void closeFilesystem() {
      // closeFile with remove=false closes the file and returns true, and the iterator then
      // removes the entry. Exceptions are swallowed so one bad handle does not stop the rest, and
      // such entries stay in the map.
      Iterator it = openFiles.keySet().iterator();
        while(it.hasNext()) {
          Object obj = it.next();
          try {
            // Handles are UUID strings, which are plain ASCII, so re-encoding gives back the same
            // bytes the handle was created from.
            if(closeFile(((String)obj).getBytes(), false))
                it.remove();
          }catch(Exception ex) {
          }
        }
  }
  
  /**
   * Map a virtual path onto a file below the root folder
   *
   * @param vfspath String
   * @return File
   * @throws IOException
   */
  public File translateVFSPath(String vfspath) throws IOException {
    // Backslashes become slashes so Windows-style client paths resolve the same way. An absolute
    // path such as "/a" is still joined under root by File(File, String).
    vfspath = vfspath.replace('\\', '/');
    
    File f = new File(root, vfspath);
    
    if (!isBelowRoot(f)) {
      throw new IOException("Permission denied");
    }
    
    return f;
  }

  private boolean isBelowRoot(File f) throws IOException {
    try {
      // Both sides are normalized so ".." segments collapse before the prefix test. With root
      // "/srv/fs", "../etc" becomes "/srv/etc" and fails. Path.startsWith compares whole name
      // elements, so "/srv/fs2" is not under "/srv/fs".
      Path base = new File(root, "").getAbsoluteFile().toPath().normalize();
      Path target = f.getAbsoluteFile().toPath().normalize();
      return target.startsWith(base);
    }
    catch (InvalidPathException ex) {
      throw new IOException("Invalid path " + f.getPath());
    }
  }

  public String translateNFSPath(File nfspath) {
    // Expects a file under root and strips root's absolute path as a prefix. "/srv/fs/home/joe"
    // becomes "/home/joe". A path shorter than root throws StringIndexOutOfBoundsException.
    return nfspath.getAbsolutePath().substring(root.getAbsolutePath().length());
  }

  /**
   * Make a directory on the filesystem
   *
   * @param path String
   * @return boolean
   * @throws PermissionDeniedException, FileNotFoundException, IOException
   */
  public boolean makeDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException {
    File f = translateVFSPath(path);

    if(log.isDebugEnabled())
      log.debug("Creating directory(s) " + f);
    
    // Returns false for an existing path, even if it is a regular file. mkdirs also creates
    // missing parents. The result reports whether the directory exists afterwards.
    if(f.exists()) {
      return false;
    }
    else {
      f.mkdirs();
      return f.exists();
    }
  }

  /**
   * Get file attributes for a file that is already open
   *
   * @param handle byte[]
   * @return SftpFileAttributes
   * @throws IOException
   * @throws InvalidHandleException
   */
  public SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException {
    // Handles absent from the table, or already closed, end in InvalidHandleException.
    String shandle = getHandle(handle);
    if (openFiles.containsKey(shandle)) {
      Object obj =  openFiles.get(shandle);
      File f = null;
      if(obj instanceof OpenFile)
        f = ((OpenFile)obj).getFile();
      else if(obj instanceof OpenDirectory)
        f = ((OpenDirectory)obj).getFile();
      else
        throw new IOException("Unexpected open file handle");
      // Map the file attributes from J2SE specific to general attributes
      SftpFileAttributes attrs = new SftpFileAttributes();
      //File details for the attrs Object
      attrs.setSize(new UnsignedInteger64(f.isFile() ? f.length() : 0));
      // Directories report size 0 and time 0.
      long lastModifiedTime = f.isFile() ? f.lastModified() : 0;
      // Milliseconds to whole seconds, so 5999 becomes 5.
      long modifiedInSecs = lastModifiedTime / 1000;

      // Clamped into the unsigned 32-bit range 0..4294967295 that UnsignedInteger32 carries.
      // Out-of-range values are logged, not rejected.
      if(modifiedInSecs < 0) {
        if(log.isDebugEnabled()) {
          log.debug("Last modified value for file " + f.getName() + " is invalid for SFTP protocol [" + lastModifiedTime + "]");
        }
        modifiedInSecs = 0;
      }
      else if(modifiedInSecs > 0xffffffffl) {
        if(log.isDebugEnabled()) {
          log.debug("Last modified value for file " + f.getName() + " is invalid for SFTP protocol [" + lastModifiedTime + "]");
        }
        modifiedInSecs = 0xffffffffl;
      }

      // Access and modified time get the same value because no access time is read.
      attrs.setTimes(new UnsignedInteger32(modifiedInSecs), new UnsignedInteger32(modifiedInSecs));
      return attrs;
    }
    else
      throw new InvalidHandleException("The handle is invalid");
  }

  /**
   * Get attributes for a path
   *
   * @param path String
   * @return SftpFileAttributes
   * @throws IOException
   * @throws FileNotFoundException
   * @throws PermissionDeniedException
   */
  public SftpFileAttributes getFileAttributes(String path) throws IOException,
      FileNotFoundException, PermissionDeniedException {

    if(log.isDebugEnabled())
      log.debug("Getting file attributes for " + path);
    
    File f = translateVFSPath(path);
    if (!f.exists()) {
      throw new FileNotFoundException(translateVFSPath(path) + " doesn't exist");
    }
    // Map the file attributes from J2SE specific to general attributes
    SftpFileAttributes attrs = new SftpFileAttributes();
    //File details for the attrs Object
    attrs.setSize(new UnsignedInteger64(f.isFile() ? f.length() : 0));
    // Same conversion and clamping as the handle-based variant above.
    long lastModifiedTime = f.isFile() ? f.lastModified() : 0;
    long modifiedInSecs = lastModifiedTime / 1000;

    if(modifiedInSecs < 0) {
      if(log.isDebugEnabled()) {
        log.debug("Last modified value for file " + f.getName() + " is invalid for SFTP protocol [" + modifiedInSecs + "/" + lastModifiedTime + "]");
      }
      modifiedInSecs = 0;
    }
    else if(modifiedInSecs > 0xffffffffl) {
      if(log.isDebugEnabled()) {
        log.debug("Last modified value for file " + f.getName() + " is invalid for SFTP protocol [" + modifiedInSecs + "/" + lastModifiedTime + "]");
      }
      modifiedInSecs = 0xffffffffl;
    }

    attrs.setTimes(new UnsignedInteger32(modifiedInSecs), new UnsignedInteger32(modifiedInSecs));
    return attrs;
  }

  /**
   * Open a directory for reading its contents
   *
   * @param path String
   * @return byte[]
   * @throws PermissionDeniedException, FileNotFoundException, IOException
   */
  public byte[] openDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException {
    // The directory listing is taken once, when OpenDirectory is built. Entries added or removed
    // later are not seen through this handle.
    File f = translateVFSPath(path);
    if (f.exists()) {
      if (f.isDirectory()) {
        byte[] handle = getHandle();
        // Both path fields get the client path as given. readDirectory joins child names onto it.
        openFiles.put(getHandle(handle), new OpenDirectory(path, path, f));
        return handle;
      }
      else {
        throw new IOException(translateVFSPath(path) + " is not a directory");
      }
    }
    else {
      throw new FileNotFoundException(translateVFSPath(path) + " does not exist");
    }
  }

  private byte[] getHandle() throws UnsupportedEncodingException, IOException, SshIOException {

    // 36 random ASCII characters per call. Collisions with existing handles are not checked.
    return UUID.randomUUID().toString().getBytes();
  }

  private String getHandle(byte[] b) throws UnsupportedEncodingException {
    // Bytes outside US-ASCII decode to replacement characters, so such a handle never matches a
    // key.
    return new String(b, "US-ASCII");
  }

  /**
   * Read a chunk of the directory
   *
   * @param handle byte[]
   * @return SftpFile[]
   * @throws InvalidHandleException, EOFException, IOException,
   * PermissionDeniedException
   */
  public SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException,
      EOFException, IOException, PermissionDeniedException {
    String shandle = getHandle(handle);
    if (openFiles.containsKey(shandle)) {
      Object obj = openFiles.get(shandle);
      if (obj instanceof OpenDirectory) {
        OpenDirectory dir = (OpenDirectory) obj;
        // Returns at most 100 entries per call. With 250 children the calls yield 100, 100 and 50,
        // then EOFException.
        int pos = dir.getPosition();
        File[] children = dir.getChildren();
        // children is null when listFiles failed at open time.
        if(children == null)
          throw new IOException("Permission denined.");
        // Make sure there are is a maximum of 100 in a chunk
        int count = ( ( (children.length - pos) < 100) ? (children.length - pos) :
                     100);

        if (count  > 0) {
          // place children in an array
          Vector files = new Vector();
          for (int i = 0; i < count; i++) {
            File f = children[pos + i];
            // Entries that are neither file nor directory are skipped but still use up a slot. A
            // chunk can therefore be short, or even empty, before the end is reached.
            if(children[pos + i].isFile() || children[pos + i].isDirectory()) {
            	// Builds the client path of the child so getFileAttributes re-translates it and
            	// checks it against root again.
            	String absolutePath = dir.realPath + (dir.realPath.endsWith("/") ? "" : "/") + f.getName(); 

                SftpFile sftpfile = new SftpFile(f.getName(), getFileAttributes(absolutePath));
              files.add(sftpfile);
            }
          }
          // Advances by count rather than files.size() so skipped entries are not revisited.
          dir.readpos = pos + count;
          SftpFile[] sf = new SftpFile[files.size()];
          files.copyInto(sf);
          return sf;
        }
        else {
          throw new EOFException("There are no more files");
        }
      }
      else {
        throw new InvalidHandleException("Handle is not an open directory");
      }
    }
    else {
      throw new InvalidHandleException("The handle is invalid");
    }
  }

  public InputStream getInputStream(String path) throws FileNotFoundException, PermissionDeniedException, IOException {
    File f = translateVFSPath(path);
    // Not recorded in openFiles, so closing the stream is the caller's job.
    return new FileInputStream(f);
  }
  
  /**
   * Open a file on the filesystem
   *
   * @param path String
   * @param flags UnsignedInteger32
   * @param attrs SftpFileAttributes
   * @return byte[]
   * @throws PermissionDeniedException, FileNotFoundException, IOException
   */
  public byte[] openFile(String path, UnsignedInteger32 flags,
                         SftpFileAttributes attrs) throws PermissionDeniedException, FileNotFoundException, IOException {
    // Flag bits as this method and readFile/writeFile treat them: 0x01 permits reads, 0x02 opens
    // for writing, 0x04 forces writes to the end, 0x08 allows creation, 0x10 with 0x08 truncates,
    // and 0x20 with 0x08 refuses an existing file.
    File f = translateVFSPath(path);
    if (!f.exists()) {
      // Without 0x08 a missing file is an error; with it an empty file is created.
      if ( (flags.longValue() & 0x00000008L) != 0x00000008L) {
        throw new FileNotFoundException(translateVFSPath(path) + " does not exist");
      }
      else {
        f.createNewFile();
      }
    }
    else {
      // 0x08 together with 0x20 fails on an existing file; 0x20 alone has no effect.
      if ( (flags.longValue() & 0x00000008L) == 0x00000008L &&
          (flags.longValue() & 0x00000020L) == 0x00000020L) {
        throw new IOException(translateVFSPath(path) + " already exists");
      }
    }

    // We got this far so the file must still exist and we should be able to open it with privileges
    String mode = "r" + ( (flags.longValue() & 0x00000002L) == 0x00000002L ? "w" : "");
    // The mode is "rw" only when 0x02 is set, and otherwise "r". Truncation happens only when 0x08
    // and 0x10 are both set, by deleting and recreating the file.
    if( ( (flags.longValue() & 0x00000008L) == 0x00000008L) && ( (flags.longValue() & 0x00000010L) == 0x00000010L)) {
      f.delete();
      f.createNewFile();
    }
    // The RandomAccessFile is owned by the OpenFile entry and is only closed through closeFile.
    RandomAccessFile raf = new RandomAccessFile(f, mode);
    byte[] handle = getHandle();
    openFiles.put(getHandle(handle), new OpenFile(f, raf, flags, path));
    return handle;
  }

  /**
   * Read a chunk of the file
   *
   * @param handle byte[]
   * @param offset UnsignedInteger64
   * @param buf byte[]
   * @param start int
   * @param numBytesToRead int
   * @return int
   * @throws InvalidHandleException, EOFException, IOException
   */
  public int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf,
                      int start, int numBytesToRead) throws InvalidHandleException,
      EOFException, IOException {
    String shandle = getHandle(handle);
    if (openFiles.containsKey(shandle)) {
      Object obj = openFiles.get(shandle);
      if (obj instanceof OpenFile) {
        OpenFile file = (OpenFile) obj;
        // A handle opened without 0x01 cannot be read, even though the underlying file is always
        // opened readable. The seek is skipped when the pointer already matches, as with
        // sequential reads.
        if ( (file.getFlags().longValue() & 0x00000001L) == 0x00000001L) {
          if (file.getRandomAccessFile().getFilePointer() !=
              offset.longValue()) {
            // The actual file has a different position to the one that has
            // been requested so move the file to the correct position
            // before reading
            file.getRandomAccessFile().seek(offset.longValue());
          }
          // Read the file from its current position
          int count = file.getRandomAccessFile().read(buf, start, numBytesToRead);
          // A short read returns fewer bytes; only end of file, reported as -1, becomes
          // EOFException.
          if (count == -1) {
            throw new EOFException("The file has no more data");
          }
          return count;
        }
        else {
          throw new InvalidHandleException(
              "The file handle was not opened for reading");
        }
      }
      else {
        throw new InvalidHandleException("Handle is not an open file");
      }
    }
    else {
      throw new InvalidHandleException("The handle is invalid");
    }
  }

  /**
   * Write a chunk of the file
   *
   * @param handle byte[]
   * @param offset UnsignedInteger64
   * @param data byte[]
   * @param off int
   * @param len int
   * @throws InvalidHandleException, IOException
   */
  public void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data,
                        int off, int len) throws InvalidHandleException, IOException {
    String shandle = getHandle(handle);
    if (openFiles.containsKey(shandle)) {
      Object obj = openFiles.get(shandle);
      if (obj instanceof OpenFile) {
        OpenFile file = (OpenFile) obj;
        if ( (file.getFlags().longValue() & 0x00000002L) == 0x00000002L) {
          // With 0x04 every write goes to the current end and the requested offset is ignored.
          if ( (file.getFlags().longValue() & 0x00000004L) == 0x00000004L) {
            // We are appending to the file
            file.getRandomAccessFile().seek(file.getRandomAccessFile().length());
          }
          else if (file.getRandomAccessFile().getFilePointer() !=
              offset.longValue()) {
            // The actual file has a different position to the one that has
            // been requested so move the file to the correct position
            // before writing to it
            file.getRandomAccessFile().seek(offset.longValue());
          }
          file.getRandomAccessFile().write(data, off, len);
        }
        else {
          throw new InvalidHandleException(
              "The file was not opened for writing");
        }
      }
      else {
        throw new InvalidHandleException("Handle is not an open file");
      }
    }
    else {
      throw new InvalidHandleException("The handle is invalid");
    }
  }

  /**
   * Close a file that is currently open
   *
   * @param handle byte[]
   * @throws InvalidHandleException, IOException
   */
  public void closeFile(byte[] handle) throws InvalidHandleException,
      IOException {
    // The public close always drops the entry from the table.
    closeFile(handle, true);
  }
  
  /**
   * Close a file
   * 
   */
  public boolean closeFile(byte[] handle, boolean remove) throws InvalidHandleException,
    IOException {
    // With remove=false the file is closed but the entry stays, and true is returned. After a
    // removal false is returned. Directories have nothing to close. A handle already removed
    // throws InvalidHandleException.
    String shandle = getHandle(handle);
    if (openFiles.containsKey(shandle)) {
      Object obj = openFiles.get(shandle);
      if (obj instanceof OpenDirectory) {
          if(!remove)
              return true;
        openFiles.remove(shandle);
      }
      else if (obj instanceof OpenFile) {
        ((OpenFile) obj).getRandomAccessFile().close();
        if(!remove)
            return true;
        openFiles.remove(shandle);
      }
      else {
        throw new InvalidHandleException("Internal server error");
      }
      return false;
    }
    else {
      throw new InvalidHandleException("The handle is invalid");
    }
  }

  /**
   * Remove a file from the filesystem
   *
   * @param path String
   * @throws PermissionDeniedException, IOException, FileNotFoundException
   */
  public void removeFile(String path) throws PermissionDeniedException,
      IOException, FileNotFoundException {
    File f = translateVFSPath(path);
    if (f.exists()) {
      try {
        // Check this is a file
        if (f.isFile()) {
          // Only regular files are removed here; directories go through removeDirectory.
          if (!f.delete()) {
            throw new IOException("Failed to delete " +
                                  translateVFSPath(path));
          }
          else {
            return;
          }
        }
        else {
          throw new IOException(translateVFSPath(path) +
                                " is a directory, use remove directory command to remove");
        }
      }
      catch (SecurityException se) {
        // A SecurityException from the checks or the delete becomes PermissionDeniedException.
        throw new PermissionDeniedException("Permission denied");
      }
    }
    else {
      throw new FileNotFoundException(translateVFSPath(path) + " does not exist");
    }
  }

  /**
   * Rename a file on the filesystem
   *
   * @param oldpath String
   * @param newpath String
   * @throws PermissionDeniedException, FileNotFoundException, IOException
   */
  public void renameFile(String oldpath, String newpath) throws PermissionDeniedException, FileNotFoundException, IOException {
    File f = translateVFSPath(oldpath);
    if (f.exists()) {
      File f2 = translateVFSPath(newpath);
      // An existing target is never overwritten. Both paths pass the root check first.
      if (!f2.exists()) {
        if (!f.renameTo(f2)) {
          throw new IOException("Failed to rename " + translateVFSPath(oldpath));
        }
        return;
      }
      else {
        throw new IOException(translateVFSPath(newpath) +
                              " already exists");
      }
    }
    else {
      throw new FileNotFoundException(translateVFSPath(oldpath) +
                                      " does not exist");
    }
  }

  /**
   * Get the users default path
   *
   * @return String
   */
  public String getDefaultPath() {
    // Relative to root, so root "/srv/fs" and user joe give "/home/joe". The folder need not
    // exist.
    return translateNFSPath(homeFolder);
  }

  /**
   * Remove a directory on the filesystem
   *
   * @param path String
   * @throws PermissionDeniedException, FileNotFoundException, IOException
   */
  public void removeDirectory(String path) throws PermissionDeniedException,
      FileNotFoundException, IOException {
    File f = translateVFSPath(path);
    // A missing path gives FileNotFoundException and a regular file gives "not a directory". Only
    // a directory gets past this point.
    if(!f.exists() || f.isDirectory()) {
      if (f.exists()) {
        // Make sure that the folder is empty before trying to delete it
        File[] d = f.listFiles();
        // A null listing counts as empty, so deletion is still attempted.
        if (d == null || d.length == 0) {
          if(!f.delete()) {
            throw new IOException("Failed to remove directory " + translateVFSPath(path));
          }
        }
        else {
          throw new IOException(translateVFSPath(path) +
                                " is not an empty directory");
        }
      }
      else {
        throw new FileNotFoundException(translateVFSPath(path) +
                                        " does not exist");
      }
    }
    else {
      throw new IOException(translateVFSPath(path) +
          " is not a directory");
    }
  }

  /**
   * Set the file attributes (attributes are not applied)
   *
   * @param path String
   * @param attrs SftpFileAttributes
   * @throws PermissionDeniedException, IOException, FileNotFoundException
   */
  public void setFileAttributes(String path, SftpFileAttributes attrs) throws
      PermissionDeniedException, IOException, FileNotFoundException {
  }

  /**
   * Set the file attributes (attributes are not applied)
   *
   * @param handle byte[]
   * @param attrs SftpFileAttributes
   * @throws IOException, PermissionDeniedException, InvalidHandleException
   */
  public void setFileAttributes(byte[] handle, SftpFileAttributes attrs) throws
      PermissionDeniedException, IOException, InvalidHandleException {
  }

  /**
   * Read a symbolic link
   *
   * @param path String
   * @return SftpFile
   * @throws UnsupportedFileOperationException, FileNotFoundException, IOException,
   * PermissionDeniedException
   */
  public SftpFile readSymbolicLink(String path) throws
      UnsupportedFileOperationException,
      FileNotFoundException, IOException, PermissionDeniedException {
    throw new UnsupportedFileOperationException(
        "Symbolic links are not supported by the Virtual File System");
  }

  /**
   * Create a symbolic link (NOT CURRENTLY SUPPORTED)
   *
   * @param link String
   * @param target String
   * @throws UnsupportedFileOperationException, FileNotFoundException, IOException,
   * PermissionDeniedException
   */
  public void createSymbolicLink(String link, String target) throws
      UnsupportedFileOperationException,
      FileNotFoundException, IOException, PermissionDeniedException {
    throw new UnsupportedFileOperationException(
        "Symbolic links are not supported by the Virtual File System");
  }

  /**
   * Does a file exist on the file system
   *
   * @param path String
   * @return boolean
   * @throws IOException
   */
  public boolean fileExists(String path) throws IOException {
    return translateVFSPath(path).exists();
  }

  /**
   * Returns the path unchanged. Each operation translates and checks the path itself.
   */
  public String getRealPath(String path) throws IOException, FileNotFoundException {

    if(log.isDebugEnabled())
      log.debug("Get real path for '" + path + "'");
    
    return path;
  }

  /**
   * One entry per open file handle. path is the client path given to openFile.
   */
  class OpenFile {
    File f;
    RandomAccessFile raf;
    UnsignedInteger32 flags;
    String path;

    public OpenFile(File f, RandomAccessFile raf, UnsignedInteger32 flags, String path) {
      this.f = f;
      this.raf = raf;
      this.flags = flags;
      this.path = path;
    }

    public File getFile() {
      return f;
    }

    public RandomAccessFile getRandomAccessFile() {
      return raf;
    }

    public UnsignedInteger32 getFlags() {
      return flags;
    }

    public String getPath() {
      return path;
    }
  }

  /**
   * children is listed once at construction. readpos counts every entry consumed, skipped ones
   * included.
   */
  class OpenDirectory {
    File f;
    File[] children;
    int readpos = 0;
    String path;
    String realPath;

    public OpenDirectory(String realPath, String path, File f) throws IOException {
      this.path = path;
      this.realPath = realPath;
      this.f = f;
      this.children = f.listFiles();
    }

    public File getFile() {
      return f;
    }

    public String getPath() {
      return path;
    }

    public File[] getChildren() {
      return children;
    }

    public int getPosition() {
      return readpos;
    }

    public void setPosition(int readpos) {
      this.readpos = readpos;
    }
  }

  /**
   * (non-Javadoc)
   *
   * @see com.maverick.sshd.platform.FileSystem#getPathForHandle(byte[])
   */
  public String getPathForHandle(byte[] handle) throws InvalidHandleException {
    // Returns the client path recorded at open time. An unknown handle gives
    // InvalidHandleException.
    Object obj = openFiles.get(new String(handle));
    if(obj == null) {
      throw new InvalidHandleException("");
    }
    else {
      if(obj instanceof OpenFile) {
        return ( (OpenFile) obj).getPath();
      }
      else
        return ( (OpenDirectory) obj).getPath();
    }
  }

  /**
   * Reads through readFile using an open handle. It keeps its own offset so each call continues
   * where the last one stopped. Closing the stream closes and removes the handle.
   */
  class VirtualInputStream extends InputStream {
      
      final byte[] handle;
      long offset;
      
      
      VirtualInputStream(byte[] handle) {
          this.handle = handle;
      }

      public void close() throws IOException {
          try {
              closeFile(handle);      
          }
          catch(InvalidHandleException e) {
              // close may only throw IOException, so the handle error travels as the cause.
              IOException ioe = new IOException();
              ioe.initCause(e);
              throw ioe;
          }
      }

      public int read() throws IOException {
          byte[] b = new byte[1];
          read(b, 0, 1);
          // Masked to 0..255 as InputStream.read requires.
          return b[0] & 0xFF;
      }

      public int read(byte[] b, int off, int len) throws IOException {
          try {
              int count = readFile(handle, new UnsignedInteger64(offset), b, off, len);
              // Advancing by count keeps the next readFile call aligned with the data already
              // returned.
              offset += count;
              return count;
          }
          catch(InvalidHandleException e) {
              IOException ioe = new IOException();
              ioe.initCause(e);
              throw ioe;
          }
      }

  }
  

}
