/*
 * Pairs the ARIMA GUI node with its runtime and names the operator ARIMA (HD) under the Finance
 * category.
 */
package com.vellavio.finance

import com.vellavio.plugin.core.OperatorMetadata
import com.vellavio.plugin.core.OperatorSignature

class ARIMASignature
  extends OperatorSignature[ARIMAGUINode, ARIMARuntime] {
  def getMetadata(): OperatorMetadata = {
    OperatorMetadata(
      "ARIMA (HD)",
      "Finance",
      "Sample Author",
      2,
      "",
      ""
    )
  }
}
