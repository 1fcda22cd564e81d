-- Entry point of the mod runtime: the engine runs this file from hades2-mods/ when HADES2_MODS is set.
local root = ...
root = root or "."
package.path = root .. "/runtime/?.lua;" .. package.path
local rom = require("rom")
rom.root = root
require("loader").run(rom)
