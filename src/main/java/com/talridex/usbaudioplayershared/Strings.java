package com.talridex.usbaudioplayershared;

/**
 * Labels of the file and folder menu items that the menu listeners compare titles with; each is the string in R.
 */
public final class Strings {
    public static final int addToPlaylist = R.string.add_to_playlist;
    public static final int addToQueue = R.string.add_to_queue;
    public static final int delete = R.string.delete;
    public static final int deleteFailed = R.string.delete_failed;
    public static final int deleteFileConfirm = R.string.deleteFileConfirm;
    public static final int deleteFolderConfirm = R.string.deleteFolderConfirm;
    public static final int goToFolder = R.string.go_to_folder;
    public static final int play = R.string.play;
    public static final int removeFolder = R.string.removeFolder;
    public static final int removeFolderConfirm = R.string.removeFolderConfirm;
    public static final int removeFromQueue = R.string.remove_from_queue;
    public static final int showMetadata = R.string.show_metadata;
    public static final int shuffle = R.string.shuffle;
}
