-- After loading: reports the map files that the loaded plugins placed under plugins_data/.
local mapsweep = {}

function mapsweep.run(rom)
    local count = 0
    for guid in pairs(rom.loaded) do
        local maps = io.open(rom.root .. "/plugins_data/" .. guid .. "/Content/Maps", "r")
        if maps then
            count = count + 1
            maps:close()
        end
    end
    rom.log("map sweep: " .. count .. " plugin(s) with maps")
end

return mapsweep
