/*
 * Holds one character class's id, display text, colour and default cleanup.
 */
package com.fenralio.app.engine

data class Category(val id: String, val name: String, val desc: String, val color: Int, val defaultAction: CleanAction, val replaceDesc: String)
