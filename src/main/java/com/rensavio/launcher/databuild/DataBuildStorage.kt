package com.rensavio.launcher.databuild

import android.content.Context
import java.io.File

/** The marker files of a data build in its destination directory. */
object DataBuildStorage {
    private fun sentinel(context: Context, config: DataBuildConfig) = File(config.destinationDirectory(context), config.sentinelName)

    /** True from [begin] until a finished build's [end]: a build is running or did not finish. */
    fun buildInProgress(context: Context, config: DataBuildConfig): Boolean = sentinel(context, config).isFile

    fun begin(context: Context, config: DataBuildConfig) {
        sentinel(context, config).apply { parentFile?.mkdirs() }.writeText("${System.currentTimeMillis()}")
    }

    /**
     * On success, writes the receipt with the build's summary lines and removes the sentinel; a
     * cancelled or failed build ([summary] null) leaves it, as its data is incomplete.
     */
    fun end(context: Context, config: DataBuildConfig, summary: List<String>?) {
        if (summary == null) return
        val receipt = org.json.JSONObject().put("builtAt", System.currentTimeMillis())
            .put("summary", org.json.JSONArray(summary))
        File(config.destinationDirectory(context), config.receiptName).writeText(receipt.toString())
        sentinel(context, config).delete()
    }
}
