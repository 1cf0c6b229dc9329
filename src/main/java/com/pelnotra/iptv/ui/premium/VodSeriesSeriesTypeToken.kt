/*
 * Preserves the List<XcSeries> generic type so Gson can build typed elements.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.google.gson.reflect.TypeToken

internal class VodSeriesSeriesTypeToken : TypeToken<List<FinalTVActivity.XcSeries>>()
