/*
 * Stores composable lambdas as fields of one object, so each field is created once and then
 * reused. appContent wraps AutoProshnoTheme around appScaffold. That lambda builds a
 * full-size white Scaffold whose content, authFlowContent, shows AppAuthFlowScreen inside the
 * scaffold's padding. The remaining fields are leaf content: two styled Text lambdas and a centred
 * icon-and-label row. Each field is read only when its enclosing lambda runs, so a field may refer
 * to one declared below it.
 */
package com.ap.autoproshno

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ap.autoproshno.ui.theme.AutoProshnoTheme

// Shared composable lambdas used by the screens in MainActivity.kt.
internal object ComposableSingletonsMainActivityKt {
    internal val appContent: @Composable () -> Unit = {
        AutoProshnoTheme(content = appScaffold)
    }

    internal val appScaffold: @Composable () -> Unit = {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            containerColor = Color.White,
            content = authFlowContent,
        )
    }

    /**
     * The Scaffold supplies innerPadding, and applying it keeps the auth screen inside the area
     * the Scaffold reserves.
     */
    internal val authFlowContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        AppAuthFlowScreen(
            modifier = Modifier.padding(innerPadding),
        )
    }

    internal val lambda532798644: @Composable () -> Unit = {
        Text(
            text = buildMixedScriptText("\u0986\u09aa\u09a8\u09be\u09b0 \u09a8\u09be\u09ae \u09b2\u09bf\u0996\u09c1\u09a8"),
            color = Color(0xFFB5B5B5),
            fontSize = 16.sp,
        )
    }

    internal val lambda723362901: @Composable () -> Unit = {
        Text(
            text = buildMixedScriptText("\u0986\u09aa\u09a8\u09be\u09b0 \u09aa\u09cd\u09b0\u09a4\u09bf\u09b7\u09cd\u09a0\u09be\u09a8\u09c7\u09b0 \u09a8\u09be\u09ae \u09b2\u09bf\u0996\u09c1\u09a8"),
            color = Color(0xFFB5B5B5),
            fontSize = 16.sp,
        )
    }

    /**
     * The RowScope receiver lets this lambda serve as content for any component that expects a
     * RowScope lambda, and it nests its own centred Row inside.
     */
    internal val lambda1592875100: @Composable RowScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The icon has a fixed size of 24 by 17 dp, with an 8 dp gap before the label.
            BlackYouTubeIcon(
                modifier = Modifier.size(width = 24.dp, height = 17.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = buildMixedScriptText("\u09ad\u09bf\u09a1\u09bf\u0993 \u099f\u09bf\u0989\u099f\u09cb\u09b0\u09bf\u09af\u09bc\u09be\u09b2 \u09a6\u09c7\u0996\u09c1\u09a8"),
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
