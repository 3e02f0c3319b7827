/*
 * Renders a throwable's printed stack trace, including its causes, into a String.
 */
package app.keystore

import java.io.PrintWriter
import java.io.StringWriter

fun Throwable.getStackTraceString(): String {
    val st = StringWriter()
    val pw = PrintWriter(st)
    printStackTrace(pw)
    return st.toString()
}
