/*
 * Runs the app's data classes and screens under Robolectric against a local back office that is
 * started before each test and stopped after it. Each test builds a screen, a request or an
 * upload, then waits with waitUntil until a callback, an adapter count or a view reaches the
 * expected state, and then checks views, cached records or callback results. The helpers
 * elementById and callback write the result of an asynchronous delegate into an array slot that
 * the waiting lambdas can read. One test runs its own JDK HttpServer on a free port so it can
 * count the requests a download makes.
 */
package com.garredor.rainbow.idj.model.retriever;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.ApiError;
import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.modules.ListModuleActivity;
import com.garredor.rainbow.idj.gui.section.ElementActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.datatypes.RB_ExtraDataDownloadProtocol;
import com.garredor.rainbow.idj.model.datatypes.RB_DataUploadResult;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import backoffice.BackOffice;

/** The app's data path (RB_DataManager, its SQLite cache, comments) against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeDataTest {

    /**
     * Server for the current test; its getBaseUrl builds the URLs that must reach it, such as the
     * missing image and the cached logo.
     */
    private BackOffice backOffice;

    @Before
    public void startBackOffice() throws Exception {
        backOffice = BackOfficeSupport.start();
    }

    @After
    public void stopBackOffice() throws Exception {
        // JUnit runs @After even when the test fails, so the server is stopped and does not
        // outlive a failing test.
        BackOfficeSupport.stop(backOffice);
    }

    @Test
    public void moduleListIsShownOnItsScreenAndCached() throws Exception {
        // Index 1 is the second module of the current settings; the checks below expect it to list
        // three items, two of which are named in the asserts.
        ModuleWrapper places = new ModuleWrapper(SettingsManager.GetInstance().getCurrentSettings().getModuleAtIndex(1));
        ListModuleActivity screen = Robolectric.buildActivity(ListModuleActivity.class, places.prepareIntent(RuntimeEnvironment.getApplication())).setup().get();
        final ListView list = screen.findViewById(R.id.list_main_layout);
        // The adapter fills in the background after setup, so the test waits for the count instead
        // of asserting right away.
        waitUntil(() -> list.getAdapter().getCount() == 3);

        // getView with a null convertView builds row 1 from scratch, and texts collects the text
        // of every TextView in it, so the check does not depend on the row's view ids.
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Salle Rhône"));
        RB_DataRequest request = new RB_DataRequest();
        request.setUrl(places.getLinkedElementAPI_URL());
        // A fresh request for the module's linked URL reads the stored record, so finding a name
        // from the list there shows the download was cached as well as shown.
        assertTrue(RB_DataManager.getInstance().getDataRecordForRequest(request).getData().contains("Café des exposants"));
    }

    @Test
    public void elementOfAnInternalLinkIsFetchedById() throws Exception {
        // The internal-link URL goes through Tools.getIntentForUrl, as a tapped link would; the
        // element with id 202 must load and show its title.
        ElementActivity screen = Robolectric.buildActivity(ElementActivity.class, Tools.getIntentForUrl(RuntimeEnvironment.getApplication(),
                "http://internal-links.example/internalLink.php?elementId=202&elementType=0")).setup().get();
        final TextView title = screen.findViewById(R.id.element_activity_title);
        waitUntil(() -> title.getText().toString().equals("Salle Rhône"));
    }

    @Test
    public void commentIsAddedAndListedBack() throws Exception {
        // The comment is sent from an element that was first loaded through the data manager, as a
        // screen would have it.
        final RB_Element element = (RB_Element) elementById("201");
        // Holds either the upload result or the failure message, so waiting for a non-empty list
        // ends on both outcomes, and the assert message shows a failure's text.
        final List<Object> results = new ArrayList<>();
        element.sendComment("Très bon café", "42", new RB_UploadHandlerDelegate() {
            public void uploadHasSucceeded(RB_DataUploadResult result, RB_UploadRequest uploadRequest) { results.add(result); }
            public void uploadHasFailedWithMessage(String message, RB_UploadRequest uploadRequest) { results.add(message); }
        });
        waitUntil(() -> !results.isEmpty());
        assertTrue(String.valueOf(results.get(0)), results.get(0) instanceof RB_DataUploadResult);

        // The delegate does nothing; the test polls getCommentList instead.
        element.downloadCommentList(new RB_ExtraDataDownloadProtocol() { // ElementCommentActivity shows the list on these
            public void dataObjectHasDownloadedData(RB_Data sender, String key, RB_Data newData) {}
            public void dataObjectHasFoundLocalData(RB_Data sender, String key, RB_Data newData) {}
            public void dataObjectHasFailedDownloadingData(RB_Data sender, String key, String urlString) {}
        });
        // Two entries are expected because the back office lists comments seeded from its data
        // folder before those sent to it, so the comment just sent comes last, at index 1.
        waitUntil(() -> element.getCommentList() != null && element.getCommentList().getCount() == 2);
        RB_DataCommentList comments = element.getCommentList();
        assertEquals("Très bon café", comments.getCommentTextAtIndex(1));
        // The commenter id is the "42" given to sendComment.
        assertEquals("42", comments.getCommenterIdAtIndex(1));
    }

    @Test
    public void plistIsReadBackAsWritten() throws Exception {
        // The values need XML escaping (&, <, >), a list of mixed strings and ints, and a bare
        // int, so the round trip must escape text and keep types.
        HashMap<String, Object> map = new HashMap<>();
        map.put("text", "Thé & café <chaud>");
        map.put("list", new ArrayList<Object>(Arrays.asList("a", 2, "b")));
        map.put("number", 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PlistManager(map).writeDataToFile(out);
        // Map equality compares values with equals, so 7 must come back as an Integer and the list
        // as an equal List of "a", 2, "b".
        assertEquals(map, new PlistManager().parse(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    public void dataRequestOfATypeWithoutUrlIsInvalid() {
        // Both a null parameter map and one that holds only elemID must give an invalid request;
        // getUrl is the assert message, so a failure shows the URL that was built.
        for (TreeMap<String, String> parameters : Arrays.asList(null, new TreeMap<>(Collections.singletonMap("elemID", "201")))) {
            RB_DataRequest request = new RB_DataRequest();
            request.setDataTypeAndParameters(RB_DataType.RB_DataTypeElementCommentList, parameters);
            assertFalse(request.getUrl(), request.isValid());
        }
    }

    @Test
    public void fileTransfersAreOneRequestEachAndFailuresAreReportedAsSuch() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port, so the test cannot clash with the back office or another
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts each request and answers 200 with the 4-byte body "data", a length that matches
        // the header.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes());
            exchange.close();
        });
        server.start();
        // The same cache file is the target of both downloads, so the second one fails while the
        // first one's file is at the path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.txt");
        String[] result = new String[1];
        try {
            ApiProtocol.GetInstance().getApi().downloadFileFor(NetworkRequest.networkRequestForFileDownload(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/file.txt", file.getPath()), callback(result));
            waitUntil(() -> result[0] != null);
        } finally {
            server.stop(0);
        }
        assertEquals("success 200", result[0]);
        // Exactly one hit means the download made no extra request, such as a retry or a probe.
        assertEquals(1, requests.get());

        // Failing while the earlier download's file is at the path
        result[0] = null;
        // The back office has no such image, so the failure must carry the HTTP status 404 through
        // ApiError.
        ApiProtocol.GetInstance().getApi().downloadFileFor(NetworkRequest.networkRequestForFileDownload(
                backOffice.getBaseUrl() + "/images/missing.png", file.getPath()), callback(result));
        waitUntil(() -> result[0] != null);
        assertEquals("failure 404", result[0]);

        result[0] = null;
        // Uploading a local file that does not exist only has to be reported as a failure,
        // whatever its status.
        ApiProtocol.GetInstance().getApi().uploadFileFor(NetworkRequest.networkRequestForFileUpload(Object.class,
                new File(file.getParentFile(), "missing.png").getPath(), "image/png"), callback(result));
        waitUntil(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("failure"));
    }

    /**
     * Writes one string per outcome into result[0], "success <status>" or "failure <status>", and
     * ignores progress; the array lets the anonymous class set a value the waiting lambda reads.
     */
    private static Callback<String> callback(final String[] result) {
        return new Callback<String>() {
            public void success(String body, int status, NetworkRequest request) { result[0] = "success " + status; }
            public void failure(ApiError error, NetworkRequest request) { result[0] = "failure " + error.getStatus(); }
            public void progressChanged(float progress, NetworkRequest request) {}
        };
    }

    @Test
    public void imagesAreCachedWhateverTheirExtension() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The URL ends in .gif while the bitmap is made in memory, so the cache must store it
        // under the URL's own path and name.
        new RB_PlistDataStore().saveImageData(bitmap, backOffice.getBaseUrl() + "/images/logo.gif");
        // The cached path mirrors the URL path under imgCache, and a length above zero shows that
        // bytes were written.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "imgCache/images/logo.gif").length() > 0);
    }

    /** Loads an element by id as AbstractRemoteActivity does for a push or an internal link. */
    private static RB_Data elementById(String id) throws Exception {
        TreeMap<String, String> parameters = new TreeMap<>();
        // These are the parameters a push or an internal link uses: the settings token, the
        // element id and the push-element action.
        parameters.put("token", SettingsManager.GetInstance().getCurrentSettings().getToken());
        parameters.put("elemID", id);
        parameters.put("action", "ACTION_GET_PUSH_ELEMENT");
        RB_DataRequest request = new RB_DataRequest();
        request.configurePushDataRetrievalOfType(RB_DataType.RB_DataTypeElement, parameters);
        final RB_Data[] found = new RB_Data[1];
        // Only downloadHasSucceeded and downloadedDataIsTheSameAsCachedOne store the data, so a
        // local cached copy alone does not end the wait, and a failed download leaves found[0]
        // null.
        RB_DataManager.getInstance().findDataForRequest(request, new DataHandlerDelegate() {
            public void downloadHasFailedWithMessage(String message, RB_DataRequest request) {}
            public void foundData(RB_Data data, RB_DataRequest request) {}
            public void foundLocalCachedData(RB_Data data, RB_DataRequest request) {}
            public void downloadedDataIsTheSameAsCachedOne(RB_Data data, RB_DataRequest request) { found[0] = data; }
            public void downloadHasStartedForRequest(RB_DataRequest request) {}
            public void downloadProgressChangedTo(float progress, RB_DataRequest request) {}
            public void downloadHasSucceeded(RB_Data data, RB_DataRequest request) { found[0] = data; }
        });
        waitUntil(() -> found[0] != null);
        return found[0];
    }

    private static String texts(View view) {
        // Depth-first: a TextView adds its text and a newline, and any ViewGroup adds its
        // children's text in order. For example, a row with TextViews "A" and "B" gives "A\nB\n";
        // any other view gives "".
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
