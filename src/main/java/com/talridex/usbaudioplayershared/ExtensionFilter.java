/*
 * Predicate on a file name; FtpFileSearchFragment builds one per selected chip.
 */
package com.talridex.usbaudioplayershared;

interface ExtensionFilter {
    boolean accept(String filename);
}
