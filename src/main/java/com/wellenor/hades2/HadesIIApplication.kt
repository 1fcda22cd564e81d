/*
 * Sets up the launcher for the game at application start. onCreate derives a touch-pad layout from
 * the display size and installs it with TouchGamepadHost. It then installs one LauncherConfig with
 * LauncherHost, which covers the launcher options, asset tiers, a two-archive data build, GPU
 * driver handling and a fixed mod list with its libraries and dependency map. Strings are resolved
 * from resources once, during install, but the many context lambdas in the config run later,
 * whenever the launcher calls them. launcherSubtitle and gameDataReady read LauncherHost.config
 * back, so they only give meaningful results after install has run.
 */
package com.wellenor.hades2

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.view.WindowManager
import com.wellenor.hades2.databuild.Hades2DataBuilder
import com.rensavio.launcher.LauncherConfig
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.LauncherOption
import com.rensavio.launcher.LauncherOptionChoice
import com.rensavio.launcher.LauncherOptionControl
import com.rensavio.launcher.LauncherOptionScreen
import com.rensavio.launcher.assets.AssetManagementConfig
import com.rensavio.launcher.assets.AssetStorage
import com.rensavio.launcher.assets.AssetTierConfig
import com.rensavio.launcher.databuild.DataBuildConfig
import com.rensavio.launcher.databuild.DataBuildStorage
import com.rensavio.launcher.databuild.DataSourceSlot
import com.rensavio.launcher.gpu.GpuDriverConfig
import com.rensavio.launcher.gpu.GpuDriverEntry
import com.rensavio.launcher.log.CrashReporter
import com.rensavio.launcher.log.LauncherLog
import com.rensavio.launcher.mods.ModEnabledStore
import com.rensavio.launcher.mods.ModEntry
import com.rensavio.launcher.mods.ModInstallAction
import com.rensavio.launcher.mods.ModManagementConfig
import com.rensavio.launcher.mods.PreflightNotice
import com.rensavio.launcher.touch.TouchGamepadConfig
import com.rensavio.launcher.touch.TouchGamepadEditorActivity
import com.rensavio.launcher.touch.TouchGamepadHost
import com.rensavio.launcher.touch.TouchGamepadLayout
import com.rensavio.launcher.touch.TouchGamepadSettings
import java.io.File
import kotlin.math.min

/**
 * Android creates this Application in every process of the app, so onCreate runs again in each
 * one, including the process whose name carries GAME_PROCESS_SUFFIX.
 */
class HadesIIApplication : Application() {

