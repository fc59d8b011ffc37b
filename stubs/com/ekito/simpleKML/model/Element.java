// Part of the com.ekito.simpleKML stand-in (not in the library): one XML element of the file read,
// with its text and child elements, from Android's XmlPullParser (namespaces processed, so KML
// element names come without prefix).
package com.ekito.simpleKML.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

final class Element {

    final String name;
    final String id;
    final List<Element> children = new ArrayList<Element>();
    private final StringBuilder text = new StringBuilder();

    private Element(String name, String id) {
        this.name = name;
        this.id = id;
    }

    static Element parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        Deque<Element> open = new ArrayDeque<Element>();
        Element root = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Element element = new Element(parser.getName(), parser.getAttributeValue(null, "id"));
                if (open.isEmpty()) {
                    root = element;
                } else {
                    open.peek().children.add(element);
                }
                open.push(element);
            } else if (event == XmlPullParser.END_TAG) {
                open.pop();
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                open.peek().text.append(parser.getText());
            }
        }
        if (root == null || !"kml".equals(root.name)) {
            throw new XmlPullParserException("not a KML document: root element " + (root == null ? "missing" : root.name));
        }
        return root;
    }

    /** The first child element of that name, or null. */
    Element child(String childName) {
        for (Element child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** The trimmed text of the first child element of that name, or null when there is none. */
    String text(String childName) {
        Element child = child(childName);
        return child == null ? null : child.text.toString().trim();
    }

    Double doubleValue(String childName) {
        String value = text(childName);
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }

    Float floatValue(String childName) {
        String value = text(childName);
        return value == null || value.isEmpty() ? null : Float.valueOf(value);
    }

    /** A KML boolean (0, 1, false, true) as 0 or 1. */
    Integer booleanValue(String childName) {
        String value = text(childName);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return "true".equalsIgnoreCase(value) ? Integer.valueOf(1)
                : "false".equalsIgnoreCase(value) ? Integer.valueOf(0) : Integer.valueOf(value);
    }
}
