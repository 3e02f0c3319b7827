/*
 * Callbacks with no arguments for session start, stop, pause and resume.
 */
package app.keystore;

public interface SessionEvents {
    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
