package com.garnevel.core.stockops.parcel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.R

/**
 * Each lambda is built once, but stringResource runs on every composition, so a language change
 * still shows the new text.
 */
internal object ComposableSingletonsParcelReceiveScreenKt {
  // ──────────────────────────── Composable singleton lambdas ──────────────────────────
  // Stateless content lambdas used by the parcel receive screen, held once so the
  // same instance is reused on every recomposition.
  internal val backToListLabel: @Composable RowScope.() -> Unit = @Composable { ->
    // Label of the "back to the list" button.
    Text(text=stringResource(R.string.parcel_back_to_list))
  }
  /**
   * The icon has a null contentDescription because the Text next to it already names the action.
   * Together they give an 18dp icon, a 6dp gap, then the label.
   */
  internal val keyInManuallyContent: @Composable RowScope.() -> Unit = @Composable { ->
    // Content of the "key in manually" button: a plus icon followed by the label.
    Icon(imageVector=Icons.Default.Add, contentDescription=null, modifier=Modifier.size(18.dp))
    Text(text=stringResource(R.string.parcel_key_in_manually), modifier=Modifier.padding(start=6.dp))
  }
  // Field label (tracking number).
  internal val trackingNumberLabel: @Composable () -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_tracking_number))
  }
  // Field label (sender).
  internal val senderLabel: @Composable () -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_sender))
  }
  /**
   * RowScope receivers fit button-content slots. The plain () -> Unit lambdas fit slots without a
   * row scope, such as field labels.
   */
  internal val takePhotoLabel: @Composable RowScope.() -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_take_photo))
  }
  internal val choosePhotoLabel: @Composable RowScope.() -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_choose_photo))
  }
  /**
   * The icon is the only content here, so its contentDescription is the sole label accessibility
   * services read.
   */
  internal val removePhotoIcon: @Composable () -> Unit = @Composable { ->
    Icon(imageVector=Icons.Default.Close, contentDescription=stringResource(R.string.parcel_remove_photo), tint=MaterialTheme.colorScheme.error)
  }
  // Field label (optional note).
  internal val noteLabel: @Composable () -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_note))
  }
  internal val itIsHereLabel: @Composable RowScope.() -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_it_is_here), fontSize=16.sp, fontWeight=FontWeight.Bold)
  }
  internal val receiveActionLabel: @Composable RowScope.() -> Unit = @Composable { ->
    Text(text=stringResource(R.string.parcel_receive_action), fontWeight=FontWeight.Bold)
  }
}
