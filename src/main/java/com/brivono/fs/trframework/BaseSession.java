package com.brivono.fs.trframework;

/**
 * Broker session in base mode: frames travel unencrypted.
 */
class BaseSession extends TRBrokerSession
{
    BaseSession(BrokerPeripheral peripheral)
    {
        super(peripheral);
        connectionContext.encryptionMode = EncryptionMode.Base;
    }
}