    /**
     * The log tag and crash reporter are set up before any configuration work, so failures in the
     * steps below are logged under the right tag and reported.
     */
    override fun onCreate() {
        super.onCreate()
        LauncherLog.setTag("hades2")
        // The current process name feeds both the crash reporter and the main-process check near
        // the end of onCreate.
        val process = Application.getProcessName()
        CrashReporter.install(this, process)
        // These are raw pixel metrics for the current orientation, so the layout table is chosen
        // from whichever sizes the process starts with.
        val metrics = resources.displayMetrics
        val layoutTable = HadesPadLayout.tableFor(metrics.widthPixels, metrics.heightPixels)
        // Only the STACKED table changes the size and scale limits passed below; every other table
        // keeps the library defaults.
        val stacked = layoutTable == HadesPadLayout.Table.STACKED
        // The shorter screen edge is converted to dp, so a 1080 px edge at density 2.625 gives
        // about 411 dp, and that value caps the stacked pad size.
        val shortSideDp = min(metrics.widthPixels, metrics.heightPixels) / metrics.density
        // A stacked layout gets a size range from 80 dp up to a cap based on the short side, and a
        // scale range of 0.5 to 1.0. Other layouts pass a null size range and the default scale
        // range. The layout file name and prefs prefix decide where the custom layout and pad
        // settings are stored.
        TouchGamepadHost.install(
            TouchGamepadConfig(
                controls = HadesPadLayout.controls(layoutTable) { id -> getString(id) },
                customLayoutFile = "hades2-touchpad-layout.txt",
                defaultOpacity = 0.75f,
                defaultSizeDp = 170f,
                allowFlipControllerAction = true,
                sizeRangeDp = if (stacked) 80f..TouchGamepadLayout.stackedMaxSizeDp(shortSideDp) else null,
                scaleRange = if (stacked) 0.5f..1.0f else TouchGamepadConfig.DEFAULT_SCALE_RANGE,
                hiddenByDefaultIds = HadesPadLayout.HIDDEN_BY_DEFAULT,
                prefsKeyPrefix = "hades2-touchpad",
                skin = HadesPadLayout.SKIN,
                layoutVersion = HadesPadLayout.LAYOUT_VERSION))
        // The panel size is read once here and used only to build the render resolution choices,
        // so the list reflects the display present at process start.
        val panel = DisplayResolution.panelOf(getSystemService(WindowManager::class.java))
        // The config is built eagerly, so every getString and defaultAssetTier() call here runs
        // once during install. Lambdas that take a ctx run only when the launcher invokes them.
        // Asset management requires the listed base paths plus a high or low tier, and those tiers
        // use the 1080p and 720p directories. The data build takes a required hades2 ZIP and an
        // optional hades1 ZIP. Its launchReady needs both a file at hades2/Hades II under external
        // files and at least one ready asset tier, and it returns false when the external files
        // dir is null.
        LauncherHost.install(
            LauncherConfig(
                title = getString(R.string.h2_game_title),
                tagline = "",
                subtitle = ::launcherSubtitle,
                appLabel = getString(R.string.h2_app_label),
                gameId = "HadesII",
                prefsName = "hades2",
                saveGlobs = listOf("Profile*.sav", "*.sav"),
                userDataDirOverride = { ctx ->
                    ctx.getExternalFilesDir(null)?.let { File(it, "userdata/Supergiant Games/Hades II") }
                },
                preImportMarkerNames = setOf("pre-import.bak.zip"),
                requireSaveImport = false,
                settings = listOf(
                    LauncherOption(OPTION_RENDER_RES,
                        getString(R.string.h2_opt_res_label),
                        getString(R.string.h2_opt_res_hint),
                        DisplayResolution.choices(panel.width, panel.height).map { (value, size) ->
                            val label = if (value == "native") getString(R.string.h2_opt_res_native, size.width, size.height)
                                        else getString(R.string.h2_opt_res_choice, size.width, size.height)
                            // Each choice pairs a stored value with a pixel size. The "native"
                            // value gets its own label and is also the default, and every other
                            // value is labelled with its width and height.
                            LauncherOptionChoice(value, label)
                        },
                        "native",
                        control = LauncherOptionControl.SLIDER),
                    LauncherOption(OPTION_FPS_LIMIT,
                        getString(R.string.h2_opt_fps_label),
                        getString(R.string.h2_opt_fps_hint),
                        (30..120 step 5).map {
                            // The range 30..120 step 5 yields 19 numeric choices (30, 35, up to
                            // 120), and "unlimited" is appended last for 20 in all, so the slider
                            // ends on the uncapped setting. The default is "60".
                            LauncherOptionChoice(it.toString(), getString(R.string.h2_opt_fps_choice, it.toString()))
                        } + LauncherOptionChoice(FPS_UNLIMITED, getString(R.string.h2_opt_fps_unlimited)),
                        "60",
                        control = LauncherOptionControl.SLIDER),
                    LauncherOption(OPTION_PRESENT_MODE,
                        getString(R.string.h2_opt_present_label),
                        getString(R.string.h2_opt_present_hint),
                        listOf(
                            LauncherOptionChoice(PRESENT_IMMEDIATE, getString(R.string.h2_opt_present_immediate)),
                            LauncherOptionChoice(PRESENT_MAILBOX, getString(R.string.h2_opt_present_mailbox)),
                            LauncherOptionChoice(PRESENT_FIFO, getString(R.string.h2_opt_present_fifo))),
                        PRESENT_FIFO,
                        control = LauncherOptionControl.SLIDER),
                    LauncherOption(OPTION_BCN_TEXTURE_COMPATIBILITY,
                        getString(R.string.h2_opt_bcn_label),
                        getString(R.string.h2_opt_bcn_hint),
                        listOf(
                            LauncherOptionChoice("0", getString(R.string.h2_opt_bcn_off)),
                            LauncherOptionChoice("1", getString(R.string.h2_opt_bcn_on))),
                        "0",
                        control = LauncherOptionControl.TOGGLE),
                    LauncherOption(OPTION_ASYNC_SUBMIT,
                        getString(R.string.h2_opt_async_label),
                        getString(R.string.h2_opt_async_hint),
                        listOf(
                            LauncherOptionChoice(ASYNC_OFF, getString(R.string.h2_opt_async_off)),
                            LauncherOptionChoice(ASYNC_ON, getString(R.string.h2_opt_async_on))),
                        ASYNC_ON,
                        control = LauncherOptionControl.TOGGLE),
                    LauncherOption(OPTION_CEL_SHADING,
                        getString(R.string.h2_opt_cel_label),
                        getString(R.string.h2_opt_cel_hint),
                        listOf(
                            LauncherOptionChoice(CEL_OFF, getString(R.string.h2_opt_cel_off)),
                            LauncherOptionChoice(CEL_ON, getString(R.string.h2_opt_cel_on))),
                        CEL_ON,
                        control = LauncherOptionControl.TOGGLE),
                    LauncherOption("touchpad_mode",
                        getString(R.string.h2_opt_touchpad_label),
                        getString(R.string.h2_opt_touchpad_hint),
                        listOf(
                            LauncherOptionChoice("auto", getString(R.string.h2_opt_touchpad_auto)),
                            LauncherOptionChoice("on", getString(R.string.h2_opt_touchpad_on)),
                            LauncherOptionChoice("off", getString(R.string.h2_opt_touchpad_off))),
                        "auto",
                        SCREEN_GAMEPAD),
                    LauncherOption("touchpad_opacity",
                        getString(R.string.h2_opt_opacity_label),
                        getString(R.string.h2_opt_opacity_hint),
                        (10..100 step 10).map {
                            // The range 10..100 step 10 gives ten percentage choices stored as
                            // strings such as "70", which is the default.
                            LauncherOptionChoice(it.toString(), getString(R.string.h2_opt_opacity_choice, it.toString()))
                        },
                        "70",
                        SCREEN_GAMEPAD,
                        LauncherOptionControl.SLIDER),
                    LauncherOption("touchpad_size",
                        getString(R.string.h2_opt_size_label),
                        getString(R.string.h2_opt_size_hint),
                        listOf(
                            LauncherOptionChoice("130", getString(R.string.h2_opt_size_small)),
                            LauncherOptionChoice("170", getString(R.string.h2_opt_size_medium)),
                            LauncherOptionChoice("210", getString(R.string.h2_opt_size_large)),
                            LauncherOptionChoice("250", getString(R.string.h2_opt_size_xlarge))),
                        "170",
                        SCREEN_GAMEPAD,
                        LauncherOptionControl.SLIDER),
                    TouchGamepadSettings.vibrationOption(
                        getString(R.string.h2_opt_vibration_label),
                        getString(R.string.h2_opt_vibration_hint),
                        SCREEN_GAMEPAD,
                        true,
                        getString(R.string.h2_opt_vibration_off),
                        getString(R.string.h2_opt_vibration_on))),
                screens = listOf(
                    LauncherOptionScreen(SCREEN_GAMEPAD,
                        getString(R.string.h2_screen_gamepad_title),
                        getString(R.string.h2_screen_gamepad_hint),
                        getString(R.string.h2_screen_gamepad_action),
                        getString(R.string.h2_screen_gamepad_action_hint),
                        TouchGamepadEditorActivity::class.java)),
                assetManagement = AssetManagementConfig(
                    gameSubdir = "hades2",
                    rootDir = { ctx -> ctx.getExternalFilesDir(null)?.let { File(it, "hades2") } },
                    requiredPaths = listOf("Hades II", "Content/Audio", "Content/Game", "Content/Scripts",
                        "Content/Shaders"),
                    highTier = AssetTierConfig(ASSET_HIGH, getString(R.string.h2_asset_high), "High",
                        listOf("Content/Packages/1080p", "Content/Movies/1080p")),
                    lowTier = AssetTierConfig(ASSET_LOW, getString(R.string.h2_asset_low), "Low",
                        listOf("Content/Packages/720p", "Content/Movies/720p")),
                    optionKey = OPTION_ASSET_QUALITY,
                    defaultTier = defaultAssetTier(),
                    autoSelect = true,
                    statusLines = { ctx ->
                        listOf(ctx.getString(if (Hades2ModInstaller.hades1Present(ctx)) R.string.h2_hades1_present
                                             else R.string.h2_hades1_absent))
                    }),
                dataBuild = DataBuildConfig(
                    gameId = "hades2",
                    sources = listOf(
                        DataSourceSlot(
                            key = "hades2",
                            title = getString(R.string.h2_src_hades2_title),
                            hint = getString(R.string.h2_src_hades2_hint),
                            required = true,
                            archiveMimeTypes = ZIP_MIME_TYPES,
                            requiredUnless = { ctx -> gameDataReady(ctx) }),
                        DataSourceSlot(
                            key = "hades1",
                            title = getString(R.string.h2_src_hades1_title),
                            hint = getString(R.string.h2_src_hades1_hint),
                            required = false,
                            archiveMimeTypes = ZIP_MIME_TYPES)),
                    destinationDirectory = { ctx -> ctx.getExternalFilesDir(null) },
                    builder = Hades2DataBuilder(),
                    consumeSourceSwitch = false,
                    launchReady = { ctx ->
                        val binary = ctx.getExternalFilesDir(null)?.let { File(it, "hades2/Hades II") }
                        val assets = LauncherHost.config.assetManagement
                        binary != null && binary.isFile && assets != null && AssetStorage.anyTierReady(ctx, assets)
                    },
                    showOnMainScreen = true),
                gpuDriverManagement = GpuDriverConfig(GpuDriverEntry.HIDDEN_ICON_HOLD, enabled = true),
                modManagement = ModManagementConfig(
                    mods = listOf(
                        ModEntry(guid = "RensaVio-DualScreen", name = "Dual Screen",
                            hint = "Inventory, Boons, Arcana, and Gifts on a second display with independent touch controls.",
                            requiresHades1 = false,
                            requiredFiles = BundledDualScreenMod::requiredFiles,
                            registered = BundledDualScreenMod::registered),
                        ModEntry("NikkelM-Zagreus_Journey", name = getString(R.string.h2_mod_zj), requiresHades1 = true,
                            requiredFiles = { ctx ->
                                ctx.getExternalFilesDir(null)?.let { root ->
                                    listOf(File(root, "hades2-mods/hades1/x64/Hades.exe"),
                                        File(root, "hades2-mods/plugins_data/NikkelM-Zagreus_Journey"))
                                } ?: emptyList()
                            },
                            unavailableMessage = getString(R.string.h2_mod_zj_unavailable)),
                        ModEntry("Wistiti-HermesDuos", name = getString(R.string.h2_mod_hermes_duos),
                            requiresHades1 = false),
                        ModEntry("Wistiti-WrathOfOlympus", name = getString(R.string.h2_mod_wrath_of_olympus),
                            requiresHades1 = false),
                        ModEntry("BlueRaja-FavorOfTheGods", name = getString(R.string.h2_mod_favor_of_the_gods),
                            requiresHades1 = false),
                        ModEntry(guid = "ReadEmAndWeep-Flip_the_Arcana_Mod",
                            name = getString(R.string.h2_mod_flip_the_arcana),
                            requiresHades1 = false,
                            note = getString(R.string.h2_mod_flip_the_arcana_note))),
                    libraries = listOf("LuaENVY-ENVY", "SGG_Modding-ENVY", "SGG_Modding-Chalk",
                        "SGG_Modding-SJSON", "SGG_Modding-ReLoad", "SGG_Modding-DemonDaemon", "SGG_Modding-ModUtil"),
                    sharedLibraries = listOf("zannc-GodsAPI", "zannc-KeepsakeExtender", "zannc-SharedKeepsakePort",
                        "NikkelM-Cosmetics_API", "NikkelM-Hades_OST_for_the_Music_Maker", "Siuhnexus-BountyAPI", "BlueRaja-IncantationsAPI"),
                    libraryNames = mapOf(
                        "LuaENVY-ENVY" to getString(R.string.h2_lib_envy),
                        "SGG_Modding-ENVY" to getString(R.string.h2_lib_envy_sgg),
                        "SGG_Modding-Chalk" to getString(R.string.h2_lib_chalk),
                        "SGG_Modding-SJSON" to getString(R.string.h2_lib_sjson),
                        "SGG_Modding-ReLoad" to getString(R.string.h2_lib_reload),
                        "SGG_Modding-DemonDaemon" to getString(R.string.h2_lib_demondaemon),
                        "SGG_Modding-ModUtil" to getString(R.string.h2_lib_modutil),
                        "zannc-GodsAPI" to getString(R.string.h2_lib_gods_api),
                        "zannc-KeepsakeExtender" to getString(R.string.h2_lib_keepsake_extender),
                        "zannc-SharedKeepsakePort" to getString(R.string.h2_lib_shared_keepsake_port),
                        "NikkelM-Cosmetics_API" to getString(R.string.h2_lib_cosmetics_api),
                        "NikkelM-Hades_OST_for_the_Music_Maker" to getString(R.string.h2_lib_hades_ost),
                        "Siuhnexus-BountyAPI" to getString(R.string.h2_lib_bounty_api),
                        "BlueRaja-IncantationsAPI" to getString(R.string.h2_lib_incantations_api)),
                    dependencies = mapOf(
                        "NikkelM-Zagreus_Journey" to listOf("zannc-GodsAPI", "zannc-KeepsakeExtender", "zannc-SharedKeepsakePort", "NikkelM-Cosmetics_API", "NikkelM-Hades_OST_for_the_Music_Maker"),
                        "zannc-SharedKeepsakePort" to listOf("zannc-GodsAPI", "zannc-KeepsakeExtender"),
                        "Wistiti-HermesDuos" to listOf("zannc-GodsAPI"),
                        "Wistiti-WrathOfOlympus" to listOf("zannc-GodsAPI", "Siuhnexus-BountyAPI"),
                        "BlueRaja-FavorOfTheGods" to listOf("BlueRaja-IncantationsAPI"),
                        "ReadEmAndWeep-Flip_the_Arcana_Mod" to listOf("BlueRaja-IncantationsAPI")),
                    stateFile = { ctx ->
                        ctx.getExternalFilesDir(null)?.let { File(it, "hades2-mods/enabled-mods.txt") }
                    },
                    pluginDir = { ctx, guid ->
                        ctx.getExternalFilesDir(null)?.let { File(it, "hades2-mods/plugins/$guid") }
                    },
                    extraDirs = { emptyList() },
                    defaultEnabled = true,
                    installAction = ModInstallAction(
                        label = getString(R.string.h2_mods_install_all),
                        confirmWhenInstalled = getString(R.string.h2_mods_reinstall_body),
                        run = { ctx, sink -> Hades2ModInstaller(ctx).run(sink) },
                        hint = getString(R.string.h2_mods_install_all_hint),
                        isInstalled = { ctx -> Hades2ModInstaller.isInstalled(ctx) },
                        preflight = { ctx ->
                            if (Hades2ModInstaller.hades1Importable(ctx)) null
                            else PreflightNotice(ctx.getString(R.string.h2_mods_no_hades1_title),
                                ctx.getString(R.string.h2_mods_no_hades1_body),
                                ctx.getString(R.string.h2_mods_no_hades1_continue))
                        }),
                    launchReady = { ctx -> gameDataReady(ctx) },
                    disabledMessage = getString(R.string.h2_mods_disabled)),
                gameActivity = GameGateActivity::class.java,
                preparedCulture = "1.4",
                iconRes = R.mipmap.ic_launcher,
                gameProcessSuffix = GAME_PROCESS_SUFFIX,
                usesGuestEnvOverlay = false,
                windowShield = true))
        // Only the process whose name equals the package name takes this step, so the game
        // process, named with GAME_PROCESS_SUFFIX, skips it.
        if (process == packageName) {
            // Any exception from applying the default is caught and dropped, so a failure here
            // cannot abort application startup.
            runCatching { GpuBcnDefault.applyIfUnset(this) }
        }
    }

