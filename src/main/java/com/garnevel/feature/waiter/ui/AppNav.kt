/*
 * Builds the waiter app's navigation graph from string routes, starting at PIN when the device is
 * already provisioned and at setup otherwise. Setup leads to PIN, PIN sign-in leads to the floor,
 * and the floor leads to the seat and order screens, with settings reachable from setup, PIN and
 * floor. Seat, order and floor are wrapped in RequireWaiter, which sends the user back to PIN when
 * no waiter is signed in. Forward moves pop earlier routes, so Back never returns to setup or PIN.
 */
package com.garnevel.feature.waiter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.setupui.SetupScreen
import com.garnevel.feature.waiter.di.WaiterContainer
import com.garnevel.feature.waiter.ui.floor.FloorScreen
import com.garnevel.feature.waiter.ui.order.OrderScreen
import com.garnevel.feature.waiter.ui.pin.WaiterPinScreen
import com.garnevel.feature.waiter.ui.seat.SeatScreen
import com.garnevel.feature.waiter.ui.settings.SettingsScreen

/**
 * Waiter root graph.
 *  - provisioning
 *  - pin + quick switch
 *  - floor → seat → order
 *  - settings (re-pair)
 */
@Composable
fun AppNav(container: WaiterContainer, startProvisioned: Boolean) {
  val nav = rememberNavController()
  NavHost(navController = nav, startDestination = if (startProvisioned) "pin" else "provisioning") {
    composable("provisioning") {
      // remember calls container.setupViewModel() once for this entry and keeps the same instance
      // across recompositions.
      val setupVm = remember { container.setupViewModel() }
      val setup by setupVm.state.collectAsStateWithLifecycle()
      // Keyed on the flag, so the effect runs again when provisioning completes; it navigates
      // first and then calls onProvisionedHandled.
      LaunchedEffect(setup.provisioned) {
        if (setup.provisioned) {
          nav.navigate("pin") { popUpTo("provisioning") { inclusive = true } }
          setupVm.onProvisionedHandled()
        }
      }
      SetupScreen(
        brand = stringResource(container.config.appName),
        state = setup,
        vm = setupVm,
        onSettings = { nav.navigate("settings") },
        languagePicker = { LanguagePicker(container.languageController) },
      )
    }

    composable("pin") {
      // Read once per composition, not observed; non-blank store and device names are joined, so
      // store "North" with a blank device name shows just "North".
      val creds = container.provisioningStore.credentials()
      val identity = listOfNotNull(
        creds?.storeName?.takeIf { it.isNotBlank() },
        creds?.deviceName?.takeIf { it.isNotBlank() },
      ).joinToString(" · ")
      WaiterPinScreen(
        vm = container.pinViewModel,
        appMark = painterResource(container.config.appMark),
        appName = stringResource(container.config.appName),
        version = container.config.versionLabel,
        headerSubtitle = identity,
        updateController = container.updateController,
        onOpenSettings = { nav.navigate("settings") },
        onSignedIn = {
          nav.navigate("floor") { popUpTo("pin") { inclusive = true } }
        },
        demoRoster = container.demoRoster(),
      )
    }

    composable("floor") {
      RequireWaiter(container, nav) {
        FloorScreen(
          viewModel = container.floorViewModel,
          appMark = painterResource(container.config.appMark),
          onNewOrder = { nav.navigate("seat") },
          onOpenTable = { nav.navigate("order") },
          onOpenSettings = { nav.navigate("settings") },
          onSwitchWaiter = {
            container.signOutWaiter()
            nav.navigate("pin") { popUpTo("floor") { inclusive = true } }
          },
        )
      }
    }

    composable("seat") {
      RequireWaiter(container, nav) {
        val seatVm = remember { container.newSeatViewModel() }
        SeatScreen(
          vm = seatVm,
          onSeated = {
            nav.navigate("order") { popUpTo("floor") { inclusive = false } }
          },
          onBack = { nav.popBackStack() },
        )
      }
    }

    composable("order") {
      RequireWaiter(container, nav) {
        val orderVm = remember { container.newOrderViewModel() }
        OrderScreen(
          viewModel = orderVm,
          onBackToFloor = { nav.popBackStack("floor", inclusive = false) },
        )
      }
    }

    composable("settings") {
      SettingsScreen(
        vm = container.settingsViewModel,
        onBack = { nav.popBackStack() },
        onDeviceReset = {
          nav.navigate("provisioning") { popUpTo(0) { inclusive = true } }
        },
      )
    }
  }
}

@Composable
private fun RequireWaiter(container: WaiterContainer, nav: NavHostController, content: @Composable () -> Unit) {
  // Checked at composition time only; guarded content renders solely while a waiter is set.
  val waiter = container.currentWaiter
  if (waiter != null) {
    content()
  } else {
    // Navigation runs inside an effect rather than during composition, and nothing is drawn
    // meanwhile.
    LaunchedEffect(Unit) {
      // No active waiter: bounce to PIN unless already on it.
      if (nav.currentDestination?.route != "pin") {
        nav.navigate("pin") { popUpTo(0) { inclusive = true } }
      }
    }
  }
}
