package com.garnevel.stocktake.work

import android.content.Context
import androidx.work.WorkerParameters

/**
 * Adds no behaviour; everything is inherited from com.garnevel.count.work.DrainWorker.
 */
class DrainWorker(context: Context, params: WorkerParameters) :
  com.garnevel.count.work.DrainWorker(context, params)
