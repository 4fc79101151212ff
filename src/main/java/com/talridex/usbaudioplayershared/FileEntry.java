/*
 * Declares what any file-system entry must supply: metadata, deletion and reading, moving to its
 * parent or children, copying to a local File, and building a native stream provider bound to a
 * Context.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.IStreamProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Abstraction for a file or directory entry.
 */
public interface FileEntry {

    String getName();

    String getPath();

    boolean isDirectory();

    boolean isFile();

    long length();

    long lastModified();

    boolean delete();

    InputStream getInputStream() throws IOException;

    FileEntry getParent();

    FileEntry getChild(String name);

    ArrayList<FileEntry> listChildren();

    /**
     * Callers pass the filtering rule as a package Predicate, so implementations need not
     * hard-code any selection.
     */
    ArrayList<FileEntry> listFiltered(Predicate<FileEntry> filter);

    String getParentPath();

    String getDocumentPath();

    int getKind();

    boolean copyTo(File dest);

    IStreamProvider createStreamProvider(Context context);
}
