/*
 * Carries the details of one uploaded file as plain mutable fields: an upload id, a size, two
 * flags, and an original and an on-disk name. The constructors differ only in which names they
 * fill, and callers set the rest through setters.
 */
package com.syratec.text.common;

import com.syratec.foundation.utility.JSONUtil;

import org.json.JSONObject;

public class FileUploadInfo {

	private String uploadId;
	private long fileSize;
	private boolean inline;
	private boolean chatTranscriptIcon;
	private String origFileName;
	private String diskFileName;
	
	/**
	 * Both names are read from JSON keys spelled like the fields, so renaming a key here changes
	 * the expected input.
	 */
	public FileUploadInfo(JSONObject jsonObj) {
		
		// Only the two names come from the JSON; uploadId, fileSize and both flags keep their
		// defaults (null, 0, false) until set.
		this.origFileName = JSONUtil.getString(jsonObj, "origFileName");
		this.diskFileName = JSONUtil.getString(jsonObj, "diskFileName");
	}
	
	/**
	 * origFileName stays null with this constructor.
	 */
	public FileUploadInfo(String diskFileName) {
		this.diskFileName = diskFileName;
	}

	/**
	 * Every field starts at its default, so getters return null, 0 or false until a setter runs.
	 */
	public FileUploadInfo() {
		
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public boolean isChatTranscriptIcon() {
		return chatTranscriptIcon;
	}

	public void setChatTranscriptIcon(boolean chatTranscriptIcon) {
		this.chatTranscriptIcon = chatTranscriptIcon;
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
		// Leaves out uploadId, size and flags, so two infos with equal names print the same.
		return "FileUploadInfo [origFileName=" + origFileName + ", diskFileName=" + diskFileName + "]";
	}

	
}
