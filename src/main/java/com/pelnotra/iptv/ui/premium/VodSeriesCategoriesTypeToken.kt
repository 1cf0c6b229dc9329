/*
 * A TypeToken subclass so Gson deserializes into List<XcCategory> elements.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.google.gson.reflect.TypeToken

internal class VodSeriesCategoriesTypeToken : TypeToken<List<FinalTVActivity.XcCategory>>()
