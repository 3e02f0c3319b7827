/*
 * Loads, saves and edits StorageFile records kept in a DatabaseManager, turning StorageException
 * into FileException or FileOperationException. Opening a file reads the stored record and
 * rebuilds a StorageFile through fromBytes, keeping the result in one of two single-entry caches,
 * primary and secondary. saveFile, writeBlock and writeBlockWide serialize with
 * StorageFile.toBytes, store the bytes, then re-read any cached file with the same name so the
 * cache matches the store. deleteFile instead drops both caches. Block reads go only to the
 * in-memory object and never touch the store.
 */
package com.telmerex.mobile.sdk.file2;

import android.content.Context;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.storage3.DatabaseManager;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;
import com.telmerex.mobile.sdk.storage3.StorageException;
import com.telmerex.mobile.sdk.errors.MessageException;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileObjectManager 
{	
	private DatabaseManager fileStore;
	
	/**
	 * When false, openPrimaryFile may answer from primaryFile without a store read; nothing in
	 * this class changes it.
	 */
	private static boolean primaryCacheDisabled = false;
	/**
	 * Set to true and never changed in this class, so openSecondaryFile always reads the store,
	 * though it still records its result in secondaryFile.
	 */
	private static boolean secondaryCacheDisabled = true;
	
	private Context context;

	/**
	 * Last file returned by openPrimaryFile; re-read after writes to the same name and cleared by
	 * initialize, deleteFile and clearPrimaryCache.
	 */
	private StorageFile primaryFile;
	private StorageFile secondaryFile;

	
	public FileObjectManager(Context ctx){
		this.context		=	ctx;
		this.fileStore=new DatabaseManager(ctx);
	}
	
	
	public void initialize(PluginSecurityCategory secCat) throws FileManagerInitException{
	// Only the primary cache is dropped here; a StorageException from configure becomes
	// FileManagerInitException with the cause kept.
	try{	
		// init store
		fileStore.configure(secCat);
		// reset primary file
		primaryFile=null;
		}catch(StorageException e){
			throw new FileManagerInitException("Error during File Object Manager init", e);
		}
	}
	
	
	
	
	
	/**
	 * The cached object is returned only when caching is on, reload is false and its name equals
	 * fileId. Otherwise the record's counter becomes the revision, its footer the bytes to parse,
	 * and its secondary id the bound name. A missing record is raised as StorageException so it
	 * leaves as FileOperationException, while a FileException from fromBytes passes through
	 * unwrapped.
	 */
	public StorageFile openPrimaryFile(FileIdentifier fileId,boolean reload) throws FileException{
		try {
			if ((primaryCacheDisabled == false) && (reload == false) && primaryFile!=null 
					&& primaryFile.getFileName().equals(fileId))
				return primaryFile;

			
			
				ProtectedRecord fileData = fileStore.getEntry(fileId);
				
				if (fileData != null) {

					primaryFile = StorageFile.fromBytes(fileData.getCounter(),fileData.getFooter(), fileData.getSecondaryId());
					return primaryFile;
				}else{
					throw new StorageException("File not found");
				}
				
			
			
		} catch (StorageException e) {
			throw new FileOperationException(e);

		}
	}
	
	
	
	
	
	
	/**
	 * After this, the next open of either kind reads from the store.
	 */
	public void clearAllCaches(){
		this.clearSecondaryCache();
		this.clearPrimaryCache();
	}
	
	public void clearSecondaryCache(){
		secondaryFile=null;
	}
	
	public void clearPrimaryCache(){
		primaryFile=null;
	}
	
	/**
	 * Like resetStore, compactStore, createStore and closeStore, this is a single store call, with
	 * any StorageException wrapped as FileException; none of them touch the caches.
	 */
	public void syncStore() throws FileException{
		try {
			fileStore.open();
		} catch (StorageException e) {
			throw new FileException(e);
		}
		
	}
	
	public void resetStore() throws FileException{
		try{
			fileStore.beginTransaction();
		} catch (StorageException e) {
			throw new FileException(e);
		}
	}
	
	public void closeStore(){
		fileStore.release();
	}
	
	
	
	public void compactStore() throws FileException{
		try {
			fileStore.flush();
		} catch (StorageException e) {
			throw new FileException(e);
		}
	}
	
	/**
	 * Catches every Exception, not only StorageException, and returns the store's list unchanged.
	 */
	public ArrayList listFiles() throws FileException{
		try {
			return fileStore.listFiles();
		} catch (Exception e) {
			throw new FileException(e);
		}
	}
	
	public void createStore() throws FileException{
		
		try {
			fileStore.clearAll();
		} catch (StorageException e) {
			throw new FileException(e);
		}
		
	}
	
	/**
	 * Forces a store read, so the cached object is replaced by a fresh one; a read failure
	 * propagates to the writing method.
	 */
	private void reloadPrimaryIfMatching(FileIdentifier id) throws FileException{
		if(primaryFile!=null && primaryFile.getFileName().equals(id)){
			openPrimaryFile(id, true);
		}
	}
	
	
	private void reloadSecondaryIfMatching(FileIdentifier id) throws FileException{
		if(secondaryFile!=null && secondaryFile.getFileName().equals(id)){
			openSecondaryFile(id, true);
		}
	}
	
	/**
	 * A null b1 gives false even when b2 is also null; otherwise Arrays.equals decides, so a null
	 * b2 also gives false.
	 */
	public boolean bytesEqual(byte[] b1,byte[] b2) {
	        if (b1 == null) return false;
	        return Arrays.equals(b1, b2);
	}
	
	
	/**
	 * The parsed object is neither saved nor cached; a JSONException passes through unwrapped.
	 */
	public StorageFile parseFile(JSONObject fileObject, FileIdentifier bindName)
			throws FileException, JSONException, FileIdException {
		StorageFile f=null;

		try {
			f = StorageFile.fromJson(fileObject,bindName);

		} catch (FileIdException e) {
			throw new FileException(e);
		} catch (MessageException e) {
			throw new FileException(e);
		}
		
		
		
		return f;
	}
	
	
	public void saveFile(StorageFile f) throws FileException {
		
		try {
			
			
			// The precondition is recomputed before serializing, so the stored bytes carry one
			// that matches their data.
			f.refreshPrecondition();
			byte[] fileBytes= StorageFile.toBytes(f);
			
			fileStore.saveEntry(f.getFileName(), f.getBoundName(), fileBytes);
			
			// Cached copies with this name are re-read so they reflect the stored version rather
			// than the caller's object.
			invalidateCachesFor(f.getFileName());
		} catch (StorageException e) {
			throw new FileException(e);
		}
	}
	
	
	public StorageFile openSecondaryFile(FileIdentifier fileId,boolean reload) throws FileException{
		try {
			if ((secondaryCacheDisabled == false) && (reload == false) && secondaryFile!=null 
					&& secondaryFile.getFileName().equals(fileId))
				return secondaryFile;

			ProtectedRecord fileData = fileStore.getEntry(fileId);

			if (fileData != null) {
				secondaryFile = StorageFile.fromBytes(fileData.getCounter(),fileData.getFooter(), fileData.getSecondaryId());
				return secondaryFile;
			}else{
				throw new StorageException("File not found");
			}
			
		} catch (StorageException e) {
			throw new FileOperationException(e);

		}
	}
	
	/**
	 * Single call to fileStore.shutdown; the caches are left as they are.
	 */
	public void removeAll() throws FileOperationException {
		
		try{
			fileStore.shutdown();
			
		}catch(StorageException e){
			throw new FileOperationException(e);
		}
	
	}

	private void invalidateCachesFor(FileIdentifier id) throws FileException{
		reloadPrimaryIfMatching(id);
		reloadSecondaryIfMatching(id);
	}
	
	public void deleteFile(FileIdentifier fileId) throws FileOperationException {
		try {
			fileStore.deleteEntry(fileId);
			// Both caches are dropped even if they hold other files, so no cached object can
			// outlive its deleted record.
			clearAllCaches();

			
		} catch (StorageException e) {
			throw new FileOperationException(e);
		}
	}
	
	/**
	 * The object is edited in memory first, so a range error leaves the store untouched; the store
	 * update is keyed with the object's revision. Even when writeRange finds the bytes unchanged
	 * and returns early, the store is still written.
	 */
	public void writeBlock(StorageFile sFile, int offset, byte[] data) throws FileException{
		
		sFile.writeRange(offset, data);

		
		try {
			fileStore.updateEntry(sFile.getRevision(),sFile.getFileName(), sFile.getBoundName(), StorageFile.toBytes(sFile));
		} catch (StorageException e) {
			throw new FileException(e);
		}
		
		invalidateCachesFor(sFile.getFileName());
		
		
	}

	
	/**
	 * Same steps as writeBlock but saved through saveEntryWithId; writeRange still casts the
	 * offset to int.
	 */
	public void writeBlockWide(StorageFile sFile, long offset, byte[] data) throws FileException{
		
		sFile.writeRange(offset, data);
		
		try {
			fileStore.saveEntryWithId(sFile.getRevision(),sFile.getFileName(), sFile.getBoundName(), StorageFile.toBytes(sFile));
		} catch (StorageException e) {
			throw new FileException(e);
		}
		
		invalidateCachesFor(sFile.getFileName());
		
	}
	
	
	
	/**
	 * Served from the object's in-memory data; the store is not read.
	 */
	public byte[] readBlock(StorageFile sFile, int offset,int length) throws FileException{
		
		
		return sFile.readRange(offset, length);
		
		
	}
	
	
}
