/*
 * Moves focus to the search field through its FocusRequester.
 */
package tz.co.julio.replica

import androidx.compose.ui.focus.FocusRequester

private fun requestSearchFocus(searchFocus: FocusRequester) {
    searchFocus.requestFocus()
}
