/*
 * App-wide constants for an update install action and the EPG day count.
 */
package com.pelnotra.iptv.ui.main

const val APP_ACTION_UPDATE_INSTALL_EVENT = "com.pelnotra.iptv.UPDATE_INSTALL_EVENT"
const val APP_EPG_DAYS = 9
