/*
 * Declares what a music library backend supplies to the browsing screens. Queries return nothing
 * directly and instead deliver their results through ResultCallback, BooleanResultCallback or
 * GenreListListener. Favorite changes for albums, artists and tracks are made by id. Two methods
 * return an ArtistsLoader instead, and several queries take offset and limit or row-count
 * arguments for paged loading.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;

public interface LibraryProvider
{
	public void getAlbumsOfArtist(final String parm, final ResultCallback<ESDAlbum> callback, int typeId, boolean loadBySyncFirst, String searchTerm, int offset);

	public void addAlbumToFavorites(String albumId);
	public void removeAlbumFromFavorites(String albumId);
	/**
	 * The album favorite check takes the ESDAlbum object, while the artist check takes only the
	 * id.
	 */
	public void isAlbumFavorite(ESDAlbum album, final BooleanResultCallback callback);
	
	public void addArtistToFavorites(String artistId);
	public void removeArtistFromFavorites(String artistId);
	public void isArtistFavorite(String artistId, final BooleanResultCallback callback);

	public void addTrackToFavorites(String trackId);
	public void removeTrackFromFavorites(String trackId);	
	
	public ArtistsLoader<MediaQueue.QueueItem> getTracksOfPlayListProvider(ESDPlayList playListItem);
	
	public void searchPlayLists(final String searchTerm, final ResultCallback<ESDPlayList> callback, int offset, int maxNumRows, int searchMode);

	public void getTracksOfArtist(String artistId, final ResultCallback<MediaQueue.QueueItem> callback);

	public ArtistsLoader<ESDAlbum> getMoreAlbumsByProvider(String provider, String term2Search, int maxNumRows);

	/**
	 * The offset and limit select one page of an album's tracks.
	 */
	public void getTracksOfAlbum(String albumId, final ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit);

	public void getTracksOfGenre(ESDGenre genre, final ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit);

	public void getTracksOfComposer(String composer, final ResultCallback<MediaQueue.QueueItem> callback);

	public void getAlbumsOfComposer(String composer, final ResultCallback<ESDAlbum> callback);

	public void getAlbumsOfGenre(ESDGenre genre, final ResultCallback<ESDAlbum> callback, int typeId, int offset, int limit);

	public void getGenres(final GenreListListener listener);

	public int getBatchSize();
}
