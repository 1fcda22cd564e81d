-- Loads the staged plugins in ORDER: the base plugins always, the others when enabled-mods.txt lists them.
local loader = {}

loader.ORDER = {
    { guid = 'LuaENVY-ENVY', version = '1.2.0', base = true },
    { guid = 'SGG_Modding-ENVY', version = '1.0.0', base = true },
    { guid = 'SGG_Modding-Chalk', version = '2.1.1', base = true },
    { guid = 'SGG_Modding-SJSON', version = '1.0.0', base = true },
    { guid = 'SGG_Modding-ReLoad', version = '1.0.2', base = true },
    { guid = 'SGG_Modding-DemonDaemon', version = '1.0.0', base = true },
    { guid = 'SGG_Modding-ModUtil', version = '4.0.1', base = true },
    { guid = 'zannc-GodsAPI', version = '2.1.0' },
    { guid = 'zannc-KeepsakeExtender', version = '1.0.1' },
    { guid = 'zannc-SharedKeepsakePort', version = '1.0.0' },
    { guid = 'NikkelM-Cosmetics_API', version = '1.0.0' },
    { guid = 'NikkelM-Hades_OST_for_the_Music_Maker', version = '1.4.6' },
    { guid = 'Siuhnexus-BountyAPI', version = '1.0.0' },
    { guid = 'BlueRaja-IncantationsAPI', version = '1.0.0' },
    { guid = 'NikkelM-Zagreus_Journey', version = '1.3.0' },
    { guid = 'Wistiti-HermesDuos', version = '1.0.0' },
    { guid = 'Wistiti-WrathOfOlympus', version = '1.0.0' },
    { guid = 'BlueRaja-FavorOfTheGods', version = '1.0.0' },
    { guid = 'ReadEmAndWeep-Flip_the_Arcana_Mod', version = '1.0.0' },
    { guid = 'RensaVio-DualScreen', version = '1.0', runtime = 'dual_screen' },
}

function loader.run(rom)
    local enabled = rom.readEnabled()
    for _, entry in ipairs(loader.ORDER) do
        if entry.base or enabled[entry.guid] then
            local main = entry.runtime and (rom.root .. "/runtime/" .. entry.runtime .. ".lua")
                or (rom.root .. "/plugins/" .. entry.guid .. "/main.lua")
            local chunk = loadfile(main)
            if chunk then
                rom.loaded[entry.guid] = entry.version
                local ok, err = pcall(chunk, rom, entry.guid)
                if not ok then rom.log(entry.guid .. " failed: " .. tostring(err)) end
            else
                rom.log(entry.guid .. " has no " .. main)
            end
        end
    end
    require("mapsweep").run(rom)
end

return loader
