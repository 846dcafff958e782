/*
 * Shows every song, most played first, in a list backed by a database cursor, and re-queries that
 * list in onResume and whenever a Datos.BBActualizar broadcast arrives. onCreateView must run
 * before onResume, because recargarLista needs both the activity and lvSongs that it sets. The
 * receiver is registered on the first onResume and removed only in onDestroy. Tapping a row
 * broadcasts Datos.BBSong with the tapped song's id and artist id 0. Options-menu handling is
 * passed to Utilidades, which returns the random flag that is later passed back when a menu item
 * is picked.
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
import android.widget.Toast;

import com.quabeza.radio.adapter.SongCursorAdapter;
import com.quabeza.radio.logica.Song;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Utilidades;

public class SongFragment extends Fragment implements View.OnClickListener {
	private FragmentActivity activity;
	/**
	 * Taken from the "num" argument, or 1 when the fragment was created without arguments.
	 */
	private int mNum;/* num de fragmen */
	private boolean mBufferRegistered;
	private Cursor cursor;
	private ListView lvSongs;
	/**
	 * Set by Utilidades.onCreateOptionsMenu and passed back to Utilidades.onOptionsItemSelected,
	 * so a menu pick sees the flag from when the menu was built.
	 */
	public boolean random;

	public void onDestroy() {
		super.onDestroy();
		unregisterBC();
		if (cursor != null)
			cursor.close();
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_artist, container, false);
		activity = getActivity();
		cargarElementos(v);
		return v;
	}

	public void onResume() {
		super.onResume();
		recargarLista();
		registerBC();
	}
	/**
	 * The adapter still holds this closed cursor until the next onResume calls recargarLista,
	 * which opens a new cursor and attaches a new adapter.
	 */
	public void onPause() {
		super.onPause();
		if (cursor != null)
			cursor.close();
	}

	private void recargarLista() {
		// Artist id 0 means no artist filter, so every song is listed, most played first. The
		// cursor it replaces is closed.
		if (cursor != null)
			cursor.close();
		cursor = Song.getSongsArtistCursor(activity, 0);
		SongCursorAdapter adapter = new SongCursorAdapter(activity, cursor, R.layout.item_song, true);
		// A new adapter is built on every reload, with mostrarArtista true, so each row also shows
		// its artist name.
		lvSongs.setAdapter(adapter);
		lvSongs.setOnItemClickListener(clickList);
	}

	private void registerBC() {
		// Registered once, though onResume comes again after every pause.
		if (mBufferRegistered)
			return;
		// On failure the flag stays false, so the next onResume tries to register again.
		try {
			activity.registerReceiver(BCActualizar, new IntentFilter(Datos.BBActualizar));
			mBufferRegistered = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unregisterBC() {
		try {
			// The flag guard lets both onDestroy and outside callers call this method without
			// unregistering twice.
			if (mBufferRegistered) {
				activity.unregisterReceiver(BCActualizar);
				mBufferRegistered = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver BCActualizar = new BroadcastReceiver() {
		public void onReceive(Context context, Intent bufferIntent) {
			recargarLista();
		}
	};

	private void sendBB(long id) {
		Intent bufferIntent = new Intent(Datos.BBSong);
		bufferIntent.putExtra("idSong", id);
		// Artist 0 is sent as a long, the same type as idSong.
		bufferIntent.putExtra("idArtist", 0L);
		activity.sendBroadcast(bufferIntent);

	}

	private void cargarElementos(View v) {
		lvSongs = v.findViewById(R.id.lvArtist);
	}

	@Override
	public void onClick(View vista) {
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		random = Utilidades.onCreateOptionsMenu(getActivity().getApplicationContext(), menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return Utilidades.onOptionsItemSelected(activity, item, random);
	}

	AdapterView.OnItemClickListener clickList = new  AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// CursorAdapter.getItem moves the shared cursor to this position, and cursorToObj
			// reads that current row.
			Cursor c = (Cursor) lvSongs.getAdapter().getItem(position);
			Song song = Song.cursorToObj(c);
			Toast.makeText(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT).show();
			sendBB(song.idSong);
		}
	};
}
