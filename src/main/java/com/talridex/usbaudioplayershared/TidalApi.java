/*
 * Declares the TIDAL web API endpoints as Retrofit methods. Each method returns an unexecuted
 * Call, which the caller runs with execute or enqueue. Retrofit resolves the relative paths
 * against the base URL of the instance that built the interface. Path placeholders are filled from
 * @Path arguments and query parameters from @Query and @QueryMap. Write operations send form
 * fields, or just a path via DELETE. Response bodies are deserialized by that instance's converter
 * into TidalDatabase nested types, and list endpoints are mostly paged through limit and offset.
 */
package com.talridex.usbaudioplayershared;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit interface for the TIDAL API.
 */
public interface TidalApi {

    // --- Session ---

    @POST("logout")
    Call<Void> logout();

    // --- My Collection ---

    @GET("pages/my_collection_my_mixes?deviceType=BROWSER")
    Call<TidalDatabase.TidalMyMixes> getMyMixes();

    // --- Mixes ---

    @GET("pages/for_you")
    Call<TidalDatabase.TidalMyMixes> getForYouMixes(@Query("deviceType") String deviceType);

    /**
     * Fetches one mix's tracks in a single request; unlike most list endpoints here, it sends no
     * limit or offset.
     */
    @GET("mixes/{id}/items")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalMyMixesTrackItem>> getMixItems(@Path("id") String mixId);

    // --- Favorites ---

    @GET("users/{userId}/favorites/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalBookmarkedPlaylist>> getFavoritePlaylists(
            @Path("userId") String userId,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection
    );

    /**
     * Favorite albums, tracks and artists come wrapped in FavoriteListRequest, whereas favorite
     * playlists use ListRequest; order and orderDirection are passed through unchecked, and
     * Retrofit leaves a null one out of the query.
     */
    @GET("users/{userId}/favorites/albums")
    Call<TidalDatabase.FavoriteListRequest<TidalDatabase.TidalAlbum>> getFavoriteAlbums(
            @Path("userId") String userId,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection
    );

    /**
     * Same paging and ordering as the album variant; for example, limit 50 with offset 100 asks
     * for the third page of 50 items.
     */
    @GET("users/{userId}/favorites/tracks")
    Call<TidalDatabase.FavoriteListRequest<TidalDatabase.TidalTrack>> getFavoriteTracks(
            @Path("userId") String userId,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection
    );

    /**
     * Artists use the same FavoriteListRequest wrapper and query parameters as the two methods
     * above.
     */
    @GET("users/{userId}/favorites/artists")
    Call<TidalDatabase.FavoriteListRequest<TidalDatabase.TidalArtist>> getFavoriteArtists(
            @Path("userId") String userId,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection
    );

