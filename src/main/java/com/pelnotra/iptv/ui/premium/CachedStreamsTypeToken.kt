/*
 * An anonymous-style TypeToken subclass that gives Gson the full List<XcStream> type.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.google.gson.reflect.TypeToken

internal class CachedStreamsTypeToken : TypeToken<List<FinalTVActivity.XcStream>>()
