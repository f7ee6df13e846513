/*
 * Keeps key/value entries as records spread over numbered J2ME record stores, with an in-memory
 * index of entry name to store number (start) and record id (end) that is saved as record 1 of
 * store 0. Each change marks the index unsaved and calls scheduleFlush. With autoFlush on, the
 * index is written at once and each record store is closed after every operation. Otherwise a
 * background thread running run() writes it FLUSH_TIMEOUT ms after the last change. Store names
 * longer than 28 characters are replaced by generated aliases, kept in both directions in a
 * separate RmsStore named "@namemap". Instances are shared per name through the static registry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *  Key/value store kept in RMS. Entries are spread over numbered record stores ("name.0", "name.1", ...);
 *  record 1 of store 0 holds the index of all entries.
 */
final public class RmsStore extends ResourceWriter implements Runnable {


	/**
	 * Registry of open instances, guarded by its own monitor; getInstance searches it and close
	 * removes from it.
	 */
	private final static RingList instances=new RingList();


	// Maps long store names to short generated aliases and back.
	private static Hashtable nameMap;




	/**
	 * The RmsStore holding nameMap; saveNameMap reopens it if it was closed.
	 */
	private static RmsStore nameMapStore;





	/**
	 * Store numbers run from 0 to 31; the search in store gives up at 32.
	 */
	private final static int MAX_STORAGE_LOCATIONS=32;



	private final static int FLUSH_TIMEOUT=2000;




	/**
	 * run keeps looping only while it runs on the thread held here, so close ends it by setting
	 * this to null.
	 */
	private Thread thread;





	/**
	 * False while the in-memory index differs from the saved record; flush writes only in that
	 * state.
	 */
	private boolean saved=false;




	/**
	 * Zero means no delayed flush is pending; otherwise the time in milliseconds at which run
	 * should flush.
	 */
	private long flushDeadline;





	private boolean autoFlush;




	private String name;


	/**
	 * Highest store number opened so far; clear, getSize, getAvailableSize and close all walk
	 * stores 0 through this value.
	 */
	private int maxIndex;




	private RecordStore[] recordStores=new RecordStore[4];




	/**
	 * Set when a store reported being full; store skips flagged stores, and deleteRecord clears
	 * the flag once space is freed.
	 */
	private boolean[] fullFlags=new boolean[4];




	/**
	 * Tells flush whether the index record already exists, so it uses setRecord on record 1 rather
	 * than addRecord.
	 */
	private boolean loaded;




	private boolean open;






	/**
	 * Maps each entry name to a SymbolRef whose start is the store number and end is the record
	 * id; an end of 0 means no record.
	 */
	private Hashtable entries=new Hashtable();





	/**
	 * Entry names in use order: store and getBytes move a name to the end, and flush saves the
	 * index in this order.
	 */
	private RingList keys=new RingList();




	/**
	 * Task run by handleError with the error text; set through setListener.
	 */
	private QueuedTask listener;






	private RmsStore(String name, boolean autoFlush) {
		this.autoFlush=autoFlush;
		this.name=name;
		// The index is loaded before the instance is registered, so getInstance never hands out a
		// store whose index is unread.
		load();
		synchronized (instances) {
			instances.add(this);
		}
	}





	public final int getType() {
		return DataSource.RECORDSTORE;
	}





	public final String getLocation() {
		return name;
	}





	private void checkOpen() {
		if (open==false) throw new IllegalStateException("RmsStore "+name+" is closed");
	}





	public final boolean isClosed() {
		return open==false;
	}






