/*
 * Holds one profile: a title and an argument string, as built by Profiles.load.
 */
package com.zendalor.data

data class Profile(
    val title: String,
    val args: String,
)
