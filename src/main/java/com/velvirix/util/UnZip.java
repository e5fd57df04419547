package com.velvirix.util;

import b.b.a.c.a_2;
import b.b.a.e.f;
import b.b.a.e.l;
import b.b.a.h.c_2;

import com.miverix.util.ArrComp;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.a.b_2;

public class UnZip {
    private String _zipFile;
    private String _location;

    public UnZip(String zipFile, File location) throws IOException {
        _zipFile = zipFile;
        _location = location.getAbsolutePath();
        b_2.c(location);
    }

    public String[] unzipExt(String[] ext) throws a_2 {
        b.b.a.a.b_2 zFile = new b.b.a.a.b_2(_zipFile);
        zFile.a();
        List fileHeaderList = zFile.a != null && zFile.a.a != null ? zFile.a.a.a : null;
        HashSet<String> extracted = new HashSet<String>();
        for (Object oFH : fileHeaderList) {
            final f fh = (f) oFH;
            String nm = fh.q.toLowerCase();
            if (ArrComp.charSequenceEndsWith(nm, 1, ext)) {
                final String location = _location;
                if (fh == null) {
                    throw new a_2("input file header is null, cannot extract file");
                }
                if (!c_2.a(location)) {
                    throw new a_2("destination path is empty or null, cannot extract file");
                }
                zFile.a();
                if (zFile.b_4.a == 1) {
                    throw new a_2("invalid operation - Zip4j is in busy state");
                }
                l zipModel = zFile.a;
                final b.b.a.f.a_2 monitor = zFile.b_4;
                boolean runInThread = zFile.c;
                if (zipModel == null) {
                    throw new a_2("input zipModel is null");
                }
                c_2.b(location);
                if (fh == null) {
                    throw new a_2("invalid file header");
                }
                final b.b.a.g.a_2 unzipper = new b.b.a.g.a_2(zipModel);
                if (fh == null) {
                    throw new a_2("fileHeader is null");
                }
                monitor.e = 1;
                monitor.b = fh.i;
                monitor.a = 1;
                monitor.d = 0;
                monitor.f = fh.q;
                if (runInThread) {
                    new Thread("Zip4j") {
                        @Override
                        public void run() {
                            try {
                                unzipper.a(fh, location, null, null, monitor);
                                monitor.a();
                            } catch (Exception e) {
                                // errors of a background extraction are not reported
                            }
                        }
                    }.start();
                } else {
                    unzipper.a(fh, location, null, null, monitor);
                    monitor.a();
                }
                extracted.add(fh.q);
            }
        }
        String[] res = new String[extracted.size()];
        return extracted.toArray(res);
    }
}
