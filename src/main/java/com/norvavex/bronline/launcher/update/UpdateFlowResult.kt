/*
 * Declares an update flow result type whose only value is NONE.
 */
package com.norvavex.bronline.launcher.update

enum class UpdateFlowResult {
    NONE
}
