package com.quabeza.radio.utilidades;

import com.quabeza.radio.BuildConfig;

/**
 * The app's constants: flavour, broadcast actions and server addresses.
 */
public class Datos {
	public static final String APP_NAME = BuildConfig.FLAVOR;
	// genre word appended to a picture search
	public static final String TYPE = APP_NAME.toLowerCase();
	public static final String packageNameComplete = BuildConfig.APPLICATION_ID;

	// prefix of the broadcast actions
	public static final String packageN = "com.quabeza.radio";
	public static String BBActualizar = packageN + ".ActualizarTask";
	public static final String BBService = packageN + ".MyService";
	public static final String BBRating = packageN + ".Rating";
	public static final String BBArtistDetail = packageN + ".ArtistDetail";
	public static final String BBArtistDetailIr = packageN + ".ArtistDetailIr";
	public static final String BBSong = packageN + ".Song";

	// server base, the "radio.server" setting points it elsewhere
	public static final String URL_HOME_DIR = System.getProperty("radio.server",
			"https://radio.example/radio/");
	public static final String URL_ACTUALIZAR = URL_HOME_DIR + "actualizar";
	// folder that holds radio.sqlite.zip
	public static final String URL_SQLITE = URL_HOME_DIR + "sqlite/";
	public static final String URL_RATINGS = URL_HOME_DIR + "ratings";
	public static final String URL_STATISTICS = URL_HOME_DIR + "statistics";
}
