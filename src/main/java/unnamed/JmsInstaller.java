/*
 * Bridges the suite framework to the platform JMS MIDlet classes: it finds and lists installed
 * MIDlet suites, resolves system paths, detects a content type in stored files, and serves
 * resources from installed suites. Installs and saves do not run on the caller's thread. download
 * and install pack their arguments into an Object array tagged with a task constant and enqueue
 * it, and a single lazily started worker thread drains the queue in run. Each task ends with
 * notifyCallback, which passes a status code and result to the task's callback. onCreate must run
 * before getContentType, installMmc, installMIDlet or readJadAttributes, because they use the
 * storage service it fetches.
 */
package unnamed;

import com.nokia.mid.impl.jms.core.Explorer;
import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.InstallerException;
import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.JARFile;
import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileOutputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.io.InputStream;

public class JmsInstaller implements SuiteService, ResourceProvider, Runnable {
	/**
	 * Pending task arrays, taken oldest first by run through removeAt(0); queue and workerThread
	 * are only read or changed while holding this object's monitor.
	 */
	private RingList queue = new RingList(1);
	private Thread workerThread;	
	private Store storage;

	/**
	 * run compares tags with ==, so slot 0 of every task must hold one of these exact instances
	 * rather than an equal Integer.
	 */
	private static final Integer TASK_FULL = new Integer(0);
	private static final Integer TASK_SIMPLE = new Integer(1);

	/**
	 * Fails with a RuntimeException when neither Logger flag 1 nor flag 3 is set, or when the
	 * registry class cannot be loaded; catching Throwable also covers linkage errors raised by the
	 * class lookup.
	 */
	public JmsInstaller() {
		if (!Logger.isFlag(1) && !Logger.isFlag(3)) {
			throw new RuntimeException("JMS not available for unsigned midlets");
		}
		try {
			Class.forName("com.nokia.mid.impl.jms.core.MIDletRegistry");
		} catch (Throwable e) {
			throw new RuntimeException("JMS not available");
		}
	}

	public final void onCreate(Suite suite) {		
		// Keeps the service with id 12 for later reads and directory creation; the cast throws if
		// that service is not a Store.
		storage = (Store) suite.getService(12);
	}

	public final void onStart(Suite suite) {
	}

	public final void onUpdate(Suite suite) {
	}

	public final void onFinish(Suite suite) {
	}

