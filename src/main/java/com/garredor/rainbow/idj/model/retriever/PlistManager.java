/*
 * Reads and writes property-list XML as nested Java collections. parse walks the document with a
 * pull parser and rebuilds each dict as a HashMap, each array as an ArrayList, dates as Date,
 * integers as Integer and every other element as a String, storing the root dict in mPlistHashMap.
 * The getters look values up in that map, following dotted keys into nested dicts. writeDataToFile
 * serializes the map's top-level entries back to plist text and closes the stream, and each
 * instance owns the date formatter used in both directions.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistManager {


    /**
     * The second constructor keeps the caller's map itself, so later changes through either
     * reference are seen by both; parse replaces it only when a root dict is found.
     */
    protected HashMap<String, Object> mPlistHashMap;
    SimpleDateFormat m_dateFormatter = null;

    public PlistManager() {

        mPlistHashMap = new HashMap<String, Object>();
        m_dateFormatter = makeDateFormatter();
    }

    public PlistManager(HashMap<String, Object> hashMap) {

        mPlistHashMap = hashMap;
        m_dateFormatter = makeDateFormatter();
    }

    /**
     * Each dotted segment steps one map deeper until a non-map value is met, which is returned.
     * For key "server.port" with server mapped to {port: 8080}, segment "server" yields a map and
     * "port" yields 8080, returned as is. A missing segment gives null. If every segment resolves
     * to a map, the loop ends and the whole dotted string is looked up as one top-level key.
     */
    @SuppressWarnings("unchecked")
    private Object getConfigurationObject(String key) {

        String splittedKeyPath[] = key.split("\\.");

        if (splittedKeyPath.length > 1) {
            // The key is a dotted path through nested maps
            HashMap<String, Object> currentHashMap = mPlistHashMap;

            for (int i = 0; i < splittedKeyPath.length; ++i) {
                Object obj = currentHashMap.get(splittedKeyPath[i]);
                if (obj instanceof HashMap<?, ?>) {
                    currentHashMap = (HashMap<String, Object>) obj;
                } else {
                    // Should return this value, since it is not a HashMap
                    return obj;
                }
            }
        }
        return mPlistHashMap.get(key);
    }

    /**
     * Only String, Date, Integer and ArrayList are written, with strings escaped for XML. Null and
     * any other type, nested maps included, yield an empty string.
     */
    @SuppressWarnings("unchecked")
    private String getPlistStringForObject(Object obj) {

        if (obj == null) {
            return "";
        }

        String toReturn = "";

        if (obj instanceof String) {
            // htmlEncode escapes characters such as <, > and & so the text cannot break the
            // markup.
            toReturn = "<string>" + TextUtils.htmlEncode((String) obj) + "</string>";

        } else if (obj instanceof Date) {
            Date dateObject = (Date) obj;
            toReturn = "<date>" + m_dateFormatter.format(dateObject) + "</date>";

        } else if (obj instanceof Integer) {
            toReturn = "<integer>" + obj + "</integer>";

        } else if (obj instanceof ArrayList<?>) {
            ArrayList<Object> toArray = (ArrayList<Object>) obj;

            StringBuilder sb = new StringBuilder(1000);
            sb.append("<array>\n");
            // Items are written back to back; null or unsupported items contribute nothing.
            for (Object item : toArray) {
                String itemStr = getPlistStringForObject(item);
                sb.append(itemStr);
            }

            sb.append("</array>\n");
            toReturn = sb.toString();
        }

        return toReturn;
    }

    /**
     * Skips to the next start tag and returns null at end of document. Every value returns with
     * the parser on its end tag.
     */
    @SuppressWarnings("unchecked")
    private Object parseEventType(XmlPullParser parser, int eventType) throws XmlPullParserException, IOException {

        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
        }

        if (eventType != XmlPullParser.START_TAG) {
            return null;
        }

        String currentKey = parser.getName();
        Object obj = null;

        // Inside a dict, each start tag is taken as a key element and the element after it as its
        // value.
        if (currentKey.equalsIgnoreCase("dict")) {
            obj = new HashMap<String, Object>();
            HashMap<String, Object> keyedObj = (HashMap<String, Object>) obj;
            do {

                eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                    String key = null;
                    if (eventType == XmlPullParser.START_TAG) {

                        // The key element falls through to the String branch, whose nextText call
                        // leaves the parser on the key's end tag.
                        key = (String) parseEventType(parser, eventType);
                        // Steps past the key's end tag; the recursive call then skips any
                        // whitespace text up to the value's start tag.
                        eventType = parser.next();
                        Object toAdd = parseEventType(parser, eventType);

                        // A value that came back null, such as a date that failed to parse, is
                        // dropped together with its key.
                        if (key != null && toAdd != null) {
                            keyedObj.put(key, toAdd);
                        }
                    }

                    // Nested values return with the parser on their own end tag and the next
                    // next() moves past it, while eventType here still holds the event read before
                    // the value, so only this dict's own end tag reaches the break.
                    if (eventType == XmlPullParser.END_TAG
                            && parser.getName().equalsIgnoreCase("dict")) {
                        break;
                    }
                }
            } while (true);
            return keyedObj;
        } else if (currentKey.equalsIgnoreCase("array")) {
            obj = new ArrayList<Object>();
            ArrayList<Object> arrayListObj = (ArrayList<Object>) obj;

            do {

                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {

                    if (eventType == XmlPullParser.START_TAG) {
                        // Each item is parsed recursively and returns on its own end tag, so a
                        // nested array's end tag is not seen here.
                        Object toAdd = parseEventType(parser, eventType);

                        if (toAdd != null) {
                            arrayListObj.add(toAdd);
                        }
                    }

                    if (eventType == XmlPullParser.END_TAG
                            && parser.getName().equalsIgnoreCase("array")) {
                        break;
                    }

                }
            } while (true);
            return obj;
        } else if (currentKey.equalsIgnoreCase("date")) {
            try {
                String dateStr = parser.nextText();
                obj = m_dateFormatter.parse(dateStr);
            } catch (ParseException e) {
                // obj stays null, so the enclosing dict or array drops this entry.
                System.err.println("Plist: Date non formattee correctement");
            }
        } else if (currentKey.equalsIgnoreCase("integer")) {
            // Non-numeric text throws NumberFormatException, which ends the whole parse through
            // its catch block.
            obj = new Integer(parser.nextText());
        } else {
            // Every other element, including key, string, real and empty ones such as true or
            // false, comes back as its text; an empty element gives "".
            obj = new String(parser.nextText());
        }

        return obj;

    }

    public HashMap<String, Object> getBuiltHashMap() {
        return mPlistHashMap;
    }

    /**
     * The cast throws ClassCastException when the stored value is not a String; the default
     * variants only cover a null result.
     */
    public String getConfiguration(String key) {
        return (String) getConfigurationObject(key);
    }

    public Integer getConfigurationInteger(String key) {
        return (Integer) getConfigurationObject(key);
    }

    public Integer getConfigurationIntegerWithDefault(String key,
            Integer defaultValue) {

        Integer value = getConfigurationInteger(key);

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    public String getConfigurationWithDefault(String key, String defaultValue) {
        String value = getConfiguration(key);

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * The 'Z' is a quoted literal, so dates are parsed and formatted in UTC, as it says.
     * SimpleDateFormat is not thread-safe, and each instance owns its own.
     */
    SimpleDateFormat makeDateFormatter() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatter;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> parse(InputStream in) {

        XmlPullParser parser = Xml.newPullParser();

        try {
            // auto-detect the encoding from the stream
            parser.setInput(in, null);
            int eventType = parser.getEventType();

            // Skips the XML declaration, DOCTYPE and plist element until the first dict start tag
            // or the end of the document.
            do {
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG && parser.getName() != null
                        && parser.getName().equalsIgnoreCase("dict")) {
                    break;
                }

            } while (true);

            // Without a dict, or when parsing throws before returning, mPlistHashMap keeps its
            // previous contents.
            if (eventType == XmlPullParser.START_TAG) {
                mPlistHashMap = (HashMap<String, Object>) parseEventType(parser, eventType);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mPlistHashMap;
    }

    public void writeDataToFile(OutputStream out) {
        if (mPlistHashMap == null) {
            return;
        }

        try {

            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
            out.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                    .getBytes("UTF-8"));
            out.write("<plist version=\"1.0\">\n".getBytes("UTF-8"));
            out.write("<dict>\n".getBytes("UTF-8"));

            Set<String> keys = mPlistHashMap.keySet();
            // HashMap order is unspecified, so keys may be written in a different order than they
            // were parsed.
            for (String key : keys) {
                out.write(("<key>" + TextUtils.htmlEncode(key) + "</key>\n").getBytes("UTF-8"));
                String objValueStr = getPlistStringForObject(mPlistHashMap
                        .get(key));
                out.write(objValueStr.getBytes("UTF-8"));

            }
            out.write("</dict>\n".getBytes("UTF-8"));
            out.write("</plist>\n".getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Once writing starts, the stream is closed even when a write fails; the early return
            // for a null map leaves it open.
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
