package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

/**
 * Each field holds one shared lambda instance, so a slot that receives it gets the same object on
 * every recomposition. The numeric key passed to composableLambdaInstance identifies the group and
 * must stay unique in this object.
 */
public object `ComposableSingletons$AccountDeletionRequestCardKt` {
  /**
   * The RowScope receiver matches row-style content slots. Tracked is false because the body
   * captures nothing and reads only a string resource.
   */
  internal val `lambda$-254124740`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-254124740, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_account_delete_title))
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1752989003`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1752989003, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_account_delete_email))
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$924537843`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(924537843, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_settings_back))
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This shows the same title text as the first field but takes no RowScope receiver, so it fits a
   * plain slot rather than a row slot.
   */
  internal val `lambda$859259534`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(859259534, false) { composer: Composer?, changed: Int ->
    Text(text = stringResource(id = R.string.lite_account_delete_title))
  } as Function2<Composer, Int, Unit>

  internal val `lambda$566151194`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(566151194, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_account_delete_copy))
  } as Function3<RowScope, Composer, Int, Unit>
}