	/**
	 * The index record holds a short marker, an int count, then for each entry its UTF name, its
	 * store number as an unsigned byte and its record id as an int. If reading fails part way, the
	 * entries read so far are kept and loaded stays true.
	 */
	private void load() {
		if (open==false) {
			open=true;
			final byte[] bytes=readRecord(0,1);
			if (bytes!=null) {
				loaded=true;
				final DataReader inp=DataReader.wrap(new ByteArrayInputStream(bytes));
				try {
					// skip the header marker
					inp.readUnsignedShort();
					final int size=inp.readInt();
					for (int i=0;i<size;i++) {
						final SymbolRef r=new SymbolRef(inp.readUTF());
						r.start=inp.readUnsignedByte();
						r.end=inp.readInt();
						entries.put(r.name,r);
						keys.add(r.name);
						maxIndex=Math.max(maxIndex,r.start);
					}
					inp.close();
				} catch(final IOException ioe) {
					Logger.logLine(name+": "+ioe);
					return;
				}
			} else {
				// No index exists yet; forcing saved false makes flush write an empty index, and
				// with loaded still false it adds it as the first record of store 0, which RMS
				// numbers 1.
				saved=false;
				flush();
				loaded=true;
			}
		}
	}







	/**
	 * wait releases the monitor, so scheduleFlush can move the deadline and notifyAll wakes this
	 * loop to recompute the remaining time. close sets thread to null and notifies, which ends the
	 * loop.
	 */
	public final void run() {
		synchronized (this) {
			while (Thread.currentThread()==thread) {
				if (flushDeadline==0) {
					try {
						wait();
					} catch(final InterruptedException e) {};
				} else {
					final long timeRemaining=flushDeadline-System.currentTimeMillis();
					if (timeRemaining<=0) {
						flush();
						flushDeadline=0;
					} else {
						try {
							wait(timeRemaining);
						} catch(final InterruptedException ie) {};
					}
				}
			}
		}
	}





	/**
	 * Each call pushes the deadline 2000 ms ahead, so a burst of changes gives one index write 2
	 * seconds after the last. Callers must hold this object's monitor for notifyAll; store and
	 * remove do.
	 */
	private void scheduleFlush() {
		saved=false;
		if (autoFlush) {
			flush();
		} else {
			flushDeadline=System.currentTimeMillis()+FLUSH_TIMEOUT;
			if (thread==null) {
				thread=new Thread(this);
				thread.start();
			} else {
				notifyAll();
			}
		}
	}







	// Writes the entry index to record 1 of store 0.
	private void flush() {
		synchronized (this) {
			if (open && saved==false) {
				final ByteArrayOutputStream bout=new ByteArrayOutputStream(1024);
				try {
					final DataOutputStream dout=new DataOutputStream(bout);
					dout.writeShort(0xCEED);
					dout.writeInt(entries.size());
					// Writes entries in keys order; the count written comes from entries, so
					// entries and keys must hold the same names.
					for (int i=0,len=keys.size;i<len;i++) {
						final SymbolRef r=(SymbolRef)entries.get(keys.get(i));
						dout.writeUTF(r.name);
						dout.writeByte(r.start);
						dout.writeInt(r.end);
					}
					dout.close();
				} catch(final IOException e) {};
				final byte[] bytes=bout.toByteArray();
				if (loaded) {
					writeRecord(0,1,bytes,bytes.length);
				} else {
					addRecord(0,bytes,bytes.length);
				}
				saved=true;
			}
		}
	}






