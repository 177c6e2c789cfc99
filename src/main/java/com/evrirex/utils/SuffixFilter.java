package com.evrirex.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for both the Swing file chooser and the AWT file dialog: it shows folders, so the
 * user can move between them, and files whose names end with one of the suffixes, ignoring case.
 */
public class SuffixFilter extends FileFilter implements FilenameFilter {

	private final String[] suffixes;
	private final String description;

	/**
	 * @param suffixes The accepted endings, e.g. ".htm", ".html"
	 * @param description The text the chooser shows for this filter, e.g. "*.htm, *.html"
	 */
	public SuffixFilter(String[] suffixes, String description) {
		this.suffixes = new String[suffixes.length];

		for (int i = 0; i < suffixes.length; i++) {
			this.suffixes[i] = suffixes[i].toLowerCase(Locale.ENGLISH);
		}

		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || hasSuffix(file.getName());
	}

	@Override
	public boolean accept(File dir, String name) {
		return hasSuffix(name) || new File(dir, name).isDirectory();
	}

	@Override
	public String getDescription() {
		return description;
	}

	private boolean hasSuffix(String name) {
		name = name.toLowerCase(Locale.ENGLISH);

		for (String suffix : suffixes) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}

		return false;
	}
}
