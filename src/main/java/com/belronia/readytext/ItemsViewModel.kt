/*
 * Holds one saved text, shown as a row by the list adapters.
 */
package com.belronia.readytext

data class ItemsViewModel (val stringText : String)
