package com.lanrinor.safety.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * 个人页按钮复用的可组合 lambda 单例。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ProfileScreenKt` {
  private val checkUpdateText: @Composable RowScope.() -> Unit = {
      Text(
          text = "检查更新"
      )
  }

  private val logoutText: @Composable RowScope.() -> Unit = {
      Text(
          text = "退出登录"
      )
  }

  /**
   * Label for the check-update button, kept as a singleton so every recomposition reuses one
   * instance.
   */
  internal val lambda_1: (@Composable() (RowScope.() -> Unit)) =
      composableLambdaInstance(-893087248, false, checkUpdateText) as @Composable RowScope.() -> Unit

  /**
   * Label for the logout button, shared the same way.
   */
  internal val lambda_2: (@Composable() (RowScope.() -> Unit)) =
      composableLambdaInstance(-385838542, false, logoutText) as @Composable RowScope.() -> Unit
}
