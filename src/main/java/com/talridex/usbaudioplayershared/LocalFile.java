package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.IStreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * File-backed FileEntry. getKind always reports 1 for entries of this class.
 */
public class LocalFile implements FileEntry {
    File file; // The underlying file object

    // ------------------------------------------------------------------------
    // Constructor: create a LocalFile from a File object
    public LocalFile(File file){
        this.file = file;
    }

    // Constructor: create a LocalFile from a path string
    public LocalFile(String dir){
        file = new File(dir);
    }

    /**
     * Create a stream provider for this file
     *
     * @param context Context to use
     * @return always null for a local file
     */
    @Override
    public IStreamProvider createStreamProvider(Context context) {
        return null;
    }


    /**
     * Get the kind of this entry
     *
     * @return an int representing the kind
     */
    @Override
    public int getKind() {
        return 1; // This is a local file
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory(); // Returns true if the file is a directory
    }

    @Override
    public String getDocumentPath() {
        return file.getAbsolutePath(); // Returns the absolute path
    }

    /**
     * A null parent (a bare name) makes File(null, name) resolve name on its own, relative to the
     * working directory.
     */
    @Override
    public FileEntry getChild(String name) {
        // Entry with the given name in the same directory as this file
        return new LocalFile(new File(file.getParentFile(), name));
    }

    @Override
    public String getParentPath() {
        return file.getParent(); // Returns the parent path
    }

    @Override
    public boolean isFile() {
        return file.exists(); // Returns true if the file exists
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The caller must close the returned stream. A missing or unreadable file throws
        // FileNotFoundException.
        return new FileInputStream(file); // Open a stream to read the file
    }

    @Override
    public String getName() {
        return file.getName(); // Return the file name
    }

    @Override
    public FileEntry getParent() {
        // getParentFile is null at a root or for a bare name, so the returned entry then wraps a
        // null file.
        return new LocalFile(file.getParentFile()); // Wrap parent in LocalFile
    }

    @Override
    public String getPath() {
        // file is null only for an entry built from a parentless path; such entries report an
        // empty path.
        if (file != null)
            return file.getAbsolutePath(); // Return absolute path
        return "";
    }

    @Override
    public boolean copyTo(File dest) {
        // Copy failures are logged and reported as false instead of being thrown.
        try {
            org.apache.commons.io.FileUtils.copyFile(file, dest); // Copy the file to destination
            return true;
        } catch (IOException e) {
            Progress.logE("FileESDFile copyTo failed", e);
            return false;
        }
    }


    /**
     * List the children of the current file, given a filter
     *
     * @param filter Predicate object to determine the selection of the children
     * @return ArrayList of FileEntries
     */
    @Override
    public ArrayList<FileEntry> listFiltered(Predicate<FileEntry> filter) {
        ArrayList<FileEntry> list = new ArrayList<>(); // Resulting list
        ArrayList<FileEntry> childList = new ArrayList<>(); // Temporary child list
        // listFiles gives null when this is not a directory or cannot be read; the result is then
        // an empty list.
        File[] files = file.listFiles(); // Get list of files in directory

        if (files != null) {
            for (File child : files) {
                childList.add(new LocalFile(child)); // Wrap each File into LocalFile
            }
        }

        // Apply filter: always add directories, and only add files that pass filter
        for (FileEntry fc : childList) {
            if (fc.isDirectory())
                list.add(fc); // Directories always added
            else if (filter != null) {
                if (filter.accept(fc))
                    list.add(fc); // Add file if filter accepts
            } else
                list.add(fc); // Add file if no filter
        }

        return list; // Return filtered list
    }

    @Override
    public ArrayList<FileEntry> listChildren(){
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        // Entries are filtered with AudioFileFilter while listing. A null listing yields an empty
        // list.
        File[] files = file.listFiles(new AudioFileFilter());
        if( files != null ){
            for( File child : files ){
                list.add(new LocalFile(child));
            }
        }

        return list;
    }

    @Override
    public boolean delete() {
        return file.delete(); // Deletes the file and returns whether that succeeded
    }

    @Override
    public long lastModified() {
        return file.lastModified(); // Return last modified time
    }

    @Override
    public long length() {
        return file.length(); // Return file size
    }


}
