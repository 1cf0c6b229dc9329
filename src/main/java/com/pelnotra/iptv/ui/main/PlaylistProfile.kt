/*
 * A stored playlist source; the adapter compares id with activeId and prefers a non-blank host
 * over m3uUrl.
 */
package com.pelnotra.iptv.ui.main

data class PlaylistProfile(
    val id:            String,
    val name:          String,
    val host:          String,
    val user:          String,
    val pass:          String,
    val outputFormat:  String,
    val m3uUrl:        String,
    val epgUrl:        String,
    val extraEpgUrl:   String
)