    /**
     * This is passed to the config as the subtitle callback and reads LauncherHost.config, so it
     * must not run before install. It picks a modded or vanilla line and wraps it with the guest
     * version when one can be read. For example, version "1.0" with mods active formats
     * h2_game_subtitle with "1.0" and the modded line.
     */
    private fun launcherSubtitle(ctx: Context): String {
        val spec = LauncherHost.config.modManagement
        // The && short-circuits, so preferences are never opened when mod management is absent,
        // and the result then counts as not modded.
        val modded = spec != null && run {
            // This uses the same preferences file named in the config ("hades2") that holds the
            // launcher options, so the mod switches are read from the launcher's own store.
            val prefs = ctx.getSharedPreferences(LauncherHost.config.prefsName, Context.MODE_PRIVATE)
            // The subtitle shows modded only when the master switch is on and at least one mod is
            // runnable. An enabled switch with no runnable mods still shows vanilla.
            ModEnabledStore.masterEnabled(ctx, prefs, spec) &&
                ModEnabledStore.runnableMods(ctx, prefs, spec).isNotEmpty()
        }
        val line = if (modded) getString(R.string.h2_game_subtitle_modded)
                   else getString(R.string.h2_game_subtitle_vanilla)
        // When no guest version is available, the bare modded or vanilla line is returned without
        // the version wrapper.
        val version = GuestVersion.read(ctx) ?: return line
        return getString(R.string.h2_game_subtitle, version, line)
    }

