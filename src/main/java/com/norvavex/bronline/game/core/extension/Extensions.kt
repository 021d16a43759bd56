/*
 * Small helpers: an empty-string factory and a null test.
 */
package com.norvavex.bronline.game.core.extension

fun String.Companion.empty(): String = ""

fun Any?.isNull(): Boolean = this == null
