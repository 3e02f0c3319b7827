package app.keystore

import android.content.Context

// Bound reference to Context.getSystemService(String).
class ServiceLookup(context: Context) : (String) -> Any? by context::getSystemService
