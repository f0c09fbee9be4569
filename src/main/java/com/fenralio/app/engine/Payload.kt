package com.fenralio.app.engine

/** A decoded payload candidate. */
data class Payload(
    val scheme: String,
    val bitCount: Int,
    val decoded: String,
    val hex: String,
    val confidence: Int
)
