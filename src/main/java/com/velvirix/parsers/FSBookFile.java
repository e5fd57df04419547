/*
 * Reads a book from the file system by directory and file name, joined with the platform
 * separator. The constructor opens the file once for the base class's encoding detection, and
 * getInputStream opens a fresh stream on the same path for every later read.
 */
package com.velvirix.parsers;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@SuppressLint("DefaultLocale")
public class FSBookFile extends aBookFile {
	public FSBookFile(String fname, String current_dir, int checkTypeFile, String enc) throws FileNotFoundException {
		super(new FileInputStream(current_dir + File.separator + fname), checkTypeFile, enc);
		this.file_name = fname;
		this.dir_name = current_dir;
	}
	public FSBookFile(File file, int checkTypeFile, String enc) throws FileNotFoundException {
		this(file.getName(), file.getParent(), checkTypeFile, enc);
	}
	private String file_name;
	private String dir_name;
	@Override
	protected InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(dir_name + File.separator + file_name);
	}
}
