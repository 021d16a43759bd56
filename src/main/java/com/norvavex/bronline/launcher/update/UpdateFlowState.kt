/*
 * Ordered update-flow states; of maps an integer ordinal back to its state, and any out-of-range
 * value, such as -1 or 6, to IDLE.
 */
package com.norvavex.bronline.launcher.update

/**
 * Coarse-grained state of the update flow.
 */
enum class UpdateFlowState {
    IDLE,
    FETCHING_INDEX,
    AWAITING_CONFIRMATION,
    UPDATING,
    PRELOADING_NEXT_SLOT,
    DONE;

    companion object {
        fun of(value: Int): UpdateFlowState =
            if (value in entries.indices) entries[value] else IDLE
    }
}
