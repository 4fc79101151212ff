package com.talridex.qobuzapi.beans;

/**
 * Owner of a playlist (VeltabexPlaylist.Items.owner); none of its fields is read.
 */
public class Owner {
}
