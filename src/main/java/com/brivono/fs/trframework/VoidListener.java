package com.brivono.fs.trframework;

/**
 * A completion without a result.
 */
interface VoidListener
{
    void onComplete();
}
