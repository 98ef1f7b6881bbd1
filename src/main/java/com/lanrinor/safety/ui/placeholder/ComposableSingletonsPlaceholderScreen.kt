package com.lanrinor.safety.ui.placeholder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * 占位页复用的可组合 lambda 单例。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PlaceholderScreenKt` {
  private val backText: @Composable RowScope.() -> Unit = {
      Text(
          text = "返回"
      )
  }

  /**
   * Built once and shared, so every placeholder screen reuses this back-label instance instead of
   * creating a new lambda.
   */
  internal val lambda_1: (@Composable() (RowScope.() -> Unit)) =
      composableLambdaInstance(434031048, false, backText) as @Composable RowScope.() -> Unit
}
