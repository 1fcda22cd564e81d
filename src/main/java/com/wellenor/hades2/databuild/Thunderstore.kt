package com.wellenor.hades2.databuild

/**
 * Where to pull a mod from Thunderstore, and how to rename its entries when extracting.
 */
data class Thunderstore(
    val namespace: String,
    val name: String,
    val version: String,
    /** Entry path renames, as pairs. */
    val remap: List<Pair<String, String>> = emptyList(),
) {
    /** The download URL for this exact [version]. */
    val downloadUrl: String
        get() = "https://thunderstore.io/package/download/$namespace/$name/$version/"
}
