// Stand-in for com.ekito.simpleKML.Serializer (Simple-KML, not served): reads a KML 2.2 file into the
// stand-in model classes of com.ekito.simpleKML.model, with Android's XmlPullParser.
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Kml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Serializer {

    /** @throws Exception when the file can't be read or is no KML document */
    public Kml read(File file) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return Kml.parse(in);
        } finally {
            in.close();
        }
    }
}
