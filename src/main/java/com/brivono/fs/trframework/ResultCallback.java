package com.brivono.fs.trframework;

interface ResultCallback {
    void deliver(HttpResponse response);
}
