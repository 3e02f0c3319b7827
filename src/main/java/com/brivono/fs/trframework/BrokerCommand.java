/*
 * Builds one outgoing broker command as a byte sequence. All constructors except the raw-bytes one
 * fix the command and reply ids and write the command id as the first byte. The write methods then
 * append fields at the current length, growing the backing array when needed. toByteArray returns
 * only the bytes written so far.
 */
package com.brivono.fs.trframework;

class BrokerCommand
{
	private byte[] buffer = new byte[1024];
	
	private int length = 0;
	
	/**
	 * Example: with 1023 of 1024 bytes used, a 4-byte write needs 1027, so the array grows to
	 * max(2048, 1027) = 2048 and the used bytes are copied over.
	 */
	private void ensureCapacity(int needed)
	{
		if (length + needed > buffer.length)
		{
			// Grow by doubling, but never less than what the write needs
			int newSize = Math.max(buffer.length * 2, length + needed);
			
			byte[] buffer2 = new byte[newSize];
			
			ByteUtil.copy(buffer, 0, buffer2, 0, length);
			
			buffer = buffer2;
		}
	}
	
	/**
	 * Returns the first length bytes. If slicing throws or yields null, an empty array is returned
	 * instead, so callers never get null.
	 */
	byte[] toByteArray()
	{
		byte[] data = null;
		
		try
		{
			data = ByteUtil.slice(buffer, 0, length);
		}
		catch (Exception e)
		{
			Logger2.warn(getClass(), "data", e);
		}
		
		if (data == null)
			data = new byte[0];
		
		return data;
	}
	
	void writeUnsignedByte(int value)
	{
		ensureCapacity(1);
		
		// length advances by the count the put helper returns, so the next write starts right
		// after this one.
		length += ByteUtil.putUnsignedByte(buffer, length, value);
	}
	
	void writeShort(int value, int wordLength)
	{
		ensureCapacity(2);
		
		length += ByteUtil.putShort(wordLength, buffer, length, value);
	}
	
	void writeLong(long value, int wordLength)
	{
		ensureCapacity(4);
		
		length += ByteUtil.putLong(wordLength, buffer, length, value);
	}
	
	void writeByte(byte value)
	{
		ensureCapacity(1);
		
		length += ByteUtil.putByte(buffer, length, value);
	}
	
	void writeBytes(byte[] bytes)
	{
		ensureCapacity(bytes.length);
		
		length += ByteUtil.copy(bytes, 0, buffer, length, bytes.length);
	}
	
	BrokerCommand(BrokerCommandId commandId)
	{
		this(commandId, commandId);
	}
	
	BrokerCommand(BrokerCommandId commandId, BrokerCommandId ackErrorId)
	{
		fromTypes = false;
		
		this.commandId = commandId.value;
		
		// With BrokerCommandId values, the ack and the expected reply both take the command id;
		// only the error reply id can differ.
		ackId = commandId.value;
		
		this.ackErrorId = ackErrorId.value;
		
		expectedId = commandId.value;
		
		writeUnsignedByte(this.commandId);
		
		Logger2.log(getClass(), "ctor", "Creating broker command, commandId: " + commandId + ", ackErrorId: " + ackErrorId);
	}
	
	BrokerCommand(NextGenProtocol.TypeMsg commandId, NextGenProtocol.TypeMsg ackErrorId, int expectedId)
	{
		fromTypes = true;
		
		this.commandId = commandId.getNumber();
		
		// Here the ack and error ids both come from the second type, and the expected id is passed
		// in separately.
		ackId = ackErrorId.getNumber();
		
		this.ackErrorId = ackId;
		
		this.expectedId = expectedId;
		
		writeUnsignedByte(this.commandId);
		
		Logger2.log(getClass(), "ctor", "Creating broker command, commandId: " + this.commandId + ", ackErrorId: " + this.ackErrorId);
	}
	
	/**
	 * If the copy is null or empty, the ids and length keep their default 0. A leading ReadMemory
	 * byte switches the error id to ReadMemoryError.
	 */
	BrokerCommand(byte[] commandBytes)
	{
		Logger2.log(getClass(), "ctor", "Creating raw broker command: " + ArgumentValidator.bytesToHex(commandBytes));
		
		buffer = ByteUtil.copyOf(commandBytes);
		
		if (buffer != null && buffer.length > 0)
		{
			fromTypes = false;
			
			commandId = buffer[0];
			
			expectedId = commandId;
			
			ackErrorId = commandId;
			
			length = buffer.length;
		}
		
		if (commandId == BrokerCommandId.ReadMemory.value)
			ackErrorId = BrokerCommandId.ReadMemoryError.value;
		
		ackId = commandId;
	}
	
	int commandId;
	
	int ackErrorId;
	
	public int ackId;
	
	int expectedId;
	
	boolean fromTypes;
}