	/**
	 * An entry with a record is first overwritten in place. If that fails, its old record is
	 * deleted and stores are tried from 0 upward. The old store and any store flagged full are
	 * skipped. Example: an entry in store 2 that no longer fits is tried in stores 0 and 1, skips
	 * 2, and goes on at 3.
	 */
	public final void store(final String path, final byte[] bytes) {
		final int len=bytes.length;
		synchronized (this) {
			checkOpen();
			SymbolRef r=(SymbolRef)entries.get(path);
			boolean newEntry=false;
			if (r==null) {
				r=new SymbolRef(path);
				entries.put(path,r);
				keys.add(path);
				newEntry=true;
			} else {
				// An existing entry moves to the end of the use order.
				keys.add(keys.removeObject(r.name));
			}
			int oldIndex=-1;
			if (r.end>0) {
				oldIndex=r.start;
				if (writeRecord(r.start,r.end,bytes,len)) return;
				deleteRecord(r.start,r.end);
				r.start=r.end=0;
			}
			// try each numbered store in turn until one accepts the record
			while (r.start<MAX_STORAGE_LOCATIONS) {
				if (r.start!=oldIndex && (r.start>=fullFlags.length || fullFlags[r.start]==false)) {
					r.end=addRecord(r.start,bytes,len);
					// A store that still has no records after a failed add stops the search,
					// leaving end at 0 so the entry is dropped below.
					if (r.end>0||getRecordCount(r.start)==0) break;
				}
				r.start++;
			}
			// Every store refused the record; the entry is dropped, a new one again and an existing
			// one with its old record already deleted, so the index never points at missing data.
			if (r.end==0) {
				final SymbolRef x=(SymbolRef)entries.remove(path);
				if (x!=null) keys.removeObject(x.name);
				if (newEntry==false) scheduleFlush();
				handleError(r.start,new RecordStoreFullException("no more space"),true);
			} else {
				scheduleFlush();
			}
		}
	}





	/**
	 * Names are normalised before storing, so "\dir\a.txt" becomes "dir/a.txt". Both the zip
	 * reader and the given stream are closed even if an entry fails.
	 */
	public final void importZip(final InputStream inp) throws IOException {
		final ZipReader zr=new ZipReader(inp);
		try {
			String entryName;
			while ((entryName=zr.readNextEntryName())!=null) {
				byte[] data=zr.readEntry();
				entryName=entryName.replace('\\','/');
				if (entryName.startsWith("/")) entryName=entryName.substring(1);
				store(entryName,data);
			}
		} finally {
			zr.close();
			MiscUtils.closeQuietly(inp);
		}
	}






	public final void remove(final String path) {
		synchronized (this) {
			checkOpen();
			final SymbolRef r=(SymbolRef)entries.remove(path);
			if (r!=null) {
				keys.removeObject(r.name);
				// Deleting the last record of a store also deletes that store, see deleteRecord.
				deleteRecord(r.start,r.end);
				scheduleFlush();
			}
		}
	}






	/**
	 * Each store is closed before deletion because RMS refuses to delete an open record store.
	 * Store names are looked up without creating aliases, and the alias is dropped afterwards, so
	 * a later open gets a fresh one.
	 */
	public final void clear() {
		synchronized (this) {
			checkOpen();
			entries.clear();
			keys.clear();
			for (int i=0;i<=maxIndex;i++) {
				try {
					closeStore(i);
					RecordStore.deleteRecordStore(toStoreName(name,false)+"."+i);
				} catch (RecordStoreException rse) {};
			}
			removeNameMapping(name);
			// Store 0 went with the index record, so the empty index is added again as its record 1
			// before an entry can take that record.
			loaded=false;
			saved=false;
			flush();
			loaded=true;
		}
	}





	public final int size() {
		synchronized (this) {
			checkOpen();
			return entries.size();
		}
	}





	/**
	 * Sums the bytes used by stores 0 through maxIndex; stores that do not exist add nothing.
	 */
	public final int getSize() {
		synchronized (this) {
			checkOpen();
			int size=0;
			for (int i=0;i<=maxIndex;i++) {
				try {
					final RecordStore rs=openStore(i,false);
					if (rs!=null) size+=rs.getSize();
				} catch(RecordStoreException rse) {};
			}
			return size;
		}
	}





	// Estimates the space left, assuming each store not yet created gets as much as the last one.
	public final int getAvailableSize() {
		synchronized (this) {
			checkOpen();
			int result=0;
			for (int i=0;i<=maxIndex;i++) {
				try {
					final RecordStore rs=openStore(i,false);
					if (rs!=null) {
						int size=rs.getSizeAvailable();
						int total=rs.getSize()+size;
						result+=size;
						if (i==maxIndex) {
							// Example: maxIndex 2 and a last store using 1000 bytes with 3000 free
							// gives total 4000, so (32-1-2)*4000 = 116000 is added.
							result+=(MAX_STORAGE_LOCATIONS-1-maxIndex)*total;
						}
					}
				} catch(RecordStoreException rse) {};
			}
			return result;
		}
	}