    /**
     * Returns the favorite identifiers as one TidalFavoriteIds object rather than full items,
     * paged by limit and offset without any ordering parameters.
     */
    @GET("users/{userId}/favorites/ids")
    Call<TidalDatabase.TidalFavoriteIds> getFavoriteIds(
            @Path("userId") String userId,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    @FormUrlEncoded
    @POST("users/{userId}/favorites/tracks")
    Call<Void> addFavoriteTrack(
            @Path("userId") String userId,
            @Field("trackId") String trackId
    );

    @DELETE("users/{userId}/favorites/tracks/{trackId}")
    Call<Void> removeFavoriteTrack(
            @Path("userId") String userId,
            @Path("trackId") String trackId
    );

    /**
     * Same form-encoded add pattern as tracks, with the field named albumId.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/albums")
    Call<Void> addFavoriteAlbum(
            @Path("userId") String userId,
            @Field("albumId") String albumId
    );

    /**
     * Album removal mirrors track removal, with the album id as the last path segment.
     */
    @DELETE("users/{userId}/favorites/albums/{albumId}")
    Call<Void> removeFavoriteAlbum(
            @Path("userId") String userId,
            @Path("albumId") String albumId
    );

    /**
     * Artist add uses the artistId form field.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/artists")
    Call<Void> addFavoriteArtist(
            @Path("userId") String userId,
            @Field("artistId") String artistId
    );

    /**
     * Artist removal mirrors the other DELETE favorites calls.
     */
    @DELETE("users/{userId}/favorites/artists/{artistId}")
    Call<Void> removeFavoriteArtist(
            @Path("userId") String userId,
            @Path("artistId") String artistId
    );

    /**
     * Playlists are identified by UUID, sent in a form field named uuid.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/playlists")
    Call<Void> addFavoritePlaylist(
            @Path("userId") String userId,
            @Field("uuid") String playlistUuid
    );

    /**
     * Removes a favorite playlist by its UUID in the path.
     */
    @DELETE("users/{userId}/favorites/playlists/{uuid}")
    Call<Void> removeFavoritePlaylist(
            @Path("userId") String userId,
            @Path("uuid") String playlistUuid
    );

    // --- Genres ---

    @GET("genres")
    Call<List<TidalDatabase.TidalGenre>> getGenres(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    @GET("genres/{name}/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getGenreTracks(
            @Path("name") String genreName,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Albums of a genre, with the same paging as the genre tracks call.
     */
    @GET("genres/{name}/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> getGenreAlbums(
            @Path("name") String genreName,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Playlists of a genre, paged the same way.
     */
    @GET("genres/{name}/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylist>> getGenrePlaylists(
            @Path("name") String genreName,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Moods ---

    @GET("moods")
    Call<List<TidalDatabase.TidalGenre>> getMoods(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Mood playlists are requested with only the mood name; no limit or offset is sent.
     */
    @GET("moods/{name}/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylist>> getMoodPlaylists(
            @Path("name") String moodName
    );

    // --- Featured ---

    @GET("featured/{name}/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> getFeaturedAlbums(
            @Path("name") String featuredType,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * The featured type goes into the path, as it does for featured albums.
     */
    @GET("featured/{name}/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylist>> getFeaturedPlaylists(
            @Path("name") String featuredType,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Featured tracks follow the same path and paging pattern as the other featured calls.
     */
    @GET("featured/{name}/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getFeaturedTracks(
            @Path("name") String featuredType,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Albums ---

    @GET("albums/{id}")
    Call<TidalDatabase.TidalAlbum> getAlbum(@Path("id") String albumId);

    /**
     * Paged track listing for an album; getAlbum above returns only the album object itself.
     */
    @GET("albums/{id}/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getAlbumTracks(
            @Path("id") String albumId,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Artists ---

    @GET("artists/{id}")
    Call<TidalDatabase.TidalArtist> getArtist(@Path("id") String artistId);

    /**
     * The bio comes back as a single TidalArtistBioItem, not as a list.
     */
    @GET("artists/{id}/bio")
    Call<TidalDatabase.TidalArtistBioItem> getArtistBio(@Path("id") String artistId);

    /**
     * Each filters entry becomes an extra query parameter next to limit and offset; Retrofit
     * throws if the map, or any key or value in it, is null.
     */
    @GET("artists/{id}/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> getArtistAlbums(
            @Path("id") String artistId,
            @QueryMap Map<String, String> filters,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Top tracks are paged like the other artist lists.
     */
    @GET("artists/{id}/toptracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getArtistTopTracks(
            @Path("id") String artistId,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Similar artists come back as TidalArtist items in a ListRequest.
     */
    @GET("artists/{id}/similar")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalArtist>> getSimilarArtists(
            @Path("id") String artistId,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Parameters are declared offset first, then limit, unlike the neighbouring methods, so
     * positional callers must pass offset before limit; for example, getArtistRadio(id, 0, 25)
     * asks for 25 items from the start.
     */
    @GET("artists/{id}/radio")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getArtistRadio(
            @Path("id") String artistId,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * Followers come back as TidalArtist items in a ListRequest.
     */
    @GET("artists/{id}/followers")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalArtist>> getArtistFollowers(
            @Path("id") String artistId,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Tracks ---

    @GET("tracks/{id}/radio")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getTrackRadio(
            @Path("id") String trackId,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * All three strings are sent as query parameters; Retrofit omits a null one from the URL
     * instead of sending it empty.
     */
    @GET("tracks/{trackId}/playbackinfopostpaywall")
    Call<TidalDatabase.TrackPlaybackInfo> getTrackPlaybackInfo(
            @Path("trackId") String trackId,
            @Query("playbackmode") String playbackMode,
            @Query("assetpresentation") String assetPresentation,
            @Query("audioquality") String audioQuality
    );

    /**
     * Requests a stream URL for one track at the given soundQuality, returned as StreamInfo.
     */
    @GET("tracks/{trackId}/streamurl")
    Call<TidalDatabase.StreamInfo> getStreamUrl(
            @Path("trackId") String trackId,
            @Query("soundQuality") String quality
    );

    // --- Playlists ---

    @GET("playlists/{uuid}")
    Call<TidalDatabase.TidalPlaylist> getPlaylist(@Path("uuid") String uuid);

    /**
     * Paged playlist tracks, addressed by UUID like the other playlist calls.
     */
    @GET("playlists/{uuid}/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getPlaylistTracks(
            @Path("uuid") String uuid,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * itemIds carries all track ids in one form field, and toIndex is the insert position. eTag
     * goes into an If-None-Match header, which Retrofit leaves out when eTag is null.
     */
    @FormUrlEncoded
    @POST("playlists/{uuid}/items")
    Call<Void> addPlaylistItems(
            @Path("uuid") String uuid,
            @Field("itemIds") String trackIds,
            @Field("toIndex") int toIndex,
            @Header("If-None-Match") String eTag
    );

    /**
     * indices is a single path segment holding the positions to remove; the eTag header is handled
     * as in the add call.
     */
    @DELETE("playlists/{uuid}/items/{indices}")
    Call<Void> removePlaylistItems(
            @Path("uuid") String uuid,
            @Path("indices") String indices,
            @Header("If-None-Match") String eTag
    );

    /**
     * Deletes a whole playlist by UUID; no body is read from the response.
     */
    @DELETE("playlists/{uuid}")
    Call<Void> deletePlaylist(@Path("uuid") String uuid);

    // --- User Playlists ---

    @GET("users/{userId}/playlistsAndFavoritePlaylists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylistAndFavoritePlaylist>> getUserPlaylistsAndFavorites(
            @Path("userId") String userId,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection
    );

    /**
     * Unlike the combined listing above, this call sends no limit or offset, only ordering.
     */
    @GET("users/{userId}/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylist>> getUserPlaylists(
            @Path("userId") String userId,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection
    );

    /**
     * Creates a playlist from the form fields title and description; the Void result means the new
     * playlist is not read back from the response.
     */
    @FormUrlEncoded
    @POST("users/{userId}/playlists")
    Call<Void> createPlaylist(
            @Path("userId") String userId,
            @Field("title") String title,
            @Field("description") String description
    );

    // --- User ---

    @GET("users/{userId}/subscription")
    Call<TidalDatabase.TidalSubscription> getSubscription(@Path("userId") String userId);

    // --- Discovery ---

    @GET("discovery/new/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getDiscoveryNewTracks(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * New discovery albums, paged like the discovery tracks call.
     */
    @GET("discovery/new/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> getDiscoveryNewAlbums(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Rising ---

    @GET("rising/new/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> getRisingNewTracks(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Rising albums, paged like the rising tracks call.
     */
    @GET("rising/new/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> getRisingNewAlbums(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Master ---

    @GET("master/recommended/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> getRecommendedAlbums(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Recommended playlists, paged like the recommended albums call.
     */
    @GET("master/recommended/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylist>> getRecommendedPlaylists(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    // --- Search ---

    @GET("search/artists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalArtist>> searchArtists(
            @Query("query") String query,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Album search takes the same query, limit and offset as artist search; Retrofit encodes the
     * query text, so spaces and symbols can be passed raw.
     */
    @GET("search/albums")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalAlbum>> searchAlbums(
            @Query("query") String query,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Track search uses the same parameters as the other search calls.
     */
    @GET("search/tracks")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalTrack>> searchTracks(
            @Query("query") String query,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Playlist search uses the same parameters as the other search calls.
     */
    @GET("search/playlists")
    Call<TidalDatabase.ListRequest<TidalDatabase.TidalPlaylist>> searchPlaylists(
            @Query("query") String query,
            @Query("limit") int limit,
            @Query("offset") int offset
    );
}
