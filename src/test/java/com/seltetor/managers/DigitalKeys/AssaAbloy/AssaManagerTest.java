package com.seltetor.managers.DigitalKeys.AssaAbloy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ASSA ABLOY SDK as the app's key manager starts it. Every obfuscated string of the SDK decodes to "", so its
 * secure element stops where it looks up its vault class by name, and its HTTP client where it looks up its charset.
 */
@RunWith(RobolectricTestRunner.class)
public class AssaManagerTest {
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

    @Before
    public void initialize() {
        manager.initializeMobileKeysApi(RuntimeEnvironment.getApplication());
    }

    private Object awaitOutcome() throws InterruptedException {
        for (int i = 0; i < 250 && outcome.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.getAndSet(null);
    }

    @Test
    public void startupCompletesAndKeyCallsReachTheSecureElement() throws Exception {
        MobileKeys mobileKeys = manager.getMobileKeysFactory().getMobileKeys();
        assertNotNull(manager.getMobileKeysFactory().getReaderConnectionController().getScanConfiguration());

        manager.mobileKeysStartup(callback);
        assertEquals("completed", awaitOutcome());

        try {
            mobileKeys.isEndpointSetupComplete();
            throw new AssertionError("the vault record cannot be read here");
        } catch (MobileKeysException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        assertTrue(manager.listMobileKeys().isEmpty());
    }

    @Test
    public void withoutSetupTheManagerReportsNoEndpointAndStartsNoUpdate() throws Exception {
        assertFalse(manager.isEndpointSetup());
        manager.updateEndpoint(callback);
        assertNull(awaitOutcome());

        manager.setupEndpoint("INVITE-0001", callback);
        Object failure = awaitOutcome();
        assertTrue(String.valueOf(failure), failure instanceof MobileKeysException);
        assertTrue(((MobileKeysException) failure).getCause() instanceof ApiException);
    }
}
