/*
 * Reads the profiles.list asset and skips blank lines and lines starting with '#'.
 */
package com.zendalor.data

import android.content.Context

object Profiles {
    fun load(context: Context): List<Profile> =
        context.assets.open("profiles.list").bufferedReader().readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line ->
                val parts = line.split("|", limit = 2)
                // Only the first '|' splits: "a|b|c" gives args "b|c", and a line with no '|' gets
                // empty args.
                Profile(parts[0], parts.getOrElse(1) { "" })
            }
}
