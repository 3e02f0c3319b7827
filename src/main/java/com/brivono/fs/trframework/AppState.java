package com.brivono.fs.trframework;

/**
 * Whether the host application is in the foreground.
 */
enum AppState
{
    Unknown,
    Foreground,
    Background
}
