/*
 * Checks Tools.getIntentForUrl. Internal links are routed by their query to a module's or an
 * element's screen, with every parameter copied as an extra. Other addresses open
 * ExternalWebActivity, pdf files through a viewer URL, and a null URL leads to RainbowActivity. It
 * also unzips the same small kml archive in two ways: through Tools.unzip from a stream and
 * through FileTools.unZipFile from a file, once without and once with a folder entry before the
 * file.
 */
package com.garredor.rainbow.idj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.gui.modules.InfoModuleActivity;
import com.garredor.rainbow.idj.gui.modules.ListModuleActivity;
import com.garredor.rainbow.idj.gui.section.ExternalWebActivity;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Where Tools.getIntentForUrl sends a link (internal links of the app, pdf files, web pages); unzipping archives. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Base of internal links; each test appends its query.
     */
    private static final String LINK = "http://internal-links.example/internalLink.php?";

    private static Intent open(String url) {
        return Tools.getIntentForUrl(RuntimeEnvironment.getApplication(), url);
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void linksAreRoutedByTheirQuery() {
        // A module index wins over an element; every parameter is copied, "true"/"false" as booleans
        Intent module = open(LINK + "moduleId=1&elementId=202&elementType=0&fromLink=FALSE&ref=abc");
        assertEquals(ListModuleActivity.class.getName(), screen(module));
        // The page title is the name of module 1 in the loaded settings.
        assertEquals("Lieux", module.getStringExtra(Constantes.kPageTitleExtraKey));
        assertNull(module.getStringExtra("ElementID"));
        assertFalse(module.getBooleanExtra("fromLink", true));
        assertEquals("abc", module.getStringExtra("ref"));

        // An element is opened by its id on the screen of its type
        Intent info = open(LINK + "elementId=100&elementType=4");
        assertEquals(InfoModuleActivity.class.getName(), screen(info));
        assertEquals("100", info.getStringExtra("ElementID"));
        // elementType 4 selects RB_DataTypeInfoElement and InfoModuleActivity, and the id is
        // passed as a string.
        assertEquals(RB_DataType.RB_DataTypeInfoElement, info.getSerializableExtra("ElementType"));

        // Without a type, a module out of range, or any other address: a web page; a pdf through the viewer
        for (String url : new String[] {LINK + "elementId=100", LINK + "moduleId=99", "http://127.0.0.1:8765/site/"}) {
            assertEquals(ExternalWebActivity.class.getName(), screen(open(url)));
            assertEquals(url, open(url).getStringExtra("urlOrHtmlExtraKey"));
        }
        // A URL ending in .pdf is wrapped in the viewer address, with the whole URL
        // percent-encoded as its url parameter.
        assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2F127.0.0.1%3A8765%2Fdocs%2Fplan.pdf",
                open("http://127.0.0.1:8765/docs/plan.pdf").getStringExtra("urlOrHtmlExtraKey"));
        // A null URL is accepted and leads to the main screen.
        assertEquals(RainbowActivity.class.getName(), screen(open(null)));
    }

    /** An archive holding kml/plan.kml, with or without an entry for its folder first. */
    private static byte[] archive(boolean withFolderEntry) throws Exception {
        // Entries are written in memory; closing the ZipOutputStream writes the central directory,
        // so the bytes are complete only after the try block.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A trailing slash marks a directory entry.
            if (withFolderEntry) zip.putNextEntry(new ZipEntry("kml/"));
            zip.putNextEntry(new ZipEntry("kml/plan.kml"));
            zip.write("<kml/>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void archivesUnzipWithOrWithoutTheirFolderEntries() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File target = new File(cache, "tools");
        // Without a folder entry, unzip must create kml itself before writing plan.kml into it.
        assertTrue(Tools.unzip(new ByteArrayInputStream(archive(false)), target.getPath()));
        assertEquals("<kml/>", new String(Files.readAllBytes(new File(target, "kml/plan.kml").toPath()), StandardCharsets.UTF_8));

        File zip = new File(cache, "plan.zip");
        Files.write(zip.toPath(), archive(true));
        // Each unzip writes to its own folder under cache, so the second check cannot pass on the
        // first one's output.
        FileTools.unZipFile(zip, new File(cache, "fileTools"));
        assertEquals("<kml/>", new String(Files.readAllBytes(new File(cache, "fileTools/kml/plan.kml").toPath()), StandardCharsets.UTF_8));
    }
}
