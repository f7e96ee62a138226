/*
 * Spark runtime that executes ARIMAJob for this operator.
 */
package com.vellavio.finance

import com.vellavio.plugin.core.spark.templates.SparkDataFrameRuntime

class ARIMARuntime extends SparkDataFrameRuntime[ARIMAJob]
