package com.wellenor.hades2.databuild

/**
 * The pack's mods and their pinned SHAs.
 */
object ModPins {
    /**
     * This is a getter, so every read goes to ModPinsGenerated.ALL.
     */
    val ALL: List<ModPin> get() = ModPinsGenerated.ALL

    /**
     * If two pins share a dir, the first one wins. An unknown dir throws IllegalStateException.
     */
    fun byDir(dir: String): ModPin = ALL.firstOrNull { it.dir == dir }
        ?: error("no pin named $dir")

    const val ZAGREUS_JOURNEY_DIR = "Hades-II-HadesBiomes"

    /** Owner of the mirror repos used as the last fallback source. */
    const val MIRROR_OWNER = "example-mirror"
}
