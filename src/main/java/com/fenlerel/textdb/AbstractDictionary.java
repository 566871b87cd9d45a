/*
 * Base for file-backed dictionaries: holds the file name and a tab separator with its compiled
 * pattern, and open and close do nothing unless overridden.
 */
package com.fenlerel.textdb;

import java.io.IOException;
import java.util.regex.Pattern;

public abstract class AbstractDictionary {
	protected String separator = "\t";
	protected String filename;
	Pattern separatorPattern = Pattern.compile(separator);
	
	public AbstractDictionary(String filename) {
		this.filename = filename;
	}

	public void close() throws IOException {}
	public void open() throws IOException {}
}
