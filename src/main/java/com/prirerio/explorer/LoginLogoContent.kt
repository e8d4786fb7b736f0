/*
 * Draws the logo at a fixed 28 dp height and picks the dark or light drawable from the view
 * model's darkTheme flag.
 */
package com.prirerio.explorer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class LoginLogoContent(private val vm: ExplorerViewModel) {
    @Composable operator fun invoke() {
        val dark = vm.darkTheme
        val resId = if (dark) R.drawable.prirerio_logo_dark else R.drawable.prirerio_logo_light
        // ContentScale.Fit keeps the image's aspect ratio, so its width follows from the fixed
        // height.
        Image(
            painter = painterResource(id = resId),
            contentDescription = "Prirerio",
            modifier = Modifier.height(28.dp),
            contentScale = ContentScale.Fit
        )
    }
}
