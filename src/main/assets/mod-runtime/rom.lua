-- The runtime's shared table: where the mods tree is, the enabled plugins, and a log line helper.
local rom = { root = ".", enabled = {}, loaded = {} }

function rom.log(text)
    print("[mods] " .. text)
end

function rom.readEnabled()
    local enabled = {}
    local file = io.open(rom.root .. "/enabled-mods.txt", "r")
    if file then
        for line in file:lines() do
            local guid = line:gsub("#.*", ""):match("^%s*(.-)%s*$")
            if guid ~= "" then enabled[guid] = true end
        end
        file:close()
    end
    rom.enabled = enabled
    return enabled
end

return rom
