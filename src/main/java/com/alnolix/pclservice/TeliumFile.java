/*
 * Serializable record of a file's name, path, size and directory flag, read through getters and
 * printed by a toString that omits null fields.
 */
package com.alnolix.pclservice;

import java.io.Serializable;

public class TeliumFile implements Serializable {

	protected String name;
	protected String path;
	protected Integer size;
	protected Boolean directory;

	/**
	 * Used within the package; it leaves name and path null, sets size to 0 and marks the file as
	 * not a directory.
	 */
	TeliumFile() {
		this.name = null;
		this.path = null;
		this.size = 0;
		this.directory = false;
	}

	public TeliumFile(String name, String path, Integer size, Boolean directory) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.directory = directory;
	}

	public String getName() {
		return this.name;
	}

	public String getPath() {
		return this.path;
	}

	public Integer getSize() {
		return this.size;

	}

	public Boolean isDirectory() {
		return this.directory;
	}

	/**
	 * For example, name "a.txt", size 12 and path "/x" give "TeliumFile: a.txt (12 bytes) at /x".
	 */
	public String toString() {
		String str = "TeliumFile:";
		if (name != null) {
			str += " " + name;
		}
		if (size != null) {
			str += (" (" + size + " bytes)");
		}
		if (path != null) {
			str += (" at " + path);
		}
		return str;
	}
}
