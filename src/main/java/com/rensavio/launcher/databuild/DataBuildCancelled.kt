/*
 * Unchecked exception with a fixed message, signalling that a data build was cancelled.
 */
package com.rensavio.launcher.databuild

class DataBuildCancelled : RuntimeException("Build cancelled")
