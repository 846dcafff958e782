/*
 * Holds one stream or song picked from a PLS playlist that is read as an INI file. readFile takes
 * NumberOfEntries from the playlist section, then songPicker draws a random FileN key together
 * with its TitleN. Paths are stored with spaces turned into %20, so both the constructor and the
 * picker go through setSongPath.
 */
package com.quabeza.radio.utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Random;

import org.ini4j.Ini;

public class PlsParser {
	private int entries;
	private String songName;
	private String songPath;

	public PlsParser(String path) {
		entries = 0;
		songName = "";
		songPath = "";
		setSongPath(path);
	}

	public void songPicker(Ini config) {
		int min = Math.min(1, entries), max = entries;
		Random rand = new Random();
		// Keys start at File1, so nextInt(max - min + 1) + min gives 1..entries: with entries = 3,
		// the key is File1 to File3. An empty playlist draws 0, and there is no File0.
		int randomNum = rand.nextInt((max - min) + 1) + min;
		String f = config.get("playlist", "File" + randomNum);
		if (f == null) {
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			if (f.equals("")) {
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else
				setSongPath(f);
			songName = config.get("playlist", "Title" + randomNum);
		}
	}

	public int getEntries() {
		return entries;
	}

	public void setEntries(int entries) {
		this.entries = entries;
	}

	public void setSongName(String name) {
		// A null name falls back to the stored path up to its first ".mp3".
		songName = (name == null) ? songPath.split("\\.mp3")[0] : name;
	}

	public String getSongPath() {
		return songPath;
	}

	/**
	 * Splits on single spaces and joins the pieces with %20, so "my song.mp3" becomes
	 * "my%20song.mp3". split drops trailing empty pieces, so trailing spaces vanish rather than
	 * becoming %20.
	 */
	public void setSongPath(String songPath) {
		String[] nameArr = songPath.split(" ");
		String noSpace = "";
		for (int i = 0; i < nameArr.length; i++) {
			if ((nameArr.length - 1) == i)
				noSpace += nameArr[i];
			else if (nameArr.length == 1)
				noSpace += nameArr[i];
			else
				noSpace += nameArr[i] + "%20";

		}
		this.songPath = noSpace;
	}

	private void readFile(BufferedReader file) {
		try {
			Ini config = new Ini(file);
			this.entries = Integer.parseInt(config.get("playlist", "NumberOfEntries"));
			this.songPicker(config);
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
}
