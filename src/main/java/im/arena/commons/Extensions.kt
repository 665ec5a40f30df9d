/*
 * Helpers for formatting a Date with a pattern and for checking a permission grant.
 */
package im.arena.commons

import android.content.Context
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Builds a new formatter on each call, in the default locale.
 */
fun Date.formatByPattern(pattern: String): String = SimpleDateFormat(pattern).format(this)

fun Context.hasPermission(permission: String): Boolean =
    checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