	public final boolean hasKey(final String key) {
		synchronized (this) {
			checkOpen();
			return entries.containsKey(key);
		}
	}





	/**
	 * Returns null for an unknown key or an unreadable record. A successful lookup moves the key
	 * to the end of the use order.
	 */
	public final byte[] getBytes(final String key) {
		synchronized (this) {
			checkOpen();
			final SymbolRef r=(SymbolRef)entries.get(key);
			if (r!=null) {
				keys.add(keys.removeObject(r.name));
				return readRecord(r.start,r.end);
			} else return null;
		}
	}





	public final DataReader openStream(final String key) {
		final byte[] bytes=getBytes(key);
		// An empty record is treated like a missing one.
		if (bytes!=null && bytes.length>0) {
			return DataReader.wrap(new ByteArrayInputStream(bytes));
		} else return null;
	}





	public final Value readJson(final String key) {
		final DataReader reader=openStream(key);
		if (reader!=null) {
			try {
				return Value.readFrom(reader);
			} catch (IOException ioe) {
				Logger.logError(key,ioe);
				// An entry that cannot be parsed is removed so later reads do not fail on it
				// again.
				remove(key);
				return null;
			}
		} else return null;
	}





	/**
	 * Returns a snapshot, so callers can iterate, and even change the store, after the lock is
	 * released.
	 */
	public final RingList copyKeys() {
		final RingList keys=new RingList();
		synchronized (this) {
			checkOpen();
			keys.addAll(this.keys);
		}
		return keys;
	}






	public final void close() {
		synchronized (this) {
			// The pending index is written before the stores are closed; flush does nothing once
			// open is false, so this order matters.
			flush();
			open=false;
			entries.clear();
			keys.clear();
			for (int i=0;i<=maxIndex;i++) closeStore(i);
			maxIndex=0;
			loaded=false;
			thread=null;
			notifyAll();
			synchronized (instances) {
				instances.removeObject(this);
			}
		}
	}





	/**
	 * When the listener can run, it gets the error text in slot 1 on an interpreter borrowed from
	 * the module manager and returned in the finally block. The store is closed in every case, so
	 * the next access reopens it.
	 */
	private void handleError(final int index, final RecordStoreException e, final boolean report) {
		if (report) {
			if (StackInterpreter.canRun(listener)) {
				final ModuleManager host=Suite.instance.getModuleManager();
				final StackInterpreter invocation=host.obtainInterpreter();
				try {
					invocation.setObject(1,e.toString());
					invocation.execute(listener);
				} finally {
					host.releaseInterpreter(invocation);
				}
			}
		}
		if (report) Logger.logLine(name+"["+index+"]: "+e);
		closeStore(index);
	}






	private void closeStore(final int i) {
		synchronized (this) {
			if (i<recordStores.length && recordStores[i]!=null) {
				try {
					recordStores[i].closeRecordStore();
				} catch(RecordStoreException rse) {
					Logger.logLine("closeStore("+i+"), RecordStoreException: "+rse.getMessage());
				} finally {
					// The slot is cleared even if closing fails, so openStore will try a fresh
					// open.
					recordStores[i]=null;
				}
			}
		}
	}






	private void closeIfTemporary(final int i) {
		if (autoFlush) closeStore(i);
	}






