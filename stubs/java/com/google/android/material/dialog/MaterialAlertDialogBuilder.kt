// Stand-in for Material's MaterialAlertDialogBuilder: the framework AlertDialog.Builder.
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
