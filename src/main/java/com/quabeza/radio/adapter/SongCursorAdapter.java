/*
 * Binds one song per row to its title, play count, rating count and rating bar. mostrarArtista,
 * fixed for the life of the adapter, decides whether the artist line is shown or hidden with the
 * title made smaller.
 */
package com.quabeza.radio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quabeza.radio.R;
import com.quabeza.radio.logica.Song;

public class SongCursorAdapter extends CursorAdapter {
	private int layout;
	private boolean mostrarArtista;

	public SongCursorAdapter(Context context, Cursor c, int layout, boolean mostrarArtista) {
		// autoRequery is false, so the owner must supply a new cursor when the data changes.
		super(context, c, false);
		this.layout = layout;
		this.mostrarArtista=mostrarArtista;
	}

	public void bindView(View view, Context context, Cursor c) {
		TextView tvSongItem = view.findViewById(R.id.tvSongItem);
		TextView tvArtistItem = view.findViewById(R.id.tvArtistItem);
		TextView tvSongsPlays = view.findViewById(R.id.tvSongsPlays);
		RatingBar rbSong = view.findViewById(R.id.rbSong);
		TextView tvNumRatings = view.findViewById(R.id.tvNumRatings);
		Song song = Song.cursorToObj(c);
		// Visibility is set in both branches because rows are reused. The title style is changed
		// only when the artist is hidden, which is safe because mostrarArtista never changes for
		// this adapter.
		if(mostrarArtista){
			tvArtistItem.setVisibility(View.VISIBLE);
			tvArtistItem.setText(song.nomArtist);
		}else{
			tvArtistItem.setVisibility(View.GONE);
			// Size 11 is in scaled pixels.
			tvSongItem.setTypeface(null,Typeface.NORMAL);
			tvSongItem.setTextSize(11);
		}
		tvSongItem.setText(song.nomSong);
		// Concatenating with "" turns the int into text; passing the int alone would call the
		// setText overload that takes a string resource id.
		tvSongsPlays.setText(""+song.played);
		tvNumRatings.setText(""+song.numRating);
		rbSong.setProgress(song.rating);
	}

	public View newView(Context context, Cursor c, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		bindView(v, context, c);
		return v;
	}
	
}
