// Stand-in for the game engine (see engine.c): what its JNI functions were called with.
package com.norvavex.bronline.engine

object GameEngine {
    /**
     * Every call the engine got since the library was loaded, one line each: name, id and JSON.
     */
    external fun received(): String
}