	/**
	 * Only the exact, case-sensitive string jms is supported; a null feature returns false because
	 * equals is called on the literal.
	 */
	public final boolean supports(final String feature) {
		if ("jms".equals(feature)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Wraps the suite the registry finds for this vendor and name in a launcher, or returns null
	 * when none is registered.
	 */
	public final ItemInfo findSuite(final String vendor, final String suiteName) {
		final MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(vendor, suiteName);
		if (suite != null) {
			return new MidletLauncher(suite);
		}
		return null;
	}

	public final RingList listSuites() {
		// Builds a new list on each call from the contents of system paths 12 and 13, keeping only
		// MIDlet suite entries; an area whose listing is null is skipped, and suites from the
		// first area come first.
		final RingList files = new RingList();
		
		// Check the first suite store area
	    String uPath = FileSystem.getFileSystem().getSystemFilePath(12);
	    File[] entries = Explorer.getExplorer().listContents(uPath);
	    if (entries != null) {
	    	for (int i = 0, len = entries.length; i < len; ++i) {
	    		File f = entries[i];
	        	if (f instanceof MIDletSuite) {
	        		files.add(new MidletLauncher((MIDletSuite) f));
				}
        	}
        }
	    
	    // Check also the second suite store area
	    uPath = FileSystem.getFileSystem().getSystemFilePath(13);
	    entries = Explorer.getExplorer().listContents(uPath);	    
	    if (entries != null) {
	    	for (int i = 0, len = entries.length; i < len; ++i) {
	    		File f = entries[i];
	        	if (f instanceof MIDletSuite) {
	        		files.add(new MidletLauncher((MIDletSuite) f));
				}
        	}
        }
        	    
		return files;		
	}

	/**
	 * Any Exception from the launcher is logged and reported as false; Errors still propagate.
	 */
	public final boolean handleContent(final String url) {
		try {
			Launcher.handleContent(MiscUtils.toLocalPath(url));
			return true;			
		} catch (Exception e) {
			Logger.logError("handleContent", e);
		}		
		return false;
	}

	/**
	 * Returns the system file path for the given id as a file URL
	 */
	public final String getSystemPath(final int pId) {
		final String localPath = FileSystem.getFileSystem().getSystemFilePath(pId);
		return MiscUtils.toFileUrl(localPath);
	}

	/**
	 * The session wraps the file for the local path without checking that it exists.
	 */
	public final Session openFile(final String url) {
		final File f = File.getFile(MiscUtils.toLocalPath(url));
		return new FileHandleImpl(f);
	}

	/* Scans the entry for a content-type header, skipping DRM content types */
	public final String getContentType(final String url) {
		InputStream in = null;
		final long t0 = System.currentTimeMillis();
		String contentType = null;
		
        try {
        	final Session s = storage.open(url);
    		Logger.logInfo("f=" + s + ", exists=" + s.exists() + ", isdir=" + s.isDirectory());

        	// Returns null without reading when the entry is missing or is a folder.
        	if (!s.exists() || s.isDirectory()) {
        		return null;
        	}
        	
        	Logger.logInfo("file exists, size=" + s.fileSize());
        	
	        in = s.openInputStream();
	        
	        // Reads one byte at a time, up to 5120 bytes. i counts how many header characters have
	        // matched, and each position accepts either the lower- or upper-case letter, so
	        // Content-Type also matches. For example, in Content-Type: text/plain followed by LF,
	        // i reaches 13 at the colon, " text/plain" is collected, and the LF trims it to
	        // text/plain and ends the loop.
	        int maxBytes = 5120;
	        byte[] lowerCaseHeader = "content-type:".getBytes();
	        byte[] upperCaseHeader = "CONTENT-TYPE:".getBytes();
	        int i = 0, cnt = 0;
	        StringBuffer line = new StringBuffer();
	        while (cnt < maxBytes) {
	        	final int ch = in.read();	        	
	        	// End of stream stops the scan; a value still being collected without a closing CR
	        	// or LF is not returned.
	        	if (ch == -1) {
	        		break;
	        	}
	        	++cnt;
	        	if (i == lowerCaseHeader.length) {
	        		if (ch == '\n' || ch == '\r') {
	        			contentType = line.toString().trim();
		        		// A DRM wrapper type is dropped and matching starts again, so a later
		        		// content-type header within the byte limit can still be found; any other
		        		// value ends the search.
		        		if (contentType.startsWith("application/vnd.oma.drm")) {
		        			Logger.logInfo("DRM content type, discard and continue search");
		        			i = 0;
		        			contentType = null;
		        			line = new StringBuffer();
		        		} else {
		        			break;
		        		}		        		
	        		} else {
	        			line.append((char) ch);
	        		}
	        	} else if (ch == lowerCaseHeader[i] || ch == upperCaseHeader[i]) {
	        		i++;
	        	} else {
	        		i = 0;
	        	}
	        }
        } catch (Exception e) {
        	// Failures are logged, not thrown; the finally block also runs on the early null
        	// return, so the elapsed time is logged on every path.
        	Logger.logError("JMS.getDrmContentType", e);
        } finally {
        	MiscUtils.closeQuietly(in);
        	long t1 = System.currentTimeMillis();
        	Logger.logInfo("took " + (t1 - t0) + "ms");
        }
        return contentType;
	}
	
	/**
	 * Queue saving the content of the given url to the specified location
	 * 
	 * @param pUrl
	 * @param pAbsPath
	 * @param pHasDrm
	 * @param silentCallback
	 */
	public final void download(final String pUrl, final String pAbsPath, final boolean pHasDrm, final QueuedTask silentCallback) {
		// Slot layout read by run for TASK_SIMPLE: tag, callback, source URL, target path, DRM
		// flag as Boolean.
		Object task[] = {
				TASK_SIMPLE,
				silentCallback,
				pUrl,
				pAbsPath,
				new Boolean(pHasDrm)
		};
		enqueue(task);		
	}
	
	/**
	 * Request installation of a midlet file
	 * 
	 * @param pJadFile Target path of the midlet
	 * @param pTmpJadFile Temp jad file
	 * @param pTmpJarFile Temp jar file
	 * @param aContentType The optional content type
	 * @param pHasDrm
	 * @param silentCallback Callback notified with the result
	 */
	public final void install(final String pJadFile, final String pTmpJadFile, final String pTmpJarFile, 
			final String aContentType, final boolean pHasDrm, final QueuedTask silentCallback) {
		// Slot layout read by run for TASK_FULL: tag, callback, target path, temp JAD, temp JAR,
		// content type, DRM flag; the order must match the casts in run.
		Object task[] = {
				TASK_FULL,
				silentCallback,
				pJadFile,
				pTmpJadFile,
				pTmpJarFile,
				aContentType,
				new Boolean(pHasDrm)
		};
		enqueue(task);		
	}

	/**
	 * Synchronized so adding a task and checking workerThread are atomic with run's empty check; a
	 * thread starts only when none is running, so tasks run one at a time in queue order.
	 */
	private synchronized void enqueue(Object obj[]) {
		queue.add(obj);
		if (workerThread == null) {
			workerThread = new Thread(this);
			workerThread.start();
		}
	}

	/**
	 * When the queue is empty, workerThread is cleared and the thread exits under the same lock,
	 * so a later enqueue starts a new thread instead of leaving its task unprocessed.
	 */
	public void run() {		
		while (true) {
			final Object obj[];
			synchronized (this) {
				if (queue.isEmpty()) {
					workerThread = null;
					return;
				}
				// The task is removed under the lock but executed outside it, so callers can keep
				// enqueueing during a long install.
				obj = (Object[]) queue.removeAt(0);
			}
			final Integer task = (Integer) obj[0];
			final QueuedTask callback = (QueuedTask) obj[1];
			Object ret = null;
			// status stays 0 on success; an InstallerException supplies its own code, and any
			// other Throwable gives -1 with ret left null.
			int status = 0;
			try {
				if (task == TASK_FULL) {
					ret = installMIDlet(
							(String) obj[2], 
							(String) obj[3], 
							(String) obj[4], 
							(String) obj[5], 
							((Boolean) obj[6]).booleanValue());
				} else if (task == TASK_SIMPLE) {
					ret = saveContent( 
							(String) obj[2], 
							(String) obj[3], 
							((Boolean) obj[4]).booleanValue());					
				} else {
					throw new IllegalArgumentException("unknown task type");
				}
			} catch (InstallerException e) {
				Logger.logError("JMS install " + e.getErrorCode(), e);
				status = e.getErrorCode();
			} catch (Throwable t) {
				Logger.logError("JMS", t);
				status = -1;
			}
			// Called once per task, after success or failure alike.
			notifyCallback(callback, status, ret);
		}
	}

	/**
	 * Runs only when StackInterpreter.canRun accepts the callback; status goes into slot 1 and the
	 * result into slot 2, and the interpreter is released in finally even if execution throws.
	 */
	private static void notifyCallback(final QueuedTask callback, final int status, final Object ret) {
		if (StackInterpreter.canRun(callback)) {
			final StackInterpreter si = Suite.instance.getModuleManager().obtainInterpreter();
			try {
				si.setInt(1, status);
				si.setObject(2, ret);
				si.execute(callback);
			} catch (Throwable t) {
				Logger.logError("install callback", t);				
			} finally {
				Suite.instance.getModuleManager().releaseInterpreter(si);
			}
		}
	}

	/**
	 * Streams the source file into the installer's saveContent at the target's local path. A false
	 * result becomes an Exception, which run reports as status -1; on success the target path is
	 * returned in its URL form, as passed in.
	 */
	private static String saveContent(
			final String pUrl, 
			final String pAbsPath, 
			final boolean pHasDrm) throws Exception {
		Logger.logInfo("doSaveContent");
		FileInputStream in = null;
		try {
			in = new FileInputStream(MiscUtils.toLocalPath(pUrl));
			final Installer inst = Installer.getInstaller();
			if (!inst.saveContent(in, MiscUtils.toLocalPath(pAbsPath), pHasDrm)) {
				throw new Exception("saveContent failed"); 
			}
			return pAbsPath;
		} finally {
			MiscUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Copies in 2048-byte chunks and returns true only after the whole stream was written. A null
	 * or missing source, an existing target or any exception gives false instead of an exception,
	 * and both streams are closed in finally.
	 */
	private static boolean copyFile(
		final File from, 
		final String toPath) {
		
		FileInputStream in = null;
		FileOutputStream out = null;		
		try {
			if (from == null || !from.exists()) {
				return false;
			}
			
			Logger.logInfo("Copying " + from.getPath() + " -> " + toPath + " size: " + from.getSize());
			
			final File to = File.getFile(toPath);
			if (to.exists()) {
				Logger.logInfo("Copy failed, " + to.getPath() + " exists.");
				return false;				
			}
			
			in = new FileInputStream(from);
			out = new FileOutputStream(toPath, true, false);			
			
			byte data[] = new byte[2048];
			int bytesRead;
			while ( (bytesRead = in.read(data, 0, data.length)) != -1) {
				out.write(data, 0, bytesRead);				
			}
			return true;
		} catch (Exception e) {
			Logger.logInfo("copyFile failed: " + e);
			return false;			
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Tries five names built from the clock modulo 100000 with the attempt index appended,
	 * returning the first path under dir that does not exist, or null. At a clock of 1234567 ms
	 * the first candidate is dir + temp_345670. Nothing is created here.
	 */
	private String createTempDir(final String dir) {
		for (int i = 0; i < 5; ++i) {
			String random = "temp_" + (int)(System.currentTimeMillis() % 100000l) + i;
			String uPath = dir + random;
			if (!File.getFile(uPath).exists()) {
				return uPath;
			}
		}
		return null;
	}	
	
	/**
	 * Null paths and missing files are ignored; the result of delete is not checked.
	 */
	private static void deleteFile(final String path) {
		if (path != null) {
			File file = File.getFile(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * Installs targets under system path 14. It picks a free suite name in the target directory
	 * and handles an installed version of the same suite: an older one is removed, and a same or
	 * newer one makes the install fail. It then copies the temp JAD and JAR into a fresh temp
	 * directory, installs from there and moves the suite to f. An InstallerException raised during
	 * copy or install is held until the temp files are deleted, then rethrown.
	 */
	private ItemInfo installMmc(
		String f, 
		String tmpJad,
		String tmpJar)     
	{	        
        // dir keeps the trailing backslash so names can be appended directly; with no backslash,
        // lastIndexOf gives -1 and dir is empty.
        final String dir = f.substring(0, f.lastIndexOf('\\') + 1);
        String midletName;
        
        // If no jad/jar file name was given, create a random name.
        if (((!f.endsWith(".jad")) && (!f.endsWith(".jar"))) || (f.lastIndexOf('\\') < 0) ||
                    (f.lastIndexOf('.', f.length()) < 0)) {
            midletName = "midlet" + (int) (System.currentTimeMillis() % 10000);
        } else {
            midletName = f.substring(f.lastIndexOf('\\') + 1, f.lastIndexOf('.',
                        f.length()));
        }
        
        String midlet = null;
        int attempt = 0;

        // Tries the base name, then base.java1 to base.java4, skipping any whose .jad or .jar
        // already exists in dir; if all five are taken the install fails with -2.
        for (attempt = 0; attempt < 5; attempt++) {
            String uniqueName =
					(attempt > 0) ? (midletName + ".java" + attempt) : midletName;
			String uPath = dir + uniqueName + ".jad";
            if (File.getFile(uPath).exists()) {
                continue;
			}

			uPath = dir + uniqueName + ".jar";
			if (File.getFile(uPath).exists()) {
                continue;
            }
            
            Logger.logInfo("Returning free midlet name: " + uniqueName);
            midlet = uniqueName;
            break;
        }

		// No free midlet name found
		if (midlet == null) {
			throw new InstallerException("Could not find JAD name", -2);
		}
        
        // From here f holds only the target directory when it named a .jad or .jar file.
        if (f.endsWith(".jad") || f.endsWith(".jar")) {
            // Remove jad from filename
            f = f.substring(0, f.lastIndexOf('\\') + 1);
        }
        // The array holds name, vendor and version read from the temp JAD; a null array or a
        // missing name or vendor skips the version check.
        String[] jadAttributes = readJadAttributes(tmpJad);
        if (jadAttributes != null) {
            String jadName = jadAttributes[0];
            String vendor = jadAttributes[1];
            String updateVersionString = jadAttributes[2];
			
            Logger.logLine("Searching installed version: " +
                "JAD name: '" + jadName + "' vendor: '" + vendor +
                "' ; update version: " + updateVersionString);
                
            if (jadName != null && vendor != null) {
            	MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
                MIDletSuite installedMidlet = registry.findMIDletSuite(
                            vendor, jadName);
                            		
                if (installedMidlet != null) {                        
                    int midletID = installedMidlet.getMIDletId();
                    String versionString = 
                        registry.getJADProperty(midletID, "MIDlet-Version");
                    int signedType = registry.getMIDletType(midletID);                        

					Logger.logLine("Found version: " + versionString + " signedtype: " + signedType);
					
                    // The installed suite is deleted only when isOlderVersion says it is strictly
                    // older. Any other result, including a parse failure, aborts with -3 before
                    // anything is copied. An installed suite without a readable version is kept,
                    // and the install continues.
                    if (versionString != null) {
                        if ((isOlderVersion(versionString, updateVersionString))) {
                            boolean result = installedMidlet.delete();
                            Logger.logLine("Installed version (" + versionString + ") is older, removing: " + result);

                        } else {
                            throw new InstallerException("Already installed version is higher/equals", -3);
                        }
                    } else {
                        Logger.logLine("Found already installed version but could not compare version");
                    }
                }
            }
        }

        String tmpPath = null;
        boolean jadCopied = false, jarCopied = false;
        boolean cleanTmp = false;
        InstallerException tempInstallException = null;
        // Fails with -4 when all five temp names already exist.
        if ((tmpPath = createTempDir(f)) == null) {
			// If temp dir can't be created error
            throw new InstallerException("Temp dir creating failed", -4);
        }

        try {
        	final String jadFile = midlet + ".jad";
        	final String jarFile = midlet + ".jar";
        	// The temp directory is created through the storage entry; cleanTmp is set only after
        	// mkdir succeeds, so the finally block does not delete a directory that was never
        	// made.
        	Session s = storage.open(MiscUtils.toFileUrl(tmpPath));
        	s.mkdir();
        	cleanTmp = true;        	
        	s.close();
        	
        	
        	// The slash is appended before conversion so file names can be joined directly onto
        	// the local form.
        	final String localTmpPath = MiscUtils.toLocalPath(tmpPath + "/");
        	File srcFile = null;
        	// tmpJad and tmpJar are pointed at the copies whenever the source exists, but finally
        	// deletes them only when the copy succeeded, so the caller's own temp files are not
        	// deleted here.
        	if (tmpJad != null && (srcFile = File.getFile(MiscUtils.toLocalPath(tmpJad))).exists()) {
        		jadCopied = copyFile(srcFile, localTmpPath + jadFile);
        		tmpJad = localTmpPath + jadFile;
        	}                  

        	if (tmpJar != null && (srcFile = File.getFile(MiscUtils.toLocalPath(tmpJar))).exists()) {
        		jarCopied = copyFile(srcFile, localTmpPath + jarFile);
        		tmpJar = localTmpPath + jarFile;
        	}        	
        	
            // Without a copied JAR nothing is installed, and the method ends with -1 after
            // cleanup.
            if (jarCopied) {
            	final Explorer io = Explorer.getExplorer();
           		File tmpFiles[] = io.listContents(localTmpPath);
            	for (int i = 0; i < tmpFiles.length; i++) {
            		File file = tmpFiles[i];
            		if (file instanceof MIDletSuite) {
            			MIDletSuite suite = (MIDletSuite) file;
            			// Only a suite entry whose status is not 3 and whose name equals the
            			// copied JAR name is installed; if no entry matches, the loop ends and the
            			// result is also -1.
            			if (suite.getMIDletStatus() != 3) {
			                if (file.getName().equals(jarFile)) {                   
				                Logger.logInfo("Installing: " + file.getName());                
				                // A positive code means success. Zero becomes -1, so a failure
				                // never reaches the callback as status 0, which run uses for
				                // success; negative codes pass through unchanged.
				                int errorCode = suite.install(3);
				                if (errorCode > 0) {
				                	final int midletId = suite.getMIDletId();                    
				                	File to = null;
				                	// After the move, the suite is looked up again by the id saved
				                	// before it; a missing target, a failed move or a null lookup
				                	// fails with -5.
				                	if ((to = File.getFile(f)).exists() && suite.moveTo(to)) {
				                		MIDletSuite installed;
				                		if ((installed = MIDletSuite.getMIDletSuite(midletId)) != null) {
							                Logger.logLine("Midlet: " + installed.getJADProperty("MIDlet-Name")
							                    + "/" + installed.getJADProperty("MIDlet-Vendor")
							                    + " installed at: " + f);
							                // Returning here still runs the finally block, so the
							                // temp copies and directory are removed on success as
							                // well.
							                return new MidletLauncher(installed);
				                		}
				                    }
				                    Logger.logInfo("Move failed");
				                    throw new InstallerException("MIDlet move failed", -5);
				                } else {				                    
				                    Logger.logInfo("JAD validated, installation failed, errorCode=" + errorCode);
				                    if (errorCode == 0) {
				                        errorCode = -1;
				                    }
				                    throw new InstallerException("Jad validation failed", errorCode);
				                }
			            	}
            			}
            		}
            	}
            }            
        } catch (Throwable error) {
            // Errors that are not InstallerExceptions are only logged and end in the generic -1
            // below.
            if (error instanceof InstallerException) {            	
            	tempInstallException = (InstallerException) error;
            } else {
            	Logger.logError("In installMIDletMMC got " + error, error);
            }
        } finally {
            // Delete temp files
            if (jadCopied) {
                deleteFile(tmpJad);
            }
            if (jarCopied) {
                deleteFile(tmpJar);
            }
            // The directory is deleted only after the copies inside it.
            if (cleanTmp) {
            	deleteFile(tmpPath);
            }
        }

		// Thrown only after the temp files are cleaned up
		if (tempInstallException != null) {
			throw tempInstallException;
		}
		
		// No suite was installed
        throw new InstallerException("JAR copy failed", -1);
	}

	/**
	 * Sends targets under system path 14 to installMmc. Otherwise it builds the JAR and JAD in
	 * memory, validates the JAD and installs through the platform installer. Around the install
	 * call it clears attribute bits on the files of any suite registered under the JAD's vendor
	 * and name, and restores them afterwards.
	 */
	private ItemInfo installMIDlet(
			final String pOrgAbsFile, 
			final String pJadFile, 
			String pJarFile,
			final String aContentType, 
			final boolean pHasDrm) {

		Logger.logInfo("doInstallMIDlet, " + pOrgAbsFile + " " + pJadFile + " " + pJarFile + " " + aContentType);		
		final String localOrg = MiscUtils.toLocalPath(pOrgAbsFile);
		if (localOrg.startsWith(FileSystem.getFileSystem().getSystemFilePath(14))) {						
			return installMmc(localOrg, pJadFile, pJarFile);
		}		
		
		FileInputStream fs = null;
		try {
			final String localjarFile = MiscUtils.toLocalPath(pJarFile);			
			JARFile jf = null;
			// With a JAD path the JAR is opened as a stream, and fs is closed in finally; without
			// one, the whole JAR is read into memory through storage and the JAD is generated from
			// it.
			if (pJadFile != null) {
				fs = new FileInputStream(localjarFile);
				jf = new JARFile(fs, localjarFile);
				Logger.logInfo("Created JAR from stream");
			} else {
				byte[] jarRaw = storage.readBytes(pJarFile);
				jf = new JARFile(jarRaw, localjarFile);
				Logger.logInfo("Created JAR from byte array");
			}
	
			if (aContentType != null) {
				jf.setMimeType(aContentType);
				Logger.logInfo("Set MIME type to " + aContentType);
			}

			JADFile jadFile = null;
			if (pJadFile != null) {
				byte jadRaw[] = storage.readBytes(pJadFile);
				Logger.logInfo("Read JAD bytes"); 				
				jadFile = new JADFile(jadRaw, pJadFile);
				Logger.logInfo("Loaded JAD from file");
			} else {
				jadFile = jf.createJAD();
				if (jadFile == null) {
					throw new InstallerException("Jad generation failed", -2);
				}
			}
			
			// An invalid JAD fails with the JAD's own error code, which run forwards as the task
			// status.
			boolean isValid = jadFile.validate();
			Logger.logInfo("JAD validated, isValid=" + isValid + ", errorCode=" + jadFile.getErrorCode());
			if (!isValid) {
				throw new InstallerException("Jad validation failed", jadFile.getErrorCode());
			}
			
			// Passing null captures and clears the current attributes; the returned pair is passed
			// back after install to restore them.
			final int[] fileAttrs = changeFileAttributes(jadFile, null);
			final Installer inst = Installer.getInstaller();
			Logger.logInfo("Got installer: " + inst);
			final MIDletSuite suite = inst.install(MiscUtils.toLocalPath(pOrgAbsFile), jadFile, jf, pHasDrm);
			Logger.logInfo("Installed MIDlet: " + suite);
	        if (fileAttrs != null) {
	            changeFileAttributes(jadFile, fileAttrs);
	        }
			return new MidletLauncher(suite);
		} finally {
			MiscUtils.closeQuietly(fs);
		}        
	}
	
	/**
	 * With a null array it reads the JAD and JAR attributes of the suite registered under the
	 * JAD's vendor and name, clears the bits in mask 5 (7 becomes 2) and returns the pair, using
	 * -1 for a missing file. With an array it writes back each entry that is not -1 and returns
	 * null. It also returns null when no suite is registered or an IOException occurs.
	 */
	private static int[] changeFileAttributes(
		final JADFile aJadFile,
        final int aOriginalAttributes[]) 
	{
		try {
	    	int[] originalAttributes = null;			
	    	int jadAttribute = -1;
			int jarAttribute = -1;
					
            final String midletVendor = aJadFile.getProperty("MIDlet-Vendor");
            final String midletName = aJadFile.getProperty("MIDlet-Name");
            final MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
            MIDletSuite suite = null;
            if ((suite = registry.findMIDletSuite(midletVendor, midletName)) != null) {
                final String jadFilePath = suite.getJADFilePath();
                final String jarFilePath = suite.getJARFilePath();
            	Logger.logInfo("changeFileAttributes: MIDlet=" + midletName + " jad=" + jadFilePath + " jar=" + jarFilePath);
            	
            	File f = File.getFile(jadFilePath);	
                if (f.exists()) {
                    if (aOriginalAttributes == null) {
                        // Get original attributes
                    	jadAttribute = f.getAttributes();
                        // Clear attribute bits 1 and 4
                        f.setAttributes(jadAttribute & ~5);
                    } else {
                        if (aOriginalAttributes[0] != -1) {
                            f.setAttributes(aOriginalAttributes[0]);
                        }
                    }
                } 
                
                f = File.getFile(jarFilePath);
                if (f.exists()) {
                    if (aOriginalAttributes == null) {
                        // Get original attributes
                    	jarAttribute = f.getAttributes();
                        // Clear attribute bits 1 and 4
                        f.setAttributes(jarAttribute & ~5);
                    } else {
                        if (aOriginalAttributes[1] != -1) {
                            f.setAttributes(aOriginalAttributes[1]);
                        }
                    }
                }
                if (aOriginalAttributes == null) {
                    originalAttributes = new int[2];
                    originalAttributes[0] = jadAttribute;
                    originalAttributes[1] = jarAttribute;
                }
                return originalAttributes;
            }
		} catch (IOException e) {
			Logger.logInfo("changeFileAttributes: " + e.toString());
		}
		return null;
    }

	/**
	 * Returns a resource stream only when bit 0x20 of the first byte of the suite's attribute 2 is
	 * set; an unknown suite, a cleared bit or any exception gives null.
	 */
	public final InputStream openStreamFromMidlet(String pMidletVendor, String pMidletName, String pPath, int pFlags) {  
		try {
			final MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
			final MIDletSuite suite = registry.findMIDletSuite(pMidletVendor, pMidletName);
			if (suite != null) {
			     byte[] arr = suite.getMIDletAttribute(2);
			     if ((arr[0] & 0x20) == 0) { 
			     	Logger.logLine("openStreamFromMidlet: missing security " + 32 + " in " + arr[0]);
			     	return null;
			     }
	
				 return suite.getResourceAsStream(pPath);
			}
			Logger.logLine("openStreamFromMidlet: midlet (" + pMidletVendor + "," + pMidletName + ") not found");								
		} catch (Exception e) {
			Logger.logError("openStreamFromMidlet: " + e, e);
		}
		return null;
	}

	/**
	 * Returns name, vendor and version in that order, each possibly null; an unreadable JAD or a
	 * parse failure gives null.
	 */
	private String[] readJadAttributes(String f) {
		try {
			final String props[] = new String[3];
			final String jad = storage.readText(f, null);
			if (jad == null) {
				return null;
			}
			props[0] = extractJadProperty(jad, "MIDlet-Name");
			props[1] = extractJadProperty(jad, "MIDlet-Vendor");
			props[2] = extractJadProperty(jad, "MIDlet-Version");
			return props;
		} catch (Exception e) {
			Logger.logError("Could not parse JAD: " + f, e);
			return null;
		}
	}

	private static String extractJadProperty(String jad, String name) {
		final int i0 = jad.indexOf(name, 0);
    	if (i0 >= 0) {
    		final int i = jad.indexOf(":", i0);
			// Takes the text after the first colon following the first occurrence of name up to
			// the next newline or the end; a match anywhere, even inside another key or value,
			// counts.
			final int end = jad.indexOf("\n", i);
			final String value = jad.substring(i + 1, end < 0 ? jad.length() : end).trim();
	    	// A key followed by an empty value, such as MIDlet-Version with nothing after the
	    	// colon, gives null; MIDlet-Version: 1.2.0 gives 1.2.0.
	    	if (value != null && value.length() > 0) {
	    		return value;
	    	}
    	}
    	return null;
	}

	/**
	 * True only when the first version compares strictly below the second; parse or comparison
	 * failures are logged and give false, which installMmc treats as not older.
	 */
	private static boolean isOlderVersion(final String pVersion0, final String pVersion1) {
		try {
			if (MiscUtils.compareVersions(MiscUtils.parseVersion(pVersion0), MiscUtils.parseVersion(pVersion1)) < 0) {
				return true;
			}
		} catch (Exception e) {
			Logger.logLine("isOlderVersion(" + pVersion0 + ", " + pVersion1 + "): " + e);
		}
		return false;
	}
	
}
