/*
 * Data of the tuning list: a wrapper and its items, each with id, name and price.
 */
package com.norvavex.bronline.game.gui.tuning.data

/**
 * The tuning items of the game's configuration archive, wrapped in an object.
 */
data class TuneListObj(val array: List<TuneItemObj>)

data class TuneItemObj(val id: Int, val name: String, val price: Int)
