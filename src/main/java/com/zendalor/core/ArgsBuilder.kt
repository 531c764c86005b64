package com.zendalor.core

import android.content.Context

/** argv для нативного прокси-движка. */
object ArgsBuilder {
    private const val PROGRAM = "ciadpi"

    /**
     * Gives the program name, `-i host -p port`, then [cmd] split on whitespace. A double-quoted
     * part stays one argument and loses its quotes: `-H ":a b"` gives `-H` and `:a b`.
     */
    fun build(context: Context, host: String, port: String, cmd: String): Array<String> {
        val args = mutableListOf(PROGRAM, "-i", host, "-p", port)
        val current = StringBuilder()
        var quoted = false
        var inArg = false
        for (c in cmd) {
            when {
                c == '"' -> {
                    quoted = !quoted
                    inArg = true
                }
                c.isWhitespace() && !quoted -> {
                    if (inArg) args.add(current.toString())
                    current.setLength(0)
                    inArg = false
                }
                else -> {
                    current.append(c)
                    inArg = true
                }
            }
        }
        if (inArg) args.add(current.toString())
        return args.toTypedArray()
    }
}
