package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;

/**
 * RfInterface state changes and activation results are separate events. Activation and
 * deactivation also pass a callbackId and the AddressingMode in use.
 */
public interface SdkEventListener extends BaseEventListener {

    /**
     * Event called when an RfInterface changes state.
     */
    void rfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState state);

    /**
     * Event called after an RfInterface was activated.
     */
    void rfInterfaceActivatedEvent(long callbackId, AddressingMode communicationMode, RfInterface rfInterface);

    /**
     * Event called after an RfInterface was deactivated.
     */
    void rfInterfaceDeactivatedEvent(long callbackId, AddressingMode communicationMode, RfInterface rfInterface);
}
