/*
 * Draws a small build stamp in the bottom-start corner of the area it is placed in, joining the
 * build variant with a fixed text, and a preview function renders it on its own.
 */
package com.norvavex.bronline.game.ui.widget.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource

import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.utils.FigmaLargePreview
import com.norvavex.bronline.game.core.utils.buildVariantForStampRelease
import com.norvavex.bronline.game.theme.TypographyStyle

/**
 * Takes no parameters, so every call site shows the same text.
 */
@Composable
fun StampRelease() {
    // remember reads buildVariantForStampRelease once when this call enters composition and reuses
    // that value on recomposition.
    val variant = remember { buildVariantForStampRelease }
    // Filling all available space lets BottomStart pin the text to the parent's corner; the
    // padding comes from dimension resources, so its size follows the device's resource values.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = dimensionResource(id = R.dimen._18wdp),
                bottom = dimensionResource(id = R.dimen._4wdp)
            ),
        contentAlignment = Alignment.BottomStart
    ) {
        // Build variant followed by the fixed build stamp
        Text(
            text = "$variant 16.111.19050(1580)[243aa3b9]",
            style = TypographyStyle.montserratRegular7spOr5ssp()
        )
    }
}

@FigmaLargePreview
@Composable
private fun PreviewStampRelease() {
    // Renders the stamp alone so its placement can be checked in the IDE preview.
    StampRelease()
}
