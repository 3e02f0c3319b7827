package com.telmerex.mobile.sdk.neonfile;

import com.telmerex.mobile.sdk.api.types.NeonSubFile;

public class NeonSubFileImpl implements NeonSubFile {
	private long lcProjectId;
	private byte[] fileId = new byte[0];

	@Override
	public long getLcProjectId()
	{
		return this.lcProjectId;
	}

	public void setLcProjectId(long lcProjectId)
	{
		this.lcProjectId = lcProjectId;
	}

	@Override
	public byte[] getFileId()
	{
		return this.fileId.clone();
	}

	public void setFileId(byte[] fileId)
	{
		this.fileId = fileId.clone();
	}
}
