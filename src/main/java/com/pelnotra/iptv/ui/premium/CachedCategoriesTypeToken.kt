/*
 * Subclassing TypeToken keeps the List<XcCategory> element type available to Gson at runtime.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.google.gson.reflect.TypeToken

internal class CachedCategoriesTypeToken : TypeToken<List<FinalTVActivity.XcCategory>>()
