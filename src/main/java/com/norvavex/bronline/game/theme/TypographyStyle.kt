/*
 * Text styles for the game's Compose UI.
 */
package com.norvavex.bronline.game.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.norvavex.bronline.R

object TypographyStyle {
    /**
     * Builds a new style on every call: the montserrat_regular font at 7 sp.
     */
    @Composable
    fun montserratRegular7spOr5ssp(): TextStyle = TextStyle(
        fontFamily = FontFamily(Font(R.font.montserrat_regular)),
        fontSize = 7.sp
    )
}
