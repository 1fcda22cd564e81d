-- Dual Screen: asks the engine to show the Inventory, Boons, Arcana and Gifts screens on the second display.
local rom = ...
rom.dualScreen = { screens = { "Inventory", "Boons", "Arcana", "Gifts" } }
rom.log("dual screen: " .. table.concat(rom.dualScreen.screens, ", "))
