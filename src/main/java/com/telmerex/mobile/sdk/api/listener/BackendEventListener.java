package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.SdkStatus;

/**
 * Receives backend lifecycle events. Each completion event passes an SdkStatus, so check isSuccess
 * before relying on the outcome. Synchronization has separate start and done events, and only the
 * done event carries a status.
 */
public interface BackendEventListener extends BaseEventListener {
    /**
     * Event called when a synchronization with the backend starts.
     */
    void backendSynchronizeStartEvent();

    /**
     * Event called when the synchronization with the backend is finished.
     * @param status Status of the synchronization.
     */
    void backendSynchronizeDoneEvent(SdkStatus status);

    /**
     * Event called when the SDK was unregistered from the backend.
     * @param status Status of the unregister operation.
     */
    void backendUnregisteredEvent(SdkStatus status);

    /**
     * Event called when the registration with the backend was initialized.
     * @param status Status of the operation.
     */
    void backendRegistrationInitializedEvent(SdkStatus status);

    /**
     * Event called when the registration with the backend is finished.
     * @param status Status of the operation.
     */
    void backendRegistrationFinishedEvent(SdkStatus status);
}
