/*
 * Extracts through zip4j only those entries whose lowercased names match one of the given
 * suffixes, into a target directory that the constructor creates. unzipExt returns the entry names
 * as stored in the archive, each once, in no set order.
 */
package com.velvirix.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import com.miverix.util.ArrComp;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class UnZip {
    private String _zipFile;
    private String _location;

    public UnZip(String zipFile, File location) throws IOException {
        _zipFile = zipFile;
        _location = location.getAbsolutePath();
        // forceMkdir creates missing parent folders and throws IOException if the directory cannot
        // be made, so extraction has a target before unzipExt runs.
        FileUtils.forceMkdir(location);
    }

    public String[] unzipExt(String[] ext) throws ZipException {
        ZipFile zFile = new ZipFile(_zipFile);
        List fileHeaderList = zFile.getFileHeaders();
        HashSet<String> extracted = new HashSet<String>();
        for (Object oFH : fileHeaderList) {
            final FileHeader fh = (FileHeader) oFH;
            // Lowercased only for the comparison, so "BOOK.FB2" is checked as "book.fb2" against
            // lowercase suffixes, while the returned name keeps its case.
            String nm = fh.getFileName().toLowerCase();
            if (ArrComp.charSequenceEndsWith(nm, ArrComp.OP_OR, ext)) {
                zFile.extractFile(fh, _location);
                extracted.add(fh.getFileName());
            }
        }
        // The array is sized to the set, so toArray fills it and returns it.
        String[] res = new String[extracted.size()];
        return extracted.toArray(res);
    }
}
