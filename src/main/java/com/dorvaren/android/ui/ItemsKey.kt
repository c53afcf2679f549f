/*
 * Index-based key lookup: each call fetches items[index] and returns key applied to it, so index 0
 * gives key(items[0]).
 */
package com.dorvaren.android.ui

class ItemsKey : (Int) -> Any? {
    private val key: (Any?) -> Any?
    private val items: List<Any?>
    constructor(key: (Any?) -> Any?, items: List<Any?>) {
        this.key = key
        this.items = items
    }
    override fun invoke(index: Int): Any? {

        return key(items[index])
    }
}
