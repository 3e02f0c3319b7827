/*
 * Holds one stored file in memory: identity, sizes, RF interface flags, key hashes, keys, data and
 * a precondition. Instances come only from fromJson or fromBytes, since the constructor is
 * private, and toBytes writes the fixed layout fromBytes reads, appending a CRC for version 1.
 * readRange and writeRange work on 16-byte pages inside the existing data, and each write that
 * changes bytes recomputes the precondition through ByteUtils. Equality and hash code use the file
 * name alone.
 */
package com.telmerex.mobile.sdk.file2;

import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.errors.MessageException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageFile {
	/**
	 * -1 until parsed; fromJson always sets 3, fromBytes takes the header value, and toBytes
	 * writes it back.
	 */
	private int version=-1;
	private byte fileType=-1;
	/**
	 * storageFlags and the four access codes are only copied from header bytes 3 to 7 and written
	 * back unchanged; fromJson leaves them 0.
	 */
	private byte storageFlags=0;

	private short accessCodeA=0;
	private short accessCodeB=0;
	private short accessCodeC=0;
	private short accessCodeD=0;
	
	
	/**
	 * fileName is the identity used by equals and hashCode; boundName is the name the object was
	 * loaded under, compared against fileName by setBoundName.
	 */
	private FileIdentifier fileName=null;
	private FileIdentifier boundName=null;
	/**
	 * Logical size, kept within 0xFFFFFFFF because it is serialized as an unsigned 32-bit field;
	 * fromJson also requires it to be no larger than physicalSize.
	 */
	private long fileSize=0;
	
	/**
	 * Each hash and key is 16 bytes and keyDeriveInfo is 4, checked in fromJson and sliced at
	 * fixed offsets in fromBytes; the getters hand out copies.
	 */
	private byte[] hashK2ARO=new byte[16];
	private byte[] hashK2ARW=new byte[16];
	private byte[] hashK2AWO=new byte[16];
	private byte[] hashK2E=new byte[16];

	private byte[] keyDeriveInfo=new byte[4];

	private byte[] keyRO=new byte[16];
	private byte[] keyRW=new byte[16];
	private byte[] keyWO=new byte[16];
	
	private int preconditionLength=0;
	
	/**
	 * Size of fileData as recorded in the header; fromBytes uses it to size the data slice,
	 * fromJson sets it from the decoded data length.
	 */
	private long physicalSize=0;
	private byte[] fileData=new byte[0];
	private byte[] precondition=new byte[0];
	
	/**
	 * Set once parsing succeeds; toBytes refuses objects where it is still false.
	 */
	private boolean valid = false;
	private boolean modified= false;
	private boolean smallFile=false;
	private boolean preconditionPresent=false;	
	
	/**
	 * physicalSize capped to the int range, used by fromBytes as the data slice length.
	 */
	private int dataLength;
	
	private boolean reserved=false;
	private boolean nameMatches=false;
	
	/*
	 * RFflags:
	 * 1 : BLE
	 * 2 : HCE
	 * 
	 */
	private int rfFlags=0;
	/**
	 * Store counter passed into fromBytes and handed back by FileObjectManager on updates;
	 * fromJson leaves it 0.
	 */
	private long revision=0;
	
	private StorageFile(){}
	
	/**
	 * Set only by writeRange, and only when the written bytes differ from the old ones.
	 */
	private synchronized void markModified(){
		this.modified=true;
	}
	
	public final long getPhysicalSize(){
		return this.physicalSize;
	}
	
	public final long getRevision() {
		return this.revision;
	}
	
	public final long getFileSize(){
		return this.fileSize;
	}
	
	public final byte getFileType(){
		return this.fileType;
	}
	
	public final FileIdentifier getFileName(){
		return this.fileName;
	}
	
	/**
	 * Two objects with equal file names are equal whatever their data, and hashCode follows the
	 * same rule.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj) return true;
	    if (obj == null || getClass() != obj.getClass()) return false;

	    StorageFile o = (StorageFile) obj;
	    return getFileName().equals(o.getFileName());
	  }
	
	public final RfInterfaces getRfInterfaces(){
		// Bit 1 feeds the first three arguments and bit 2 the fourth; for rfFlags 2 this gives
		// false, false, false, true.
		return new RfInterfaces(((this.rfFlags&1)==1),((this.rfFlags&1)==1),((this.rfFlags&1)==1),((this.rfFlags&2)==2));
	}
	
	public final byte[] getHashK2E(){
		return this.hashK2E.clone();
	}
	
	public final byte[] getHashK2ARO(){
		return this.hashK2ARO.clone();
	}
	
	@Override
	public int hashCode() {
		return this.fileName==null?0:this.fileName.hashCode();
	}
	
	public final byte[] getHashK2ARW(){
		return this.hashK2ARW.clone();
	}
	public final byte[] getHashK2AWO(){
		return this.hashK2AWO.clone();
	}
	public final byte[] getKeyDeriveInfo(){
		return this.keyDeriveInfo.clone();
	}
	
	public final FileIdentifier getBoundName(){
		return this.boundName;
	}
	public final byte[] getPrecondition(){
		return this.precondition.clone();
	}
	public final byte[] getKeyRO(){
		return this.keyRO.clone();
	}
	public final byte[] getKeyRW(){
		return this.keyRW.clone();
	}
	public final byte[] getKeyWO(){
		return this.keyWO.clone();
	}
	
	
	public final boolean hasPrecondition(){
		return this.preconditionPresent;
	}
	
	public final boolean isSmallFile(){
		return this.smallFile;
	}
	
	public final boolean isNameMatching(){
		return this.nameMatches;
	}
	
	
	/**
	 * Recomputes from the current data and marks the precondition present, so a file loaded
	 * without one gains one here. If ByteUtils fails, the exception becomes FileException and the
	 * old precondition and its length stay in place.
	 */
	public final void refreshPrecondition() throws FileException{
		
		try {
			this.precondition=ByteUtils.computePrecondition(this.fileData);
		} catch (Exception e) {
			throw new FileException(e);
		}
	
		this.preconditionLength=this.precondition.length;
		this.preconditionPresent=true;
		
	}
	
	private static int readVersion(byte[] data) throws FileException{
	 try{
		 byte[] versionBytes=Arrays.copyOfRange(data, 0, 2);
		 return ((versionBytes[0]<<8)&0xFF)+versionBytes[1];
		 
	 }catch(ArrayIndexOutOfBoundsException | IllegalArgumentException e){
		 throw new FileException(e);
	}
	}
	
	/**
	 * nameMatches stays true for a null name or one equal to fileName; loading under a different
	 * identifier sets it false.
	 */
	public final void setBoundName(FileIdentifier name) {
		this.boundName=name;
		this.nameMatches=true;
		if(name==null)
			return;
		if(!name.equals(this.fileName))
			this.nameMatches=false;
	}
	
	/**
	 * Offset and length are cast to int and must be non-negative multiples of 16, with the length
	 * no more than physicalSize and the range inside fileData. Example: with 64 bytes of data,
	 * offset 32 and length 32 return bytes 32 to 63; offset 40 fails as unaligned, and offset 48
	 * with length 32 fails as out of range.
	 */
	public byte[] readRange(long offset, long length) throws FileException {
		int ofs = (int)offset;
		int len= (int)length;
		if(fileData==null){
			throw new FileException("Data is null..no valid object");
		}
		
		if (ofs < 0)
			throw new FileException("offset out of range");

		if (len < 0)
			throw new FileException("length out of range");

		if (ofs % 16 != 0)
			throw new FileException("offset not page aligned");
		if (len % 16 != 0)
			throw new FileException("Length not page aligned");

		if (len > this.physicalSize)
			throw new FileException("expected length (" + len + ") > file length (" + this.physicalSize + ")");

		if ((long) ofs + len > fileData.length)
			throw new FileException("range out of file data");

		byte[] dataOut = new byte[len];
		System.arraycopy(fileData, (int)ofs, dataOut, 0, dataOut.length);
		return dataOut;
	}

	/**
	 * Writes only inside the existing data and never extends it. Example: with 48 bytes of data, a
	 * 16-byte write at offset 32 is accepted and one at offset 48 is rejected.
	 */
	public void writeRange(long offset, byte[] data) throws FileException {
		int ofs=(int)offset;
		
		if(data==null){
			throw new FileException("Data is null..no valid object");
		}
		
		if (ofs < 0)
			throw new FileException("offset out of range");

		if (ofs % 16 != 0)
			throw new FileException("offset not page aligned");

		if (data.length % 16 != 0)
			throw new FileException("data is not page aligend");

		if (this.fileData == null || (long) ofs + data.length > this.fileData.length)
			throw new FileException("range out of file data");
		
		
		byte[] oldData=Arrays.copyOfRange(this.fileData, ofs, ofs+data.length);
		
		// An identical write returns here before markModified and refreshPrecondition, so the
		// object stays exactly as it was.
		if(Arrays.equals(data, oldData))
			return;
		
		markModified();
		System.arraycopy(data, 0, this.fileData, ofs, data.length);
		refreshPrecondition();
	}
	
	
	
	
	
	/**
	 * The last 4 bytes hold the CRC of everything before them, matching what toBytes appends for
	 * version 1; a mismatch throws FileException.
	 */
	private static boolean verifyChecksum(byte[] dataArray) throws FileException{
		int computedCheck = ByteUtils.computeCrc(Arrays.copyOfRange(dataArray, 0, dataArray.length-4));
		int dataCheck=ByteUtils.bytesToInt(Arrays.copyOfRange(dataArray, dataArray.length-4, dataArray.length));
		
		
		
		if(computedCheck!=dataCheck)throw new FileException("wrong crc value "+computedCheck);
		return true;
	}
	
	
	
	/**
	 * Builds a version 3 object; revision, storage flags and access codes stay 0. Sizes are
	 * checked so the object can be serialized: fileSize must fit 32 bits, fileType must not exceed
	 * 0xFF, and the data must be a multiple of 16 bytes and at least fileSize. Example: 32 data
	 * bytes pass with fileSize 20 but fail with fileSize 40. A missing precondition key yields an
	 * empty precondition marked absent.
	 */
	protected static StorageFile fromJson(JSONObject object,FileIdentifier boundTo) throws MessageException, FileException, JSONException, com.telmerex.mobile.sdk.model2.FileIdException{
		StorageFile sFile = new StorageFile();
		
		sFile.version=3;
		sFile.fileName=FileIdentifier.fromJson(object.getJSONObject("fileName"));
		sFile.setBoundName(boundTo);
		sFile.fileSize= object.getLong("fileSize");
		
		if(sFile.fileSize>0xFFFFFFFFL)throw new FileException("File size too large.");
		
		int fType=object.getInt("fileType");
		
		if(fType>0xFF)throw new FileException("File type too large.");
		sFile.fileType=(byte)(fType&0xFF);
		
		RfInterfaces interfaces=RfInterfaces.fromJson(object.getJSONObject("rfInterfaces"));
		
		
		sFile.rfFlags=0;
		// Only BLE and HCE are kept, as bits 1 and 2, the encoding getRfInterfaces reads back.
		if(interfaces.getBleHardware()) sFile.rfFlags|=1;
		if(interfaces.getHceHardware()) sFile.rfFlags|=2;
		
		
		sFile.hashK2ARO=ByteUtils.hexToBytes(object.getString("keyK2ROHash"));
		if(sFile.hashK2ARO==null || sFile.hashK2ARO.length!=16)throw new FileException("Key Hash K2ARO not valid");
		
		sFile.hashK2ARW=ByteUtils.hexToBytes(object.getString("keyK2RWHash"));
		if(sFile.hashK2ARW==null || sFile.hashK2ARW.length!=16)throw new FileException("Key Hash K2ARW not valid");
		
		sFile.hashK2AWO=ByteUtils.hexToBytes(object.getString("keyK2WOHash"));
		if(sFile.hashK2AWO==null || sFile.hashK2AWO.length!=16)throw new FileException("Key Hash K2AWO not valid");
		
		sFile.hashK2E=ByteUtils.hexToBytes(object.getString("keyK2EHash"));
		if(sFile.hashK2E==null || sFile.hashK2E.length!=16)throw new FileException("Key Hash K2E not valid");
		
		sFile.keyDeriveInfo=ByteUtils.hexToBytes(object.getString("keyDeriveInfo"));
		if(sFile.keyDeriveInfo==null || sFile.keyDeriveInfo.length!=4)throw new FileException("KDF not valid");
		
		
		sFile.keyRO=ByteUtils.hexToBytes(object.getString("keyRO"));
		if(sFile.keyRO==null || sFile.keyRO.length!=16)throw new FileException("Key RO not valid");
		
		sFile.keyRW=ByteUtils.hexToBytes(object.getString("keyRW"));
		if(sFile.keyRW==null || sFile.keyRW.length!=16)throw new FileException("Key RW not valid");
		
		sFile.keyWO=ByteUtils.hexToBytes(object.getString("keyWO"));
		if(sFile.keyWO==null || sFile.keyWO.length!=16)throw new FileException("Key WO not valid");
		
		
		sFile.fileData=ByteUtils.hexToBytes(object.getString("data"));
		if(sFile.fileData==null)throw new FileException("data not valid");
		
		sFile.physicalSize=sFile.fileData.length;
		if(sFile.physicalSize%16!=0)throw new FileException("The physical date size not page aligned.");
		if(sFile.physicalSize<sFile.fileSize)throw new FileException("The physical data size is smaller than the file size.");
		
		if(object.has("precondition")){
			sFile.preconditionPresent=true;
			sFile.precondition=ByteUtils.hexToBytes(object.getString("precondition"));
			if(sFile.precondition==null)throw new FileException("Precondition is found but not valid");
		}else{
			sFile.preconditionPresent=false;
			sFile.precondition=new byte[0];
		}
		
		sFile.preconditionLength=sFile.precondition.length;
		// smallFile is true for sizes up to 0xFFFF, that is 65535 bytes.
		sFile.smallFile= sFile.fileSize<=0xFFFF;
		sFile.valid=true;
		return sFile;
	}
	
	/**
	 * Parses the fixed layout: version at 0, type at 2, flags at 3, access codes at 4 to 7, name
	 * at 8 to 23, file size at 24, RF flags at 28, hashes and keys from 30 to 145, precondition
	 * length at 146, physical size at 150, then the data from 154 followed by the precondition.
	 * Any failure, including a FileException from the CRC check, is rewrapped in a new
	 * FileException.
	 */
	public static StorageFile fromBytes(long counter,byte[] dataArray,FileIdentifier boundWith) throws FileException {
		if(dataArray==null){
			throw new FileException("File data is null");
		}
		StorageFile sFile = new StorageFile();
		try{
			int version = readVersion(dataArray);
			byte archType = dataArray[2];
			
			// Only version 1 carries a CRC, and it is checked before the version range test.
			if(version==1){
				verifyChecksum(dataArray);
			}
			
			if((version>3)||(version<1))throw new FileException("Unknown Storage version "+version);
			
			
			sFile.revision=counter;
			sFile.version=version;
			sFile.fileType=archType;
			sFile.storageFlags=dataArray[3];
			
			sFile.accessCodeA=(short)dataArray[4];
			sFile.accessCodeB=(short)dataArray[5];
			sFile.accessCodeC=(short)dataArray[6];
			sFile.accessCodeD=(short)dataArray[7];
			
			
			byte[] fileId=Arrays.copyOfRange(dataArray, 8, 24);
			sFile.fileName=new FileIdentifier(fileId);
			
			
			
			// file size
			byte[] sizeBa=Arrays.copyOfRange(dataArray, 24, 28);
			sFile.fileSize=ByteUtils.bytesToUInt32(sizeBa);
			
			
			byte[] interfaces =Arrays.copyOfRange(dataArray, 28, 30);
			sFile.rfFlags= ByteUtils.bytesToUInt16(interfaces);
			
			
			
			// copy keys
			sFile.hashK2ARO=Arrays.copyOfRange(dataArray, 30, 46);
			sFile.hashK2ARW=Arrays.copyOfRange(dataArray, 46, 62);
			sFile.hashK2AWO=Arrays.copyOfRange(dataArray, 62, 78);
			sFile.hashK2E=Arrays.copyOfRange(dataArray, 78, 94);
			sFile.keyDeriveInfo=Arrays.copyOfRange(dataArray, 94, 98);// 4 bytes
			sFile.keyRO=Arrays.copyOfRange(dataArray, 98, 114);
			sFile.keyRW=Arrays.copyOfRange(dataArray, 114,130);
			sFile.keyWO=Arrays.copyOfRange(dataArray, 130, 146);
			
			// precondition length
			sFile.preconditionLength=ByteUtils.bytesToInt(Arrays.copyOfRange(dataArray, 146, 150));
			
			sFile.physicalSize=ByteUtils.bytesToUInt32(Arrays.copyOfRange(dataArray, 150, 154));
			sFile.setBoundName(boundWith);
			
			// physicalSize is an unsigned 32-bit value, so it is capped to the largest int before
			// serving as an array length.
			if(sFile.physicalSize>0x7FFFFFFFL){
				sFile.dataLength=0x7FFFFFFF;
			}else{
				sFile.dataLength=(int)sFile.physicalSize;
			}
			
			// Example: physicalSize 32 and preconditionLength 8 put the data at 154 to 185 and the
			// precondition at 186 to 193; a version 1 CRC after them is not copied.
			int data_ofs=154;
			int precond_ofs=data_ofs+sFile.dataLength;
			int last_ofs=precond_ofs+sFile.preconditionLength;
			
			// read data
			sFile.fileData=Arrays.copyOfRange(dataArray, data_ofs, precond_ofs);
			sFile.precondition=Arrays.copyOfRange(dataArray, precond_ofs, last_ofs);
			
			
			sFile.smallFile= sFile.fileSize<=0xFFFF;
			sFile.valid=true;
			
			return sFile;
		}catch(Exception e){
			throw new FileException(e);
		}
	}
	
	/**
	 * Writes fields in the same order and at the same offsets that fromBytes reads. Single-byte
	 * writes keep only the low 8 bits, so each access code fills exactly one byte. For version 1
	 * the CRC of everything written so far is appended last, as verifyChecksum expects.
	 */
	public static byte[] toBytes(StorageFile sFile) throws FileException {
		if(!sFile.valid)throw new FileException("Object not valid");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			
				bos.write(ByteUtils.uint16ToBytes(sFile.version));
				bos.write(sFile.fileType);
				bos.write(sFile.storageFlags);
				bos.write(sFile.accessCodeA);
				bos.write(sFile.accessCodeB);
				bos.write(sFile.accessCodeC);
				bos.write(sFile.accessCodeD);
				bos.write(sFile.fileName.toBytes());
				bos.write(ByteUtils.uint32ToBytes(sFile.fileSize));
				bos.write(ByteUtils.uint16ToBytes(sFile.rfFlags));
				
				bos.write(sFile.hashK2ARO);
				bos.write(sFile.hashK2ARW);
				bos.write(sFile.hashK2AWO);
				bos.write(sFile.hashK2E);
				
				bos.write(sFile.keyDeriveInfo);
				bos.write(sFile.keyRO);
				bos.write(sFile.keyRW);
				bos.write(sFile.keyWO);
				
				bos.write(ByteUtils.uint32ToBytes(sFile.preconditionLength));
				bos.write(ByteUtils.uint32ToBytes(sFile.physicalSize));
				
				bos.write(sFile.fileData);
				bos.write(sFile.precondition);
				
				if(sFile.version==1){
					byte[] dataArray=bos.toByteArray();
				byte[] crcOut = ByteUtils.uint32ToBytes(ByteUtils.computeCrc(dataArray));
				bos.write(crcOut);
				}
				
		} catch (Exception e) {
			throw new FileException(e);
		}
		
		return bos.toByteArray();
	}
	
	
}
