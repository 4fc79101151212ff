package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDArtist;

/**
 * Listener that is called when an artist has been chosen
 */
public interface ArtistSelectionListener 
{
	/**
	 * artist is the entry the user picked.
	 */
	public void onArtistChosen(ESDArtist artist);
}
