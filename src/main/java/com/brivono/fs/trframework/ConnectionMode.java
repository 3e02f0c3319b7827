package com.brivono.fs.trframework;

/**
 * Internal state of a broker session, from the first connect to the final disconnect.
 * TRDeviceConnectionState is the public view of it.
 */
enum ConnectionMode
{
    Disconnected(0),
    Connecting(1),
    ServiceDiscovery(2),
    CharNotificationSetup(3),
    Connected(4),
    Authenticating(5),
    Authenticated(6),
    CharNotificationTeardown(7),
    ClosingConnection(8),
    Disconnecting(9),
    WaitForRestart(10);

    final Integer value;

    ConnectionMode(int value)
    {
        this.value = value;
    }

    static ConnectionMode fromValue(Integer value)
    {
        if (value != null)
        {
            for (ConnectionMode mode : values())
            {
                if (mode.value.equals(value))
                {
                    return mode;
                }
            }
        }
        return null;
    }
}
