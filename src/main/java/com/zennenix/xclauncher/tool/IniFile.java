package com.zennenix.xclauncher.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ini file of [section] headers and key=value lines. save() writes every line back as it was
 * read, but for the values that set() changed or added.
 */
public class IniFile {
	private File mFile;
	private String mLineEnd = "\n";
	private List<String> mLines = new ArrayList<String>();

	public IniFile(File file) {
		mFile = file;
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			if (text.contains("\r\n")) {
				mLineEnd = "\r\n";
			}
			if (!text.isEmpty()) {
				mLines.addAll(Arrays.asList(text.split("\r?\n")));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of key in section, or null.
	 */
	public Object get(String section, String key) {
		int index = find(section, key);
		if (index < 0) {
			return null;
		}
		String line = mLines.get(index);
		return line.substring(line.indexOf('=') + 1).trim();
	}

	public void set(String section, String key, String value) {
		int index = find(section, key);
		if (index >= 0) {
			mLines.set(index, key + "=" + value);
			return;
		}
		// A new key goes after the last line of its section; a new section goes at the end.
		int end = -1;
		String current = null;
		for (int i = 0; i < mLines.size(); i++) {
			String line = mLines.get(i).trim();
			current = sectionOf(line, current);
			if (section.equals(current) && !line.isEmpty()) {
				end = i;
			}
		}
		if (end < 0) {
			mLines.add("[" + section + "]");
			end = mLines.size() - 1;
		}
		mLines.add(end + 1, key + "=" + value);
	}

	public void save() {
		StringBuilder text = new StringBuilder();
		for (String line : mLines) {
			text.append(line).append(mLineEnd);
		}
		try (OutputStream out = new FileOutputStream(mFile)) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Index of the key=value line of key in section, or -1.
	 */
	private int find(String section, String key) {
		String current = null;
		for (int i = 0; i < mLines.size(); i++) {
			String line = mLines.get(i).trim();
			current = sectionOf(line, current);
			if (section.equals(current) && line.indexOf('=') > 0
					&& line.substring(0, line.indexOf('=')).trim().equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The name of the section that a [name] line opens, else current.
	 */
	private static String sectionOf(String line, String current) {
		if (line.startsWith("[") && line.endsWith("]")) {
			return line.substring(1, line.length() - 1).trim();
		}
		return current;
	}
}
