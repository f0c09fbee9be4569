/*
 * Turns an occurrence into its index as text.
 */
package com.fenralio.app

import com.fenralio.app.engine.Occurrence

/**
 * Has the (T) -> CharSequence shape of a joinToString transform.
 */
private object OccurrenceIndexLabel : (Occurrence) -> CharSequence { override fun invoke(it: Occurrence) = it.index.toString() }
