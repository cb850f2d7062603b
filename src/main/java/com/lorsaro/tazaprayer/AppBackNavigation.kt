package com.lorsaro.tazaprayer

/**
 * Back-navigation logic over [NavigationState], kept free of Android and Compose types.
 *
 * [handles] reports whether any in-app layer can absorb back at all; [back] computes the next
 * navigation state for a single back press. [NavigationState] is immutable input — callers
 * receive a copy rather than mutating in place.
 */
internal object AppBackNavigation {

    /** Only true when there is actually something in-app to go back to. */
    fun handles(s: NavigationState): Boolean =
        s.page.isNotEmpty() || s.tab != "today" || s.chosenDate != null

    /**
     * One committed back step. Layer order, innermost first:
     * 1. An open child page pops to its recorded parent page when the top route entry belongs to
     *    it; otherwise the page is closed and the route stack cleared.
     * 2. `timetable` with a chosen date clears the date and reopens the timetable.
     * 3. `today` with a chosen date clears the date.
     * 4. Anything else returns to the `today` tab.
     */
    fun back(s: NavigationState): NavigationState {
        if (s.page.isNotEmpty()) {
            val stack = entries(s.returnRoute)
            val top = stack.lastOrNull()
            // The `top.second != s.page` check skips a self-parent entry, which would leave the
            // page unchanged and trap back on it. Example: page "c" with route "b|a;c|b" becomes
            // page "b" with route "b|a".
            return if (top != null && top.first == s.page && top.second != s.page) {
                s.copy(page = top.second, returnRoute = join(stack.dropLast(1)))
            } else {
                // With no matching top entry the route stack is stale or empty, so back closes the
                // page outright rather than guessing a parent.
                s.copy(page = "", returnRoute = "")
            }
        }
        // Only reached when no child page is open.
        return when {
            s.tab == "timetable" && s.chosenDate != null ->
                s.copy(chosenDate = null, calendarSelected = false)
            s.tab == "today" && s.chosenDate != null ->
                s.copy(chosenDate = null)
            else -> s.copy(tab = "today")
        }
    }

    /** Open the child page [child], recording where it was opened from. */
    fun open(s: NavigationState, child: String): NavigationState {
        if (s.page.isNotEmpty() && s.page != child) {
            // Already on a different child: keep the existing stack only when it ends at the
            // current page, then push this child with the current page as its parent.
            val stack = entries(s.returnRoute).let { if (it.lastOrNull()?.first == s.page) it else emptyList() }
            return s.copy(page = child, returnRoute = join(stack + (child to s.page)))
        }
        // From a root tab, or reopening the same child, start with an empty route stack.
        return s.copy(page = child, returnRoute = "")
    }

    /** Explicit parent of the open child page, or blank with no recorded origin. */
    fun parentOf(s: NavigationState): String =
        entries(s.returnRoute).lastOrNull()
            ?.takeIf { it.first == s.page && it.second != s.page }?.second ?: ""

    /** Parse the `child|parent;…` route stack. Structurally bad entries are dropped. */
    private fun entries(route: String): List<Pair<String, String>> =
        route.split(";").filter { it.isNotBlank() }.mapNotNull {
            // With `limit = 2`, only the first "|" splits, so "a|b|c" parses as child "a" and
            // parent "b|c".
            val parts = it.split("|", limit = 2)
            // An entry without any "|" is dropped rather than failing the whole parse.
            if (parts.size == 2) parts[0] to parts[1] else null
        }

    private fun join(stack: List<Pair<String, String>>): String =
        stack.joinToString(";") { "${it.first}|${it.second}" }
}
