/*
 * Gives Gson the full List<XcCategory> type, which erasure would otherwise drop.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.google.gson.reflect.TypeToken

internal class VodSeriesCategoriesRetryTypeToken : TypeToken<List<FinalTVActivity.XcCategory>>()
