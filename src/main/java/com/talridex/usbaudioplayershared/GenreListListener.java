/*
 * Callback that receives the loaded list of genres.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDGenre;

import java.util.ArrayList;

public interface GenreListListener {
	void onGenresLoaded(ArrayList<ESDGenre> genres);
}
