package com.seltetor.managers.DigitalKeys.AssaAbloy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import assaserver.AssaKeyServer;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ASSA ABLOY SDK as the app's key manager drives it, against the stand-in key server and the phone's keystore. */
@RunWith(RobolectricTestRunner.class)
public class AssaManagerTest {
    private static AssaKeyServer keyServer;
    private final AssaDigitalKeysManager manager = AssaDigitalKeysManager.getInstance();
    private final AtomicReference<Object> outcome = new AtomicReference<>();
    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            outcome.set(Looper.myLooper() == Looper.getMainLooper() ? "completed" : "completed off the main thread");
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            outcome.set(e);
        }
    };

    private final DigitalKeysCallback keysCallback = new DigitalKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            outcome.set("completed");
        }

        @Override
        public void handleMobileKeysTransactionFailed(Exception ex) {
            outcome.set(ex);
        }
    };

    @BeforeClass
    public static void startKeyServer() throws Exception {
        keyServer = AssaKeyServer.start();
        System.setProperty("mobilekeys.endpoint.url", keyServer.getUrl());
    }

    @AfterClass
    public static void stopKeyServer() {
        keyServer.stop();
        System.clearProperty("mobilekeys.endpoint.url");
    }

    @Before
    public void initialize() {
        AndroidKeyStoreProvider.install();
        manager.initializeMobileKeysApi(RuntimeEnvironment.getApplication());
    }

    private Object awaitOutcome() throws InterruptedException {
        for (int i = 0; i < 250 && outcome.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.getAndSet(null);
    }

    private static DigitalKeyCreateResponse keyReply(String invitationCode) {
        DigitalKeyCreateResponse reply = new DigitalKeyCreateResponse();
        reply.setInvitationCode(invitationCode);
        return reply;
    }

    @Test
    public void setupRedeemsTheInvitationAndTheUpdateBringsTheIssuedKey() throws Exception {
        keyServer.addInvitation("INV-0001");
        assertFalse(manager.isEndpointSetup());
        manager.setupEndpoint("INV-0001", callback);
        assertEquals("completed", awaitOutcome());
        assertTrue(manager.isEndpointSetup());

        keyServer.issueKey("INV-0001", "Room 412");
        manager.updateEndpoint(keyReply("INV-0001"), keysCallback);
        assertEquals("completed", awaitOutcome());
        assertEquals("Room 412", manager.getAvailableKeysLabels());
    }

    @Test
    public void anUnknownInvitationCodeIsReportedAsSuch() throws Exception {
        manager.updateEndpoint(keyReply("INV-UNKNOWN"), keysCallback);
        Object failure = awaitOutcome();
        assertTrue(String.valueOf(failure), failure instanceof MobileKeysException);
        assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, ((ApiException) ((MobileKeysException) failure).getCause()).getErrorCode());
        assertFalse(manager.isEndpointSetup());
    }
}
