/*
 * Collapses and re-expands a top navigation bar above scrolling content.
 * CollapsingReplicasNavigation creates one ReplicaNavigationScroll and shares it through a
 * composition local. Lists inside the content opt in with replicaNavigationScroll, which passes
 * each consumed scroll delta and the list's top and scrollable flags to that shared object, and
 * calls reveal near the top. The bar shows only while expanded is true and keepExpanded, touch
 * exploration or the object's visible flag allows it.
 */
package tz.co.julio.replica

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Defaults to null, so a list composed outside CollapsingReplicasNavigation finds no navigation to
 * drive.
 */
private val LocalReplicaNavigation: ProvidableCompositionLocal<ReplicaNavigationScroll?> =
    staticCompositionLocalOf { null }

@Composable
fun Modifier.replicaNavigationScroll(
    list: LazyListState
): Modifier {
    // With no provider the receiver comes back unchanged, and the list scrolls with no
    // nested-scroll hook.
    val navigation = LocalReplicaNavigation.current ?: return this

    LaunchedEffect(list, navigation) {
        // Because of distinctUntilChanged, reveal runs only when the pair changes, including the
        // first emission. For example, it runs when the list reaches its start or when its content
        // shrinks so it can no longer scroll.
        snapshotFlow { !list.canScrollBackward to (list.canScrollBackward || list.canScrollForward) }
            .distinctUntilChanged()
            .collect { (atTop, scrollable) ->
                if (atTop || !scrollable) navigation.reveal()
            }
    }

    // Keyed on both inputs so the connection never holds a stale list or navigation object.
    val connection = remember(list, navigation) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // A positive y is a drag toward the list's start. When the list is already at its
                // start, it consumes nothing, so the bar is revealed here before any post-scroll
                // arrives.
                if (available.y > 0f && !list.canScrollBackward) navigation.reveal()
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Only the delta the list actually consumed is reported, so overscroll at either
                // end does not move the bar.
                navigation.scroll(
                    y = consumed.y,
                    atTop = !list.canScrollBackward,
                    canScroll = list.canScrollBackward || list.canScrollForward
                )
                // Nothing is claimed, so the list keeps its full scroll distance.
                return Offset.Zero
            }

            /**
             * Fling velocity is passed through untouched, and collapsing follows only the
             * per-frame scroll deltas.
             */
            override suspend fun onPreFling(available: Velocity): Velocity =
                super.onPreFling(available)

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity
            ): Velocity = super.onPostFling(consumed, available)
        }
    }
    return nestedScroll(connection)
}

@Composable
fun CollapsingReplicasNavigation(
    selected: String,
    newFeed: Int,
    keepExpanded: Boolean,
    expanded: Boolean,
    choose: (String) -> Unit,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // 20.dp in pixels at the current density, for example 52.5 px at a density of 2.625. A density
    // change creates a new scroll object through the remember key.
    val collapseThreshold = with(density) { 20.dp.toPx() }
    val navigation = remember(collapseThreshold) { ReplicaNavigationScroll(collapseThreshold) }

    val context = LocalContext.current
    val accessibility = context.getSystemService(AccessibilityManager::class.java)
    // Seeded once from the manager, then kept current by the listener below.
    val touchExploration = remember {
        mutableStateOf(accessibility.isTouchExplorationEnabled)
    }

    // Registering and unregistering are tied to this composable's lifetime, so the listener is
    // removed when it leaves composition.
    DisposableEffect(accessibility) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener {
            touchExploration.value = it
        }
        accessibility.addTouchExplorationStateChangeListener(listener)
        onDispose {
            accessibility.removeTouchExplorationStateChangeListener(listener)
        }
    }

    val alwaysVisible = keepExpanded || touchExploration.value

    // Runs after every successful composition, so holdOpen always mirrors the latest expanded
    // value.
    SideEffect {
        navigation.holdOpen = expanded
    }

    // Reveal the navigation again when the selection or visibility inputs change while expanded.
    LaunchedEffect(selected, alwaysVisible, expanded) {
        if (expanded) {
            navigation.reveal()
        }
    }

    // When motion is off, snap() makes every enter and exit transition instant.
    val motionEnabled = DeviceComfort.motionEnabled()
    CompositionLocalProvider(LocalReplicaNavigation provides navigation) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With expanded true, keepExpanded false, touch exploration off and navigation.visible
            // false, the bar hides. With expanded false, it hides regardless.
            AnimatedVisibility(
                visible = expanded && (alwaysVisible || navigation.visible),
                enter = expandVertically(
                    animationSpec = if (motionEnabled) tween(210) else snap(),
                    expandFrom = Alignment.Top
                ) + fadeIn(
                    animationSpec = if (motionEnabled) tween(180) else snap(),
                    initialAlpha = 0f
                ),
                exit = shrinkVertically(
                    animationSpec = if (motionEnabled) tween(200) else snap(),
                    shrinkTowards = Alignment.Top
                ) + fadeOut(
                    animationSpec = if (motionEnabled) tween(140) else snap(),
                    targetAlpha = 0f
                )
            ) {
                ReplicaInboxNavigation(
                    selected = selected,
                    newFeed = newFeed,
                    choose = choose
                )
            }
            // Placed below the bar in the column, so the content moves up as the bar shrinks.
            content()
        }
    }
}
