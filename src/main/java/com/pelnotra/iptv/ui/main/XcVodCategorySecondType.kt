/*
 * Gson type for a List<XcCategory>, identical to XcVodCategoryFirstType.
 */
package com.pelnotra.iptv.ui.main

import com.pelnotra.iptv.ui.main.FinalTVActivity.XcCategory
import com.google.gson.reflect.TypeToken

internal class XcVodCategorySecondType : TypeToken<List<XcCategory>>()
