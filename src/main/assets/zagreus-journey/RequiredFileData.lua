-- The Hades I files that Zagreus' Journey needs, as the importer reads them.
mod.AudioFileMappings = {
    ["Music"] = "ZJ_Music",
}

mod.BikFileNames = {
    "Intro",
}

mod.MapFileMappings = {
    ["RoomOpening"] = "ZJ_RoomOpening",
    ["Tartarus_01"] = "ZJ_Tartarus_01",
}

-- Map texts that Zagreus' Journey ships itself.
mod.MapTextFileNames = {
    ["RoomOpening"] = true,
}
