/*
 * Extracts the first entry of a zip file, whatever its stored name, to folder/name, and supplies
 * the copy loop Descargar also uses.
 */
package com.quabeza.radio.utilidades;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/**
 * Writes the archive's entry to folder/name.
 */
public class Descomprimir {
	private String zipPath;
	private String folder;
	private String name;

	public Descomprimir(String zipPath, String folder, String name) {
		this.zipPath = zipPath;
		this.folder = folder;
		this.name = name;
	}

	public void unzip() throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
			// An archive with no entries fails here, before any output file is created.
			if (zin.getNextEntry() == null) {
				throw new IOException("empty archive " + zipPath);
			}
			try (OutputStream out = new FileOutputStream(folder + "/" + name)) {
				copy(zin, out);
			}
		}
	}

	/**
	 * Copies in 8 KB reads until end of stream; neither stream is closed here.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