    /**
     * This is called while the LauncherConfig is built, so the RAM check runs once per process
     * start. Its result becomes the asset tier default.
     */
    private fun defaultAssetTier(): String = preferredAssetTier(this)

    /**
     * The OPTION_ constants are the preference keys used in the settings list above. The other
     * constants are the stored choice values and HADES2_-prefixed names.
     */
    companion object {
        const val OPTION_RENDER_RES = "render_res"
        const val OPTION_FPS_LIMIT = "fps_limit"
        const val OPTION_PRESENT_MODE = "present_mode"
        // The asset tier choice is stored under this key, and the config hands it to asset
        // management as optionKey instead of listing it in settings.
        const val OPTION_ASSET_QUALITY = "asset_quality"

        // This is the only non-numeric FPS value, so any reader of fps_limit must handle it
        // alongside the numeric strings.
        const val FPS_UNLIMITED = "unlimited"
        const val PRESENT_IMMEDIATE = "immediate"
        const val PRESENT_MAILBOX = "mailbox"
        // FIFO is the default present mode in the settings list.
        const val PRESENT_FIFO = "fifo"
        // These two values serve both as the tier ids in the asset config and as the results of
        // preferredAssetTier, and they match the resolution names in each tier's directory list.
        const val ASSET_HIGH = "1080p"
        const val ASSET_LOW = "720p"

        const val ENV_RENDER_W = "HADES2_RENDER_W"
        const val ENV_RENDER_H = "HADES2_RENDER_H"
        const val ENV_PRESENT_MODE = "HADES2_PRESENT_MODE"
        const val ENV_ASSET_TIER = "HADES2_ASSET_TIER"
        const val ENV_ASYNC_SUBMIT = "HADES2_ASYNC_SUBMIT"
        // This is stored as "0" or "1" through a toggle, and it defaults to "0".
        const val OPTION_BCN_TEXTURE_COMPATIBILITY = "bcn_texture_compatibility"
        const val ASYNC_OFF = "0"
        // Async submit defaults to ASYNC_ON, so a fresh install starts with it enabled.
        const val ASYNC_ON = "1"
        const val OPTION_ASYNC_SUBMIT = "async_submit"
        const val OPTION_CEL_SHADING = "cel_shading"
        const val CEL_OFF = "noprepass"
        // Cel shading is stored as one of these two words, not as "0"/"1" like the other toggles,
        // and it defaults to CEL_ON.
        const val CEL_ON = "outline"
        // Both data source slots accept archives with either of these MIME types.
        private val ZIP_MIME_TYPES = listOf(
            "application/zip",
            "application/x-zip-compressed")
        // The touchpad mode, opacity, size and vibration options all name this screen. That ties
        // them to the gamepad screen, which opens TouchGamepadEditorActivity.
        const val SCREEN_GAMEPAD = "gamepad"
        const val ENV_MODS = "HADES2_MODS"
        const val ENV_MODS_PREPARE = "HADES2_MODS_PREPARE"
        // This suffix is passed to the config as gameProcessSuffix. A process named with it
        // differs from packageName, which is why it skips the step guarded by that comparison.
        const val GAME_PROCESS_SUFFIX = ":game"
        const val ENV_GRANNY_DEPTH = "HADES2_GRANNY_DEPTH"

        const val ENV_BCN_LAYER = "HADES2_BCN_LAYER"
        const val ENV_VULKAN_DRIVER = "HADES2_VULKAN_DRIVER"
        const val ENV_VULKAN_DRIVER_LABEL = "HADES2_VULKAN_DRIVER_LABEL"
        const val ENV_VULKAN_DRIVER_DIR = "HADES2_VULKAN_DRIVER_DIR"
        const val ENV_VULKAN_DRIVER_LIB = "HADES2_VULKAN_DRIVER_LIB"

        /**
         * Whether the game data is ready so the guest may launch. False while a data build is in
         * progress; otherwise the data build's launch check decides, and true without a data build.
         */
        fun gameDataReady(context: Context): Boolean {
            // When the config has no data build, launching is allowed at once.
            val build = LauncherHost.config.dataBuild ?: return true
            // A build in progress blocks launching even if the launchReady check would pass, so a
            // half-written data set is never used.
            if (DataBuildStorage.buildInProgress(context, build)) return false
            // Here this calls the data build's launchReady, which checks for the binary and a
            // ready asset tier. The same function is also the mod launchReady check and the
            // requiredUnless test of the hades2 source slot.
            return build.launchReady?.invoke(context) ?: true
        }

        // 11 GiB
        private const val HIGH_TIER_MIN_RAM = 11L shl 30

        /** First-launch asset tier from total device RAM: high tier at 11 GiB or more, low tier below. */
        fun preferredAssetTier(context: Context): String {
            // The safe cast yields null instead of throwing if the service is missing or has
            // another type. The getMemoryInfo call below is then skipped.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // A new MemoryInfo has totalMem 0, so if filling it fails or is skipped, the
            // comparison picks the low tier.
            val mi = ActivityManager.MemoryInfo()
            // Any exception from the memory query is caught, which leaves mi unfilled and makes
            // the default fall back to ASSET_LOW.
            runCatching { am?.getMemoryInfo(mi) }
            // The threshold is 11 × 1,073,741,824 = 11,811,160,064 bytes. A device reporting 12
            // GiB (12,884,901,888) gets "1080p", and one reporting 8 GiB gets "720p".
            return if (mi.totalMem >= HIGH_TIER_MIN_RAM) ASSET_HIGH else ASSET_LOW
        }
    }
}
