/*
 * Draws a home page with the logo, the app name and one search field. The field's text goes to
 * onNavigate when the keyboard's Go action fires.
 */
package com.velrirex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.R
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy
import com.velrirex.ui.theme.MomoSurface

/**
 * Home page of a home tab (momo://newtab): the logo and a field whose text, once submitted, is
 * handed to onNavigate as typed.
 */
@Composable
fun MomoHomeScreen(onNavigate: (String) -> Unit) {
    // submit never resets query, so the text stays in the field after it has been sent.
    var query by remember { mutableStateOf("") }
    // Only surrounding whitespace is trimmed, and the rest is passed unchanged. Whether the text
    // is treated as a search or as an address is left to onNavigate.
    val submit = {
        // Blank input is ignored.
        if (query.isNotBlank()) onNavigate(query.trim())
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MomoSurface)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed spacers of 72, 12 and 28dp place the content from the top; nothing centers it
        // vertically.
        Spacer(modifier = Modifier.height(72.dp))
        Image(
            painter = painterResource(R.drawable.momo_logo),
            contentDescription = "MOMO",
            modifier = Modifier.size(96.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text("MOMO Browser", color = MomoNavy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(28.dp))
        // The Go key is the only way to submit, since the screen has no button. singleLine keeps
        // Enter from adding a line break.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            placeholder = { Text("Rechercher ou saisir une adresse", color = MomoMuted) },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, tint = MomoBlue) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() })
        )
    }
}
