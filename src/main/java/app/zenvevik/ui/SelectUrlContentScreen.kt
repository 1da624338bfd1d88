/*
 * Lets the user type an address or search terms, loads the result in an embedded web view and
 * hands back the address of the page that ends up loaded. Three strings drive it: query is the
 * text field, url is what the web view is told to load, and currentUrl is what the web view
 * reports it has loaded. Running a search turns query into url through toUrlOrSearch. Web view
 * callbacks then overwrite both currentUrl and query, and Done returns currentUrl.
 */
package app.zenvevik.ui

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import components.ContentButton
import okhttp3.HttpUrl
import ui.webview.ComposeWebView

@Composable
fun SelectUrlContentScreen(onWebsiteSelected: (String) -> Unit, onDismissClick: () -> Unit) {
    // Stays null until ComposeWebView reports the created view, so clearing history before that
    // does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var query by remember { mutableStateOf("") }
    // Only changes when a search runs, while currentUrl follows every page the web view reports,
    // such as a redirect or a tapped link.
    var url by remember { mutableStateOf("") }
    var currentUrl by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.background)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clearing resets all three strings, which removes the web view from composition and
        // disables Done until a new page loads.
        TopBar(
            query = query,
            currentUrl = currentUrl,
            onSearch = { url = toUrlOrSearch(query) },
            onQueryChange = { value -> query = value },
            onClearClick = {
                query = ""
                url = ""
                currentUrl = ""
                webView?.clearHistory()
            },
            onDoneClick = { onWebsiteSelected(currentUrl) },
            onDismissClick = onDismissClick,
        )
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider),
            thickness = 1.dp,
        )
        // The weight lets the web view take all the height left below the bar and divider.
        Column(modifier = Modifier.fillMaxWidth().weight(1f, fill = true)) {
            // Both callbacks do the same thing: they write the normalized value into currentUrl
            // and query, so the field shows the page actually loaded rather than what was typed.
            WebViewContainer(
                url = url,
                onWebViewCreated = { view -> webView = view },
                onUrlChange = { newUrl ->
                    val loadedUrl = blankIfAboutBlank(newUrl)
                    currentUrl = loadedUrl
                    query = loadedUrl
                },
                onTitleChange = { newUrl ->
                    val loadedUrl = blankIfAboutBlank(newUrl)
                    currentUrl = loadedUrl
                    query = loadedUrl
                },
            )
        }
    }
}

@Composable
private fun TopBar(
    query: String,
    currentUrl: String,
    onSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClearClick: () -> Unit,
    onDoneClick: () -> Unit,
    onDismissClick: () -> Unit,
) {
    // This requester gets focus once, through the LaunchedEffect below, so the keyboard target is
    // ready when the screen opens.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContentButton(
            icon = Icons.Outlined.ArrowBack,
            onClick = onDismissClick,
            iconTint = colorResource(R.color.icon_tint),
        )
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f, fill = true)
                .onKeyEvent { event ->
                    // Enter on a hardware keyboard starts the search like the IME action does
                    if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Returning true below consumes the Enter key, so the single-line field
                        // gets no further handling of it.
                        onSearch()
                        // Dropping focus ends editing so the field stops taking keys once the
                        // search has started.
                        focusManager.clearFocus()
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
            placeholder = { Text(text = stringResource(R.string.select_url_placeholder)) },
            trailingIcon = {
                AnimatedVisibility(visible = currentUrl.isNotEmpty()) {
                    // Shown only after a page has reported a non-blank address.
                    ContentButton(
                        icon = Icons.Outlined.Close,
                        onClick = onClearClick,
                        iconTint = colorResource(R.color.icon_tint),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onSearch()
                focusManager.clearFocus()
            }),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.text_primary),
                backgroundColor = colorResource(R.color.background),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Disabled while currentUrl is empty, so this button never passes an empty string to
        // onWebsiteSelected.
        ContentButton(
            icon = Icons.Filled.Check,
            onClick = onDoneClick,
            enabled = currentUrl.isNotEmpty(),
            iconTint = colorResource(R.color.icon_tint),
        )
    }
    // The Unit key runs this once when TopBar enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onUrlChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
) {
    // The web view exists only while url is non-empty, so resetting url to "" tears it down.
    AnimatedVisibility(visible = url.isNotEmpty()) {
        ComposeWebView(
            url = url,
            onWebViewCreated = onWebViewCreated,
            onUrlChange = onUrlChange,
            onTitleChange = onTitleChange,
        )
    }
}

/**
 * Treats null, empty and the about:blank placeholder page as no page, so they never enable Done or
 * show up in the field.
 */
private fun blankIfAboutBlank(url: String?): String =
    if (url.isNullOrEmpty() || url == "about:blank") "" else url

// Uses the input as a URL when it is one, otherwise turns it into a Google search URL.
private fun toUrlOrSearch(input: String): String = input.trim().let {
    val urlWithProtocol = when {
        !it.contains("://") -> "https://$it"
        else -> it
    }
    // find alone would accept any URL-like substring, so the next check also requires the match to
    // cover the whole string.
    val matcher = Patterns.WEB_URL.matcher(urlWithProtocol)
    when {
        matcher.find() && matcher.group() == urlWithProtocol -> urlWithProtocol
        else -> HttpUrl.Builder().scheme("https").host("www.google.com")
            .addPathSegment("search").addQueryParameter("q", it).build().toString()
    }
}
