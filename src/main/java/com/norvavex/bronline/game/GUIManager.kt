/*
 * Declares native calls into the game engine, reached through one shared instance.
 */
package com.norvavex.bronline.game

import org.json.JSONObject

/**
 * Hands GUI data to the game engine through JNI.
 */
class GUIManager private constructor() {
    external fun sendJsonData(guiId: Int, json: JSONObject)

    /**
     * Argument order is reversed from sendJsonData.
     */
    external fun closeGUI(json: JSONObject, guiId: Int)

    companion object {
        val instance = GUIManager()
    }
}