	/**
	 * Grows both arrays to i+4 when needed. maxIndex is raised before the open, so a failed open
	 * still counts. Without create, a missing store returns null with no report.
	 */
	private RecordStore openStore(final int i, final boolean create) {
		synchronized (this) {
			checkOpen();
			if (i>=recordStores.length) {
				final RecordStore[] v=new RecordStore[i+4];
				System.arraycopy(recordStores,0,v,0,recordStores.length);
				final boolean[] flags=new boolean[i+4];
				System.arraycopy(fullFlags,0,flags,0,fullFlags.length);
				recordStores=v;
				fullFlags=flags;
			}
			if (recordStores[i]==null) {
				try {
					maxIndex=Math.max(maxIndex,i);
					recordStores[i]=RecordStore.openRecordStore(toStoreName(name,true)+"."+i,create);
				} catch(RecordStoreNotFoundException e) {
					if (create) handleError(i,e,true);
				} catch(RecordStoreException e) {
					handleError(i,e,true);
				}
			}
			return recordStores[i];
		}
	}






	/**
	 * Returns 0 for a missing store or on error.
	 */
	private int getRecordCount(final int index) {
		try {
			final RecordStore store=openStore(index,false);
			if (store==null) return 0;
			else return store.getNumRecords();
		} catch(RecordStoreException rse) {
			handleError(index,rse,true);
			return 0;
		} finally {
			closeIfTemporary(index);
		}
	}






	/**
	 * Unknown record ids are ignored. Freeing a record clears the full flag, and removing the last
	 * record deletes the whole record store.
	 */
	private void deleteRecord(final int i, final int r) {
		try {
			final RecordStore rs=openStore(i,false);
			if (rs!=null) {
				rs.deleteRecord(r);
				fullFlags[i]=false;
				if (rs.getNumRecords()==0) {
					closeStore(i);
					RecordStore.deleteRecordStore(toStoreName(name,false)+"."+i);
				}
			}
		} catch(InvalidRecordIDException irie) {
		} catch(RecordStoreException e) {
			handleError(i,e,true);
		} finally {
			closeIfTemporary(i);
		}
	}





	/**
	 * Returns null for a missing store, a missing record or an error.
	 */
	private byte[] readRecord(final int index, final int recordIndex) {
		try {
			final RecordStore r=openStore(index,false);
			if (r!=null) {
				return r.getRecord(recordIndex);
			} else return null;
		} catch(InvalidRecordIDException irie) {
		} catch(RecordStoreException e) {
			handleError(index,e,true);
		} finally {
			closeIfTemporary(index);
		}
		return null;
	}






	/**
	 * Returns true only when the record was replaced. A full store is reported only for the index
	 * record (store 0, record 1); other entries are retried elsewhere by store.
	 */
	private boolean writeRecord(final int index, final int recordIndex, final byte[] bytes, final int len) {
		try {
			final RecordStore r=openStore(index,false);
			if (r!=null) {
				r.setRecord(recordIndex,bytes,0,len);
				return true;
			}
		} catch(InvalidRecordIDException irie) {
		} catch(RecordStoreFullException rsfe) {
			fullFlags[index]=true;
			handleError(index,rsfe,(index==0 && recordIndex==1));
		} catch(RecordStoreException rse) {
			handleError(index,rse,true);
		} finally {
			closeIfTemporary(index);
		}
		return false;
	}






	/**
	 * Returns the new record id, or 0 on failure. Fullness is not reported, since store goes on to
	 * the next store.
	 */
	private int addRecord(final int index, final byte[] bytes, final int len) {
		try {
			final RecordStore r=openStore(index,true);
			if (r!=null) {
				return r.addRecord(bytes,0,len);
			}
		} catch(InvalidRecordIDException irie) {
		} catch(RecordStoreFullException rsfe) {
			fullFlags[index]=true;
			handleError(index,rsfe,false);
		} catch(RecordStoreException rse) {
			handleError(index,rse,true);
		} finally {
			closeIfTemporary(index);
		}
		return 0;
	}





	// Strips a trailing ".<number>" from a record store name.
	private static String stripRecordIndex(final String name) {
		// Examples: "abc.3" gives "abc"; "abc.x" and "abc.-1" come back unchanged.
		final int i=name.lastIndexOf('.');
		if (i==-1) return name;
		try {
			if (Integer.parseInt(name.substring(i+1))<0) return name;
		} catch(Exception e) {
			return name;
		}
		return name.substring(0,i);
	}








