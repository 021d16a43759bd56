/*
 * One entry of the smi editor body list: an id and a name.
 */
package com.norvavex.bronline.game.core.viewmodel

data class SmiEditorBodyModel(val id: Int, val name: String)
