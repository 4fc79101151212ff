package com.talridex.usbaudioplayershared;

import android.content.res.Resources;
import android.net.Uri;

import java.net.URI;
import java.util.List;

import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Class for the wrapping of UPnP objects so they fit the structure of the application.
 */
public class UpnpItemWrapper extends NetworkShare {

    private final Resources resources;
    private final Service<?, ?> service;
    private final DIDLObject didlObject;
    /**
     * Adds the URI's extension to getDomain only when true.
     */
    private Boolean hasExtension = false;

    /**
     * Wraps a UPnP object and copies its album art URI, artist, album and track number.
     *
     * @param resources   The application resources
     * @param icon        The icon identifier
     * @param service     The UPnP service of the object
     * @param didlObject  The UPnP object
     */
    UpnpItemWrapper(Resources resources, int icon, Service<?, ?> service, DIDLObject didlObject) {
        super(icon);

        this.resources = resources;
        this.service = service;
        this.didlObject = didlObject;

        // Each property sits in its own try block, so a missing or differently typed value skips
        // only that field. A null value fails at the cast or toString.
        try {
            String albumArt = didlObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString();

            if (albumArt != null) {
                // The album art URI is stored in the user field, the artist in the name field, the
                // album in the address field, and the track number in the path field.
                setUser(albumArt);
            }
        } catch (Exception ignored) {
            // nothing to do, catch null values
        }

        try {
            String artist = didlObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class).toString();

            if (artist != null) {
                setName(artist);
            }
        } catch (Exception ignored) {
            // nothing to do, catch null values
        }

        try {
            String album = didlObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);

            if (album != null) {
                setAddress(album);
            }
        } catch (Exception ignored) {
            // nothing to do, catch null values
        }

        try {
            String trackNo = didlObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER.class).toString();
            if (trackNo != null) {
                setPath(trackNo);
            }
        } catch (Exception ignored) {
            // nothing to do, catch null values
        }
    }

    /**
     * Get the password of the Upnp object.
     *
     * @return For containers the child count label, for items the resolution or the creator.
     */
    @Override
    public String getPassword() {
        // A container with 12 children gives "12" followed by the suffix string. A null count
        // gives the container label instead.
        if (isContainer()) {
            if (getContainer().getChildCount() != null) {
                return getContainer().getChildCount() + " " + resources.getString(StringResources.itemCountSuffix);
            } else {
                return resources.getString(StringResources.containerLabel);
            }
        } else {
            // This local list shadows the resources field, so the field is reached as
            // this.resources below.
            List<Res> resources = didlObject.getResources();
            if (resources == null || resources.size() == 0) {
                return "N/A";
            } else {
                // For items, the first resource's resolution is preferred. Otherwise the creator
                // is used; a null creator gives a label, and "Unknown…" gives null.
                String resolution = didlObject.getResources().get(0).getResolution();
                if (resolution != null) {
                    return resolution;
                }

                String creator = didlObject.getCreator();

                if (creator == null) {
                    return this.resources.getString(StringResources.noCreatorLabel);
                } else {
                    // creators starting with "Unknown" are treated as absent
                    if (creator.startsWith("Unknown"))
                        return null;
                    else
                        return creator;
                }
            }
        }
    }

    /**
     * Get the share of the Upnp object.
     *
     * @return Returns the genre value for containers and a value derived from the URI for items.
     */
    @Override
    public String getShare() {
        // For items this is the MIME type derived from getUri, which may be "N/A". For containers
        // it is the genre, or null when the genre is missing or starts with "Unknown".
        if (!isContainer()) {
            Uri uri = Uri.parse(getUri());
            return MediaUtils.getInstance().getMimeType(uri.toString());
        }
        else{
            String value = didlObject.getFirstPropertyValue(DIDLObject.Property.UPNP.GENRE.class);
            if (value == null)
                return null;
            else if (value.startsWith("Unknown"))
                return null;
            else
                return value;
        }
    }

    /**
     * Get the name of the Upnp object.
     *
     * @return Returns the Upnp title value plus the file extension if it has one.
     */
    @Override
    public String getDomain() {
        if (hasExtension) {
            return didlObject.getTitle() + "." + AppUtils.getFileExtension(getUri());
        } else {
            return didlObject.getTitle();
        }
    }

    /**
     * Check if there is a Upnp container present.
     *
     * @return The Upnp container or null if no container is present.
     */
    public Container getContainer() {
        if (!isContainer()) {
            return null;
        } else {
            return (Container) didlObject;
        }
    }

    /**
     * Get the UPnP object identifier.
     *
     * @return Returns the UPnP object ID.
     */
    public String getObjectId() {
        return didlObject.getId();
    }

    /**
     * Check if there is a Upnp item present.
     *
     * @return The Upnp item or null if no item is present.
     */
    public Item getItem() {
        if (!isContainer()) {
            return (Item) didlObject;
        } else {
            return null;
        }
    }

    /**
     * Get the UPnP service.
     *
     * @return Returns the UPnP service of this object.
     */
    public Service<?, ?> getService() {
        return service;
    }

    /**
     * Get the source URI of a UPnP item.
     *
     * @return Returns the Upnp uri value or N/A if there is none.
     */
    public String getUri() {
        // "N/A" is returned for a null object, a missing first resource, or a resource with no
        // value. It is never null.
        if (didlObject == null) {
            return "N/A";
        }

        Res res = didlObject.getFirstResource();

        if (res != null) {
            if (res.getValue() != null) {
                return res.getValue();
            } else {
                return "N/A";
            }
        } else {
            return "N/A";
        }
    }

    /**
     * Check whether the wrapped object is a container.
     *
     * @return Returns true if the UPnP object is a container.
     */
    public boolean isContainer() {
        // A null object is not a container, so it is treated as an item.
        return didlObject instanceof Container;
    }
}
