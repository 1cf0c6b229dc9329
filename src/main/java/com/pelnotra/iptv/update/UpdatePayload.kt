/*
 * Holds an update's numeric version code and its display version name.
 */
package com.pelnotra.iptv.update

data class UpdatePayload(
    val versionCode: Long,
    val versionName: String
)
