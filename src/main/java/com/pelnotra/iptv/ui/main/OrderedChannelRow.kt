package com.pelnotra.iptv.ui.main

/** Minimal data container for an ordered channel row. */
data class OrderedChannelRow(val streamId: Int, val name: String)
