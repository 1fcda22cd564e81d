package com.rensavio.launcher

import android.app.ApplicationExitInfo
import com.rensavio.launcher.log.CrashReporter

// Predicate over exit records, backed by CrashReporter.isUncleanGameExit.
internal class UncleanExitFilter(reporter: CrashReporter) : (ApplicationExitInfo) -> Boolean by reporter::isUncleanGameExit
