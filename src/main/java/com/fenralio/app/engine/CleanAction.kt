package com.fenralio.app.engine

/** 清理动作。 */
enum class CleanAction { DELETE, REPLACE, KEEP }
