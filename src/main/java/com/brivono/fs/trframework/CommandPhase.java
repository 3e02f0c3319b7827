package com.brivono.fs.trframework;

/**
 * Whether a session runs inside a host session.
 */
enum CommandPhase
{
    None,
    HostSession
}
