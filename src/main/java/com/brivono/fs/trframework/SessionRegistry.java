package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.HashMap;

//Contains references to all of the active broker sessions maintained in the library
abstract class SessionRegistry
{
    //------------------------------
    //Fields
    //------------------------------
    private static final HashMap sessions = new HashMap();

    //------------------------------
    //Methods/Functions
    //------------------------------
    static ArrayList allSessions()
    {
        //Return all active sessions
        return new ArrayList(sessions.values());
    }

    /**
     * A null session or peripheral raises an exception that is swallowed here, so the call
     * silently does nothing.
     */
    static void removeSession(TRBrokerSession session)
    {
        //Remove the specified session
        //Params:
        //  session: A reference to the session to be removed
        try
        {
            synchronized (sessions)
            {
                sessions.remove(session.peripheral.getIdentifier());
            }
        }
        catch (Exception ex)
        {
            //Ignore any errors in the session registration
        }
    }

    //------------------------------
    //Methods/Functions - Static
    //------------------------------
    static TRBrokerSession findSession(BrokerPeripheral peripheral)
    {
        //Return a session for the specified peripheral, if one exists
        //Params:
        //  peripheral: A reference to the target peripheral
        if(peripheral != null)
        {
            // A null peripheral, or an identifier not registered, returns null.
            if(sessions.containsKey(peripheral.getIdentifier()))
            {
                return (TRBrokerSession)sessions.get(peripheral.getIdentifier());
            }
        }

        return null;
    }

    static TRBrokerSession obtainSession(BrokerPeripheral peripheral, DKOperationRequest operation)
    {
        //Return a session for the specified peripheral, if one exists otherwise create a session
        return SessionRegistry.obtainSessionWithFactory(peripheral,operation,null);
    }

    /**
     * An existing session is returned unchanged, ignoring both operation and factory. Only the
     * first call for a peripheral decides the session type.
     */
    static TRBrokerSession obtainSessionWithFactory(BrokerPeripheral peripheral, DKOperationRequest operation, SessionFactory factory)
    {
        //Return a session for the specified peripheral, if one exists otherwise create a session with the factory
        TRBrokerSession session = SessionRegistry.findSession(peripheral);

        if(session == null)
        {
            if(factory != null)
            {
                // The factory takes priority over the operation's mode. If it returns null,
                // creation falls through to the capability fallback below.
                session = factory.create(peripheral);
            }
            else
            {

                EncryptionMode encryptionMode = null;
                if(operation != null)
                {
                    encryptionMode = operation.connectionMode;
                }

                if(encryptionMode != null)
                {
                    // A requested mode the peripheral does not support leaves session null, so the
                    // fallback picks a type by capability.
                    if(EncryptionMode.Ecc == encryptionMode && peripheral.isEccSupported())
                    {
                        session = new EccBrokerSession(peripheral);
                    }
                    else if(EncryptionMode.ReducedInstructionSet == encryptionMode && peripheral.isReducedInstructionSetSupported())
                    {
                        session = new KeyObtainBrokerSession(peripheral);
                    }
                    else if(EncryptionMode.FullyEncrypted == encryptionMode && peripheral.isFullyEncryptedSupported())
                    {
                        session = new TRBrokerSession(peripheral);
                    }
                    else if(EncryptionMode.PartiallyEncrypted == encryptionMode && peripheral.isPartiallyEncryptedSupported())
                    {
                        // Fully and partially encrypted modes both use TRBrokerSession.
                        session = new TRBrokerSession(peripheral);
                    }
                    else if(EncryptionMode.Base == encryptionMode)
                    {
                        // Base needs no capability check; it is the only path that creates a
                        // BaseSession.
                        session = new BaseSession(peripheral);
                    }
                }
            }

            // Fallback order is ECC, then reduced instruction set, then TRBrokerSession.
            // peripheral must be non-null here or this throws.
            if(session == null)
            {
                if(peripheral.isEccSupported())
                {
                    session = new EccBrokerSession(peripheral);
                }
                else if(peripheral.isReducedInstructionSetSupported())
                {
                    session = new KeyObtainBrokerSession(peripheral);
                }
                else
                {
                    session = new TRBrokerSession(peripheral);
                }
            }

            // Runs only for newly created sessions, before they become visible in the registry.
            session.setProtocolVersion();

            SessionRegistry.storeSession(session);
        }

        return session;

    }


    static void storeSession(TRBrokerSession session)
    {
        //Store the specified session in the registry for future use
        //Params:
        //  session: A reference to the session to be stored
        try
        {
            synchronized (sessions)
            {
                // Replaces any session already stored under the same identifier. Errors, such as a
                // null session, are swallowed.
                sessions.put(session.peripheral.getIdentifier(), session);
            }
        }
        catch (Exception ex)
        {
            //Ignore any errors in the session registration
        }
    }

    interface SessionFactory
    {
        TRBrokerSession create(BrokerPeripheral peripheral);
    }
}
