package com.brivono.fs.trframework;

enum AuthMode
{
    Manual,
    Automatic;
}
