package com.wellenor.hades2.databuild

/**
 * Pinned upstream mod sources and the owner of their mirrors.
 */
object ModPinsGenerated {
    /**
     * A const val is copied into each caller at compile time, so code compiled against the old
     * value keeps it until that code is rebuilt.
     */
    const val MIRROR_OWNER: String = "sample-mirror-owner"

    /**
     * Every sha is a full 40-character commit hash, so each entry names one fixed commit and
     * not a branch that can move. Some URLs omit the ".git" suffix, which GitHub accepts either
     * way. Only the Hades-II-HadesBiomes entry sets exclude and thunderstore; the rest take
     * ModPin's defaults for both. Its remap pairs a package prefix with a source prefix, "plugins/"
     * with "src/" and "plugins_data/" with "data/". The dirs are all distinct. "ENVY" and
     * "LuaENVY-ENVY" are separate entries pointing at two different repositories named ENVY.
     */
    val ALL: List<ModPin> = listOf(
        ModPin(
            dir = "LuaENVY-ENVY",
            url = "https://github.com/LuaENVY/ENVY.git",
            sha = "fcc9c57f5c9e7d56a6372d838a83159fd4c0e2a9",
        ),
        ModPin(
            dir = "ENVY",
            url = "https://github.com/SGG-Modding/ENVY.git",
            sha = "d6a4ee4da3f361ecfc5ec3ae2af72ebd8de58ba2",
        ),
        ModPin(
            dir = "Chalk",
            url = "https://github.com/SGG-Modding/Chalk.git",
            sha = "8ee0317bf9b839826643b32bddff38af12f628a2",
        ),
        ModPin(
            dir = "SJSON-Plugin",
            url = "https://github.com/SGG-Modding/SJSON-Plugin.git",
            sha = "432baa7978a28e9cb99b32677a3f2e51ae441488",
        ),
        ModPin(
            dir = "ReLoad",
            url = "https://github.com/SGG-Modding/ReLoad.git",
            sha = "6fd7138fd4bc7e77a300bc2c94b88bfba160a335",
        ),
        ModPin(
            dir = "DemonDaemon",
            url = "https://github.com/SGG-Modding/DemonDaemon.git",
            sha = "e556133951c2bda89c2c236aa0087151ae2ad08c",
        ),
        ModPin(
            dir = "ModUtil",
            url = "https://github.com/SGG-Modding/ModUtil.git",
            sha = "3ee4392d6580fe3cbc45b7d8eeba67d978511552",
        ),
        ModPin(
            dir = "zannc-GodsAPI-2.1.0",
            url = "https://github.com/excellent-ae/zannc-GodsAPI.git",
            sha = "7f5f1962852b12c16eb1bc54b5be2854444e528c",
        ),
        ModPin(
            dir = "zannc-KeepsakeExtender-1.0.1",
            url = "https://github.com/excellent-ae/zannc-KeepsakeExtender.git",
            sha = "5d6e07821d5a267ec7648db0cd6b2bdcfe1e8f6c",
        ),
        ModPin(
            dir = "zannc-SharedKeepsakePort",
            url = "https://github.com/excellent-ae/zannc-SharedKeepsakePort.git",
            sha = "96755f161017b6799a4a1d675dada97eaa0fda46",
        ),
        ModPin(
            dir = "Hades-II-CosmeticsAPI",
            url = "https://github.com/NikkelM/Hades-II-CosmeticsAPI.git",
            sha = "79a8f6ae473ed58c9c0f306943feeffb87ab854b",
        ),
        ModPin(
            dir = "Hades-II-UnlockHadesMusic-1.4.6",
            url = "https://github.com/NikkelM/Hades-II-UnlockHadesMusic.git",
            sha = "6c15a8a6518d6434141f27f6b146787f9cecbc51",
        ),
        ModPin(
            dir = "BountyAPI",
            url = "https://github.com/Siuhnexus/BountyAPI",
            sha = "ccca66b39a65defdf54b4be3d5b77f40d0bb5389",
        ),
        ModPin(
            dir = "Hades-II-HadesBiomes",
            url = "https://github.com/NikkelM/Hades-II-HadesBiomes.git",
            sha = "938e18d745a5d3e3f34c11b709f7eb6e2ab73ead",
            exclude = listOf("development/", "img/"),
            thunderstore = Thunderstore(namespace = "NikkelM", name = "Zagreus_Journey", version = "1.3.0", remap = listOf("plugins/" to "src/", "plugins_data/" to "data/")),
        ),
        ModPin(
            dir = "HermesDuos",
            url = "https://github.com/WistitiPNF-404/HermesDuos",
            sha = "c6ff49eb08155cbe99e458edb1716369c349db8e",
        ),
        ModPin(
            dir = "WrathOfOlympus",
            url = "https://github.com/WistitiPNF-404/WrathOfOlympus",
            sha = "d755813f716d2c807ecadcc3c9ab37723e107ca3",
        ),
        ModPin(
            dir = "Hades-2-Mods",
            url = "https://github.com/BlueRaja/Hades-2-Mods",
            sha = "6417649215e88963aabf6953f88aae32c65402fc",
        ),
        ModPin(
            dir = "Flip_the_Arcana_Mod",
            url = "https://github.com/Read-Em-And-Weep/Flip_the_Arcana_Mod",
            sha = "13b144f1f5d7d624dfbf16c15bc283c893c24e63",
        )
    )
}
