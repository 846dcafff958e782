/*
 * Lists the artists from Song.getArtistCursor. Tapping one broadcasts Datos.BBArtistDetailIr
 * carrying its "idArtist". The list is rebuilt on every onResume and whenever a Datos.BBActualizar
 * broadcast arrives. The receiver for that broadcast is registered in onResume and removed in
 * onDestroy. Each rebuild closes the cursor it replaces.
 */
package com.quabeza.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quabeza.radio.adapter.ArtistCursorAdapter;
import com.quabeza.radio.logica.Song;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Utilidades;

public class ArtistFragment extends Fragment implements View.OnClickListener {

	/**
	 * Runs on the main thread, as it is registered without a handler, so it can replace the list
	 * adapter directly.
	 */
	private BroadcastReceiver BCActualizar = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent bufferIntent) {
			recargarLista();
		}
	};

	/**
	 * Only the idArtist of the tapped row's Song is used.
	 */
	AdapterView.OnItemClickListener clickList = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Cursor cursor = (Cursor) lvArtist.getAdapter().getItem(position);
			Song song = Song.cursorToObj(cursor);
			sendBBArtistDetail(song.idArtist);
		}

	};

	private FragmentActivity activity;

	private Cursor cursor;
	private ListView lvArtist;

	/**
	 * Keeps registerBC and unregisterBC from registering twice or unregistering a receiver that is
	 * not registered.
	 */
	private boolean mBufferRegistered;
	private boolean random;

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBC();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	/**
	 * Only finds the list here; it is filled later in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_artist, container, false);
		activity = this.getActivity();

		cargarElementos(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		recargarLista();
		registerBC();
	}

	private void registerBC() {
		// Registered once, though onResume comes again after every pause.
		if (mBufferRegistered) {
			return;
		}
		try {
			activity.registerReceiver(BCActualizar, new IntentFilter(Datos.BBActualizar));
			mBufferRegistered = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public; failures are printed rather than thrown, so onDestroy always goes on to close the
	 * cursor.
	 */
	public void unregisterBC() {
		try {
			if (mBufferRegistered) {
				activity.unregisterReceiver(BCActualizar);
				mBufferRegistered = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void recargarLista() {
		// Closes the cursor it replaces; onDestroy closes the last one.
		if (cursor != null) {
			cursor.close();
		}
		cursor = Song.getArtistCursor(activity);
		ArtistCursorAdapter adapter = new ArtistCursorAdapter(activity, cursor,
				R.layout.item_artist);
		// A new adapter is built for each new cursor instead of swapping the cursor into the old
		// one.
		lvArtist.setAdapter(adapter);
		lvArtist.setOnItemClickListener(clickList);
	}

	/**
	 * The receiver for this action is expected to open the detail screen for idArtist.
	 */
	private void sendBBArtistDetail(long idArtist) {
		Intent bufferIntent = new Intent(Datos.BBArtistDetailIr);
		bufferIntent.putExtra("idArtist", idArtist);
		activity.sendBroadcast(bufferIntent);
	}

	private void cargarElementos(View v) {
		lvArtist = v.findViewById(R.id.lvArtist);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// random comes from Utilidades and is passed back when an item is selected.
		random = Utilidades.onCreateOptionsMenu(activity, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return Utilidades.onOptionsItemSelected(activity, item, random);
	}

	@Override
	public void onClick(View v) {

	}

}
