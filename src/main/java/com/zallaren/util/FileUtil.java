package com.zallaren.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileUtil {

	/**
	 * Writes the text to the file, after what it holds when append is true, else in its place.
	 */
	public static void writeToFile(File file, String text, boolean append) throws IOException {
		try (Writer writer = new FileWriter(file, append)) {
			writer.write(text);
		}
	}
}
