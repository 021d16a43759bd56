/*
 * Declares an update stage type whose only value is NONE.
 */
package com.norvavex.bronline.launcher.update

enum class UpdateStage {
    NONE
}
