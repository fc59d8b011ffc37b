package com.garredor.rainbow.api.retriever;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.idj.BackOfficeSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class UserRecordTest {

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
}
