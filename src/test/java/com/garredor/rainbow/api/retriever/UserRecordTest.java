package com.garredor.rainbow.api.retriever;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.Element;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.idj.BackOfficeSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class UserRecordTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackOffice backOffice;

    @Before
    public void startBackOffice() throws Exception {
        backOffice = BackOfficeSupport.start();
    }

    @After
    public void stopBackOffice() throws Exception {
        BackOfficeSupport.stop(backOffice);
    }

    @Test
    public void savedUserIsFetchedBackAndItsObserverToldOfTheUpdate() throws Exception {
        final User user = DataObjectManager.GetInstance().createDataOfType(User.class, null);
        user.setEmail("eve@example.org");
        user.setFirstname("Ève");
        user.setLastname("Martin");
        user.save();
        waitUntil(() -> !user.existsOnlyLocally());

        final List<DataObject> updated = new ArrayList<>();
        User fetched = DataObjectManager.GetInstance().findDataOfType(User.class, user.getId(), new DataObjectObserver() {
            public void dataObjectStartedNetworkOperation(DataObject object) {}
            public void dataObjectNetworkProgressChanged(DataObject object, float progress) {}
            public void dataObjectWasUpdated(DataObject object) { updated.add(object); }
            public void dataObjectDoesNotExist(DataObject object) {}
            public void dataObjectDataCouldNotBeLoaded(DataObject object, int statusCode, String errorMessage) {}
        });
        waitUntil(() -> !updated.isEmpty());

        assertSame(fetched, updated.get(0));
        assertEquals("Ève", fetched.getFirstname());
        assertEquals("eve@example.org", fetched.getEmail());
        assertEquals(User.UserStatus.PendingApproval, fetched.getStatus());
    }

    @Test
    public void javaTransportSendsTheRecordThenItsFile() throws Exception {
        JavaRestApi.API_BASE_URL = backOffice.getBaseUrl() + BackOffice.API_PATH;
        ApiProtocol.GetInstance().setApi(new JavaRestApi()); // answers on the calling thread
        Element element = DataObjectManager.GetInstance().createDataOfType(Element.class, null);
        element.setTitle("Fête de l'été");
        element.save();
        assertFalse(element.existsOnlyLocally());

        File photo = folder.newFile("photo.png");
        byte[] content = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xe9, 10, 13};
        Files.write(photo.toPath(), content);
        element.setImageUrl(photo.getPath()); // uploaded for the saved element
        assertEquals("Fête de l'été", element.getTitle()); // as the back office keeps it
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = new URL(element.getImageUrl()).openStream()) {
            for (int b; (b = in.read()) != -1; ) served.write(b);
        }
        assertArrayEquals(content, served.toByteArray());
    }

    @Test
    public void javaTransportReportsAnUnreachableServer() throws Exception {
        JavaRestApi.API_BASE_URL = "http://127.0.0.1:1"; // nothing listens there
        final List<ApiError> failures = new ArrayList<>();
        Callback<String> callback = new Callback<String>() {
            public void success(String body, int status, NetworkRequest request) {}
            public void failure(ApiError error, NetworkRequest request) { failures.add(error); }
            public void progressChanged(float progress, NetworkRequest request) {}
        };
        File photo = folder.newFile("photo.png");
        new JavaRestApi().downloadStringFor(NetworkRequest.networkRequestForObjectFetch(Element.class, 1), callback);
        new JavaRestApi().uploadFileFor(NetworkRequest.networkRequestForFileUpload(Element.class, photo.getPath(), "image/png"), callback);
        assertEquals(2, failures.size());
    }
}
