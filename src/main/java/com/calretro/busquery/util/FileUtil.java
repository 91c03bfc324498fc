/*
 * Reads and writes whole text files.
 */
package com.calretro.busquery.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil{
	public static void writeFile(String path,String text) throws IOException{
		// Creates or overwrites the file with UTF-8 bytes.
		Files.write(Paths.get(path), text.getBytes("UTF-8"));
	}
	
	public static String read(String path,String charsetName) throws IOException{
		// A missing file throws IOException.
		return new String(Files.readAllBytes(Paths.get(path)),charsetName);
	}
}