	/**
	 * Appends a random non-negative int to baseName, for example "tmp" and 12345 give "tmp12345",
	 * and retries until no existing record store maps back to that name. Since nameMap holds
	 * aliases in both directions, an alias maps back to its long name.
	 */
	public static RmsStore createStore(final String baseName) {
		final Random rng=(Random)Suite.instance.getService(4);
		while (true) {
			final int key=rng.nextInt(Integer.MAX_VALUE);
			final String name=baseName+key;
			boolean found=false;
			final String[] names=RecordStore.listRecordStores();
			if (names!=null) {
				for (int i=0;i<names.length;i++) {
					final String fullName=toStoreName(stripRecordIndex(names[i]),false);
					if (fullName.equals(name)) {
						found=true;
						break;
					}
				}
			}
			if (found==false) return getInstance(name,false);
		}
	}






	public static RmsStore open(final String name) {
		return getInstance(name,false);
	}






	/**
	 * Returns the registered instance when one exists, in which case the autoFlush argument has no
	 * effect.
	 */
	public synchronized static RmsStore getInstance(final String name, final boolean autoFlush) {
		synchronized (instances) {
			for (int i=0,len=instances.size;i<len;i++) {
				final RmsStore inst=(RmsStore)instances.get(i);
				if (name.equals(inst.name)) return inst;
			}
		}
		return new RmsStore(name,autoFlush);
	}





	/**
	 * Builds a new instance directly, without getInstance's lookup; the constructor registers it.
	 */
	public final DataSource reopen() {
		return new RmsStore(name,autoFlush);
	}






	/**
	 * fullName is the name before aliasing. Every numbered store that maps back to it is deleted,
	 * and the alias is dropped only if at least one deletion worked.
	 */
	public static void deleteStore(final String fullName) {
		final String[] names=RecordStore.listRecordStores();
		if (names!=null) {
			boolean deleted=false;
			for (int i=0;i<names.length;i++) {
				final String name=stripRecordIndex(names[i]);
				final String fullName2=toStoreName(name,false);
				if (fullName2.equals(fullName)) {
					try {
						RecordStore.deleteRecordStore(names[i]);
						deleted=true;
					} catch (RecordStoreException rse) {};
				}
			}
			if (deleted) removeNameMapping(fullName);
		}
	}





	public static boolean exists(final String fullName) {
		final String[] names=RecordStore.listRecordStores();
		if (names!=null) {
			for (int i=0;i<names.length;i++) {
				final String name=stripRecordIndex(names[i]);
				final String fullName2=toStoreName(name,false);
				if (fullName2.equals(fullName)) return true;
			}
		}
		return false;
	}






	/**
	 * With null prefixes every record store is deleted. Prefixes are matched against names after
	 * mapping aliases back. Aliases are removed only after all deletions.
	 */
	public static void deleteAllExcept(final String[] prefixes) {
		final String[] names=RecordStore.listRecordStores();
		if (names!=null) {
			final String[] deleted=new String[names.length];
			for (int i=0,len=names.length;i<len;i++) {				
				boolean except=false;
				if (prefixes!=null) {
					final String name=toStoreName(stripRecordIndex(names[i]),false);
					for (int k=0;k<prefixes.length;k++) {
						if (name.startsWith(prefixes[k])) {
							except=true;
							break;
						}
					}
				}
				if (except==false) {
					try {
						RecordStore.deleteRecordStore(names[i]);
						deleted[i]=names[i];
					} catch (RecordStoreException rse) {};
				}
			}
			for (int i=0,len=deleted.length;i<len;i++) {				
				if (deleted[i]!=null) {
					removeNameMapping(stripRecordIndex(deleted[i]));
				}
			}
		}
	}





