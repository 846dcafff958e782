/*
 * Fills artist rows with name, song count, total plays, rating count and rating, and picks a
 * picture for each row. The picture starts as the launcher icon. One special name, "drakot",
 * downloads a fixed image through Descargar. Otherwise a path cached by SearchImagesTask.picExists
 * is decoded from disk, and if there is none a new SearchImagesTask is started when fewer than 6
 * are running. newView binds right after inflating, so a new row is filled at once.
 */
package com.quabeza.radio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quabeza.radio.R;
import com.quabeza.radio.logica.Song;
import com.quabeza.radio.task.SearchImagesTask;
import com.quabeza.radio.utilidades.Descargar;

import java.io.File;

public class ArtistCursorAdapter extends CursorAdapter {
	private int layout;

	public ArtistCursorAdapter(Context context, Cursor c, int layout) {
		// The third argument is autoRequery true, so the adapter requeries its cursor when the
		// cursor reports a change.
		super(context, c, true);
		this.layout = layout;
	}

	public void bindView(View view, Context context, Cursor c) {
		TextView tvArtistItem = view.findViewById(R.id.tvArtistItem);
		TextView tvNumSongsItem = view.findViewById(R.id.tvNumSongsItem);
		ImageView ivArtistItem = view.findViewById(R.id.ivArtistItem);
		// Reset on every bind because list rows are reused; a row whose image isn't found keeps
		// the placeholder instead of the previous artist's picture.
		ivArtistItem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
		TextView tvArtistPlays = view.findViewById(R.id.tvArtistPlays);
		TextView tvNumRatingsArtist = view.findViewById(R.id.tvNumRatingsArtist);
		RatingBar rbArtist = view.findViewById(R.id.rbArtist);
		Song artist = Song.cursorToObj(c);
		String url = SearchImagesTask.picExists(context, artist.getNomArtistSimple());
		boolean drakot = artist.getNomArtistSimple().toLowerCase().equals("drakot");
		if (drakot) {
			String urlD = "http://media.example/u/artist_thunder.jpg";
			new Descargar(context, urlD, ivArtistItem, R.drawable.ic_launcher, "drakot");
		}
		else if (url.length() > 0) {
			File imgFile = new File(url);
			// A cached path may no longer exist on disk; the placeholder stays in that case.
			if (imgFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				ivArtistItem.setImageBitmap(myBitmap);
			}
		}
		else if (SearchImagesTask.threads < 6) {
			new SearchImagesTask(context, artist.getNomArtistSimple(), ivArtistItem, R.drawable.ic_launcher).execute();
		}
		tvArtistItem.setText(artist.nomArtist);
		// numSongs comes from the "num" count column, which cursorToObj reads only for artist
		// rows.
		tvNumSongsItem.setText(artist.numSongs + " " + context.getString(R.string.songs));
		tvNumRatingsArtist.setText("" + artist.numRating);
		tvArtistPlays.setText("" + artist.played);
		rbArtist.setProgress(artist.rating);
	}

	public View newView(Context context, Cursor c, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		bindView(v, context, c);
		return v;
	}
}
