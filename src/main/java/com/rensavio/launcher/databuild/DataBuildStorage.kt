package com.rensavio.launcher.databuild

import android.content.Context
import java.io.File

/** The marker files of a data build in its destination directory. */
object DataBuildStorage {
    private fun sentinel(context: Context, config: DataBuildConfig) = File(config.destinationDirectory(context), config.sentinelName)

    /** True from [begin] until [end]: a build is running or was killed mid-way. */
    fun buildInProgress(context: Context, config: DataBuildConfig): Boolean = sentinel(context, config).isFile

    fun begin(context: Context, config: DataBuildConfig) {
        sentinel(context, config).apply { parentFile?.mkdirs() }.writeText("${System.currentTimeMillis()}")
    }

    /** Removes the sentinel; on success also writes the receipt with the build's summary lines. */
    fun end(context: Context, config: DataBuildConfig, summary: List<String>?) {
        if (summary != null) {
            val receipt = org.json.JSONObject().put("builtAt", System.currentTimeMillis())
                .put("summary", org.json.JSONArray(summary))
            File(config.destinationDirectory(context), config.receiptName).writeText(receipt.toString())
        }
        sentinel(context, config).delete()
    }
}