	/**
	 * Opens every record store on the device by its raw name and adds up the bytes each uses.
	 */
	public static int getTotalSize() {
		int size=0;
		final String[] names=RecordStore.listRecordStores();
		if (names!=null) {
			for (int i=0,len=names.length;i<len;i++) {
				try {
					final RecordStore rs=RecordStore.openRecordStore(names[i],false);
					if (rs!=null) {
						size+=rs.getSize();
						rs.closeRecordStore();
					}
				} catch (RecordStoreException rse) {};
			}
		}
		return size;
	}






	public static void closeAll() {
		final RingList cl;
		synchronized (instances) {
			// Works on a copy because close removes each instance from the registry.
			cl=new RingList(instances);
		}
		for (int i=0;i<cl.size;i++) {
			final RmsStore k=(RmsStore)cl.get(i);
			k.close();
		}
	}







	// Returns the alias of a store name; with createAlias set, names longer than 28 characters get a new alias.
	private synchronized static String toStoreName(final String name, final boolean createAlias) {
		loadNameMap();
		String mapped=(String)nameMap.get(name);
		// Example alias: "@", the last 10 characters, "~" and a random int. That leaves room for a
		// ".31" suffix within the 32-character MIDP limit on record store names.
		if (createAlias && mapped==null && name.length()>28) {
			final int keyLength=10;
			final String s=name.substring(name.length()-keyLength);
			final String prefix="@"+s+"~";
			final Random rng=(Random)Suite.instance.getService(4);
			while (true) {
				final int key=rng.nextInt(Integer.MAX_VALUE);
				final String name2=prefix+key;
				if (nameMap.get(name2)==null) {
					mapped=name2;
					nameMap.put(name,mapped);
					nameMap.put(mapped,name);
					saveNameMap();
					break;
				}
			}
		}
		return mapped!=null ? mapped : name;
	}





	/**
	 * Removes both directions of the mapping, then saves the map.
	 */
	private synchronized static void removeNameMapping(final String name) {
		loadNameMap();
		final String key=(String)nameMap.remove(name);
		if (key!=null) {
			nameMap.remove(key);
			saveNameMap();
		}
	}





	private static void loadNameMap() {
		if (nameMap==null) {
			// nameMap is assigned before the map store is opened. That store's own load calls
			// toStoreName, which then finds an empty, non-null map instead of loading it again.
			nameMap=new Hashtable();
			final String mapName="@namemap";
			nameMapStore=RmsStore.getInstance(mapName,false);
			final RingList keys=nameMapStore.copyKeys();
			for (int i=0,len=keys.size;i<len;i++) {
				final String k=(String)keys.get(i);
				final String v=MiscUtils.bytesToString(nameMapStore.getBytes(k),"UTF-8");
				nameMap.put(k,v);
			}
		}
	}





	/**
	 * First removes stored keys no longer in the map, then writes only pairs that are missing or
	 * changed.
	 */
	private static void saveNameMap() {
		if (nameMapStore.isClosed()) {
			final String mapName="@namemap";
			nameMapStore=RmsStore.getInstance(mapName,false);
		}
		final RingList keys=nameMapStore.copyKeys();
		for (int i=0,len=keys.size;i<len;i++) {
			final String k=(String)keys.get(i);
			if (nameMap.get(k)==null) nameMapStore.remove(k);
		}
		for (final Enumeration en=nameMap.keys();en.hasMoreElements();) {
			final String k=(String)en.nextElement();
			final String v=(String)nameMap.get(k);
			if (nameMapStore.hasKey(k)==false || v.equals(MiscUtils.bytesToString(nameMapStore.getBytes(k),"UTF-8"))==false) {
				nameMapStore.store(k,MiscUtils.stringToBytes(v,"UTF-8"));
			}
		}
	}





	/**
	 * Returns the previous listener so a caller can restore it.
	 */
	public final synchronized QueuedTask setListener(final QueuedTask listener) {
		final QueuedTask oldListener=this.listener;
		this.listener=listener;
		return oldListener;
	}


}
