/*
 * Declares a progress unit type whose only value is NONE.
 */
package com.norvavex.bronline.launcher.update

enum class ProgressUnit {
    NONE
}
