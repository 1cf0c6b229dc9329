/*
 * Supplies Gson with the List<XcVodStream> type that erasure would hide.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.google.gson.reflect.TypeToken

internal class VodSeriesVodStreamsTypeToken : TypeToken<List<FinalTVActivity.XcVodStream>>()
