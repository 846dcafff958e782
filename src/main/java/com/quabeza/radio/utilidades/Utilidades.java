/*
 * Static helpers shared by the screens of the radio app. They cover network checks, HTTP client
 * setup, app and device info, the private "Preference" SharedPreferences file, time and percentage
 * formatting, the options menu and an exit interstitial ad. The menu pair works as a unit:
 * onCreateOptionsMenu adds items by title and returns the stored random flag, and
 * onOptionsItemSelected recognises items by those same titles and receives that flag back to
 * toggle it. Every preference reader and writer here targets the same file, whether through a
 * Context or the App singleton.
 */
package com.quabeza.radio.utilidades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quabeza.radio.R;
import com.quabeza.radio.TabsPager;
import com.quabeza.radio.logica.Song;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class Utilidades
{

	/**
	 * getActiveNetworkInfo gives null when no network is active. The resulting exception is
	 * caught, so that case reports false.
	 */
	public static boolean isConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}

	}


	/**
	 * Only packages with a launchable activity count, since the check is whether a launch intent
	 * exists.
	 */
	public static boolean isAppInstalled(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		Intent mIntent = pm.getLaunchIntentForPackage(packageName);
		return mIntent != null;
	}
	/**
	 * Same "Preference" file as the Context overloads below, reached through the App singleton
	 * instead of a passed Context.
	 */
	public static SharedPreferences getPreference()
	{
		return App.getInstance().getApplicationContext().getSharedPreferences("Preference", Context.MODE_PRIVATE);
	}
	/**
	 * Both the connection and socket timeouts are 3500 ms, text is UTF-8 over HTTP/1.1, and
	 * Expect: 100-continue is turned off.
	 */
	public static HttpParams getHttpParameters()
	{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3500);
		HttpConnectionParams.setSoTimeout(httpParameters, 3500);
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 3500);
		httpParameters.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		httpParameters.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		return httpParameters;
	}
	/**
	 * Setting the default verifier on HttpsURLConnection changes it for the whole process, not
	 * only for the returned client. Only https on port 443 is registered, and
	 * SingleClientConnManager lets the client hold one connection at a time.
	 */
	public static DefaultHttpClient  getHttpClientSecure()
	{
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		SingleClientConnManager mgr = new SingleClientConnManager(getHttpParameters(), registry);
		return new DefaultHttpClient(mgr, getHttpParameters());
	}
	/**
	 * Gives "APP_NAME - versionName", or "" when the package info cannot be read. getVersionAPP
	 * below gives the bare version name, with "0" as its fallback.
	 */
	public static String getVAPP(Context context) 
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			String versionName = info.versionName;
			Log.v("versionName", Datos.APP_NAME+" - " + versionName);
			return Datos.APP_NAME+" - " + versionName;

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	public static String getVersionAPP(Context context) 
	{
		try
		{
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
			Log.v("versionName", versionName);
			return versionName;

		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}
	/**
	 * Upper-cased language code, such as "EN". getPaisIdioma puts the country first, as in "US -
	 * EN".
	 */
	public static String getIdioma()
	{
		return Locale.getDefault().getLanguage().toUpperCase();
	}
	public static String getPaisIdioma()
	{
		String pais=Locale.getDefault().getCountry().toUpperCase();
		String idioma=Locale.getDefault().getLanguage().toUpperCase();
		Log.v("pais_idioma", pais+" - "+idioma);
		return pais + " - " + idioma;
	}
	/**
	 * Uses the Wi-Fi MAC when it has at least 3 characters and getTempMac otherwise. If reading
	 * throws, whatever value was reached so far is returned, possibly "".
	 */
	public static String getMac(Context context)
	{
		String macAddr="";
		try 
		{ 
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddr = wifiInf.getMacAddress(); 
			if (macAddr==null) {
				macAddr=getTempMac(context);
			
			} else if (macAddr.length()<3) {
				macAddr=getTempMac(context);
			}
			Log.i("MAC", "direccion=" + macAddr); 
	
		} 
		catch (Exception e)
		{
			e.printStackTrace();	
		}
	
		return macAddr; 
	}
	/**
	 * Reads the "mac" string preference. When it holds fewer than 3 characters, the current time
	 * in milliseconds is used instead. This method does not save that value, so each such call
	 * gives a different one.
	 */
	public static String getTempMac(Context context)
	{
		String macAddr = getPreference(context,"mac",false);
		if (macAddr.length()<3){
			macAddr=""+System.currentTimeMillis();
		}
		return macAddr; 
	}
	public static String getModel()
	{
		String name = Build.MANUFACTURER+" - "+ Build.MODEL;
		Log.v("model", name);
		return name;
	}
	public static String getAndroidV()
	{
		String AndroidVersion = Build.VERSION.RELEASE;
		Log.v("AndroidVersion", AndroidVersion);
		return AndroidVersion;  //version
	}
	/**
	 * commit writes at once and reports the result, while setPreference below uses apply, which
	 * writes in the background.
	 */
	public static void setPrefRandom(Context context,boolean value)
	{
		SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("random", value);
		editor.commit();
	}

	/**
	 * Random mode counts as on unless it has been stored as off.
	 */
	public static boolean getPrefRandom(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("random", true);
	}

	public static void setPreference(Context context,boolean value,String name)
	{
		SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		editor.putBoolean(name, value);
		editor.apply();
	}
	public static void setPreference(Context context,String value,String name)
	{
		SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		editor.putString(name, value);
		editor.apply();
	}
	public static boolean getPreference(Context context,String name)
	{
		SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		return prefs.getBoolean(name, false);
	}
	/**
	 * The boolean only selects this String overload; its value is unused, and a missing key gives
	 * "".
	 */
	public static String getPreference(Context context,String name,boolean bool)
	{
		SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		return prefs.getString(name, "");
	}
	/**
	 * Integer percent of pos in tam, capped at 100. With tam 200, pos 50 gives 25 and pos 300
	 * gives 100. A tam of 0 or less gives 0 without dividing.
	 */
	public static int getPorcentaje( long pos, long tam) 
	{
		int c=0;
		if (tam>0l)
		{
			try
			{
				c=(int) ((100l*pos)/tam);
				if (c>=100) c=100;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return c;
	}
	/**
	 * Milliseconds to mm:ss with two-digit padding: 125000 becomes 125 s, so "02:05". At 100
	 * minutes or more the minutes take three digits.
	 */
	public static String toMin(int duration) 
	{
		int duracion= duration/1000;
		int min=(duracion /60);
		int sec= (duracion % 60 );
		String minString, secString;

		minString=min<10?"0"+min:""+min;
		secString=sec<10?"0"+sec:""+sec;
				
		return minString+":"+secString;
	}
	/**
	 * The accept button opens the store page of the package named in R.string.new_package. It
	 * tries the market scheme first and the web page when no app handles that scheme.
	 */
	public static void showInfoDialog(final Activity activity, String msg)
	{
		AlertDialog dialogInfo = new AlertDialog.Builder(activity).create();
		dialogInfo.setTitle(activity.getString(R.string.app_name));
		dialogInfo.setMessage(msg);
		dialogInfo.setIcon(android.R.drawable.ic_dialog_info);
		dialogInfo.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String newPackageNameComplete=activity.getString(R.string.new_package);
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newPackageNameComplete)));
				} catch (ActivityNotFoundException ex) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + newPackageNameComplete)));
				}
			}
		});
		dialogInfo.show();
	}
	/**
	 * Items are recognised by their lower-cased title, so these strings must match the ones given
	 * in onCreateOptionsMenu. random is the current state: the stored new state is its opposite,
	 * and random_p is the icon for on. Only items without a matching title fall back to the item
	 * id. Any exception is logged, and true is always returned.
	 */
	public static boolean onOptionsItemSelected(final Activity activity, MenuItem item, boolean random){
		// Click en menu options		
		String nomItem = item.getTitle().toString().toLowerCase();
		try{
			if(nomItem.equals("minimize")){
				activity.finish();
				
			}else if (nomItem.equals(activity.getString(R.string.random).toLowerCase())){ //RANDOM
				if (random){
					item.setIcon(activity.getResources().getDrawable(R.drawable.random));	
					Utilidades.setPrefRandom(activity,false);
				}else{
					item.setIcon(activity.getResources().getDrawable(R.drawable.random_p));
					Utilidades.setPrefRandom(activity,true);
				}
				// the menu is made again, so each fragment gets the new state back
				activity.invalidateOptionsMenu();
			}else if(nomItem.equals("share")){					
				Intent fb = new Intent(android.content.Intent.ACTION_SEND);
				fb.setType("text/plain");
				fb.putExtra(android.content.Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+Datos.packageNameComplete);
				activity.startActivity(Intent.createChooser(fb, "Share with"));	
			}else if(nomItem.equals(activity.getString(R.string.rate).toLowerCase())){				
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Datos.packageNameComplete)));
				} catch (ActivityNotFoundException ex) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Datos.packageNameComplete)));
					}	
					
			}else if(nomItem.equals(activity.getString(R.string.email).toLowerCase())){
				// A mailto URI limits the choice to email apps. When none is installed, a toast is
				// shown instead.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","contact@mail.example", null));
				try { 
					activity.startActivity(intent);
				}catch(ActivityNotFoundException e) {
					Toast.makeText(activity,"Email Error",Toast.LENGTH_SHORT).show();
				}
			}
			else{
			int id = item.getItemId();
			switch (id) {

				case android.R.id.home: {
					activity.onBackPressed();

				}
				break;

			}
			}
		}catch(Exception e){
		Log.d("EXCEPTION", e.getMessage());
	}		
			return true;
			
		}
	/**
	 * Adds five items identified only by title. minimize and rate always sit in the action bar,
	 * the others only when there is room. Returns the stored random flag, which the caller passes
	 * back to onOptionsItemSelected.
	 */
	public static boolean onCreateOptionsMenu(Context context, Menu menu){
			
		boolean random = Utilidades.getPrefRandom(context);									
		MenuItem item1,item2,item3,item4,item5;

		item1 = menu.add("minimize");
		item1.setIcon(R.drawable.bg_p);
		MenuItemCompat.setShowAsAction(item1, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item2 = menu.add(context.getString(R.string.rate));
		item2.setIcon(R.drawable.rate);
		MenuItemCompat.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item3 = menu.add("share");
		item3.setIcon(R.drawable.share);
		MenuItemCompat.setShowAsAction(item3, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item4 = menu.add(context.getString(R.string.email));
		item4.setIcon(android.R.drawable.ic_dialog_email);
		MenuItemCompat.setShowAsAction(item4, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item5 = menu.add(context.getString(R.string.random));
		item5.setIcon(random ? R.drawable.random_p : R.drawable.random);
		MenuItemCompat.setShowAsAction(item5, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return random;
		
	}

	/**
	 * Picks an artist id from APP_NAME, ignoring case, with 0 for any other name, then loads it
	 * through Song.getArtist.
	 */
	public static Song getDefaultArtist(Context ctx){
		long id=0;
		if (Datos.APP_NAME.toLowerCase().equals("thunder"))id=72;
		else if (Datos.APP_NAME.toLowerCase().equals("classical"))id=4;
		else if (Datos.APP_NAME.toLowerCase().equals("techno"))id=13;
		return Song.getArtist(ctx,id);

	}

	/**
	 * True when the lower-cased path contains the filter with apostrophes removed. The filter is
	 * tried as is, then with its spaces replaced by "-", "_", nothing or "%20", so "red hot" also
	 * matches "red_hot".
	 */
	public static boolean isUrl(String path,String filter){
		boolean sw=false;
		String url = path.toLowerCase(Locale.getDefault());
		filter=filter.toLowerCase(Locale.getDefault()).replace("'","");
		sw = url.contains(filter); //direct
		if (!sw)sw = url.contains(filter.replace(" ","-")); //cambio espacios por guiones
		if (!sw)sw = url.contains(filter.replace(" ","_")); //cambio espacios por barra baja
		if (!sw)sw = url.contains(filter.replace(" ",""));
		if (!sw)sw = url.contains(filter.replace(" ","%20"));
		return sw;
	}

	/**
	 * Shared across calls. It stays null on SDK FROYO or older, where startInterstitialExit does
	 * nothing.
	 */
	public static   PublisherInterstitialAd interstitialExit;
	/**
	 * Creates and configures the ad only once, then requests a new load on every call, so a later
	 * call refreshes the ad already held.
	 */
	public static void startInterstitialExit(final TabsPager main){
		boolean continuar=false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			if (interstitialExit ==null){
				interstitialExit = new PublisherInterstitialAd(main);
				interstitialExit.setAdUnitId(main.getString(R.string.intersicial));
				interstitialExit.loadAd(new PublisherAdRequest.Builder().build());
			}

			continuar=true;
		}
		if(continuar){
			PublisherAdRequest adRequestInter = new PublisherAdRequest.Builder().build();
			interstitialExit.loadAd(adRequestInter);
		}
	}
	/**
	 * Edits the shared "Preference" file. Nothing is saved until the caller commits or applies.
	 */
	public static SharedPreferences.Editor getEditor() {
		SharedPreferences prefs = Utilidades.getPreference();
		return prefs.edit();
	}
	/**
	 * Any occurrence of "https" in URL_HOME_DIR selects the secure client. Otherwise a plain
	 * client with the same parameters is returned.
	 */
	public static DefaultHttpClient getHttpClient(){
		return (!Datos.URL_HOME_DIR.contains("https")) ? new DefaultHttpClient(getHttpParameters()) : getHttpClientSecure();
	}
}
