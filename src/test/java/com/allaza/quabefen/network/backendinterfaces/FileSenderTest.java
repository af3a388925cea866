package com.allaza.quabefen.network.backendinterfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.backendinterfaces.exception.FileSenderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import quabefen.allaza.at.quabefen.db.Device;

/** FileSender refuses targets that are missing, empty or offline, and a missing progress reporter. */
@RunWith(RobolectricTestRunner.class)
public class FileSenderTest {

    private static Device offlineDevice() {
        Device d = new Device();
        d.setUuid(UUID.randomUUID().toString());
        DataManager.getInstance().insertOrReplaceDevice(d);
        return DataManager.getInstance().getDevice(d.getUuid());
    }

    private static FileSenderException refusal(List<Device> targets) {
        try {
            new FileSender().setTargets(targets);
        } catch (FileSenderException e) {
            return e;
        }
        fail("targets accepted: " + targets);
        return null;
    }

    @Test
    public void targetsMustBeGivenNonEmptyAndOnline() {
        assertEquals(FileSenderException.ERR_MSG_DEVICES_NULL, refusal(null).getMessage());
        assertEquals(FileSenderException.ERR_MSG_NO_TARGET_DEVICES, refusal(new ArrayList<Device>()).getMessage());

        FileSenderException offline = refusal(Arrays.asList(offlineDevice(), offlineDevice()));
        assertEquals(FileSenderException.ERR_MSG_DEVICE_OFFLINE, offline.getMessage());
        assertEquals(2, offline.getErroneousEntities().size());
    }

    @Test
    public void aSendNeedsTargetsAndAProgressReporter() {
        FileSender sender = new FileSender(Collections.emptyList());
        try {
            sender.share();
            fail("shared without targets");
        } catch (FileSenderException e) {
            assertEquals(FileSenderException.ERR_MSG_SEND_WITHOUT_TARGETS, e.getMessage());
        }
        try {
            sender.setProgressReporter(null);
            fail("accepted no progress reporter");
        } catch (FileSenderException e) {
            assertEquals(FileSenderException.ERR_MSG_NO_PROGRESS_REPORTER, e.getMessage());
        }
    }
}
