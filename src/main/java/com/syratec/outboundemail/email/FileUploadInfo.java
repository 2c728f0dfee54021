package com.syratec.outboundemail.email;

import com.syratec.foundation.utility.JSONUtil;

import org.json.JSONObject;

public class FileUploadInfo {

	private String origFileName;
	private String diskFileName;
	
	/**
	 * Both names are read from JSON keys spelled like the fields, so renaming a key here changes
	 * the expected input.
	 */
	public FileUploadInfo(JSONObject jsonObj) {
		
		this.origFileName = JSONUtil.getString(jsonObj, "origFileName");
		this.diskFileName = JSONUtil.getString(jsonObj, "diskFileName");
	}
	
	/**
	 * origFileName stays null with this constructor.
	 */
	public FileUploadInfo(String diskFileName) {
		this.diskFileName = diskFileName;
	}

	public FileUploadInfo() {
		
	}

	public String getOrigFileName() {
		return origFileName;
	}

	public void setOrigFileName(String origFileName) {
		this.origFileName = origFileName;
	}

	public String getDiskFileName() {
		return diskFileName;
	}

	public void setDiskFileName(String diskFileName) {
		this.diskFileName = diskFileName;
	}

	@Override
	public String toString() {
		return "FileUploadInfo [origFileName=" + origFileName + ", diskFileName=" + diskFileName + "]";
	}

	
}
