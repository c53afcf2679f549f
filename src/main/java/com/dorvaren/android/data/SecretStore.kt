/*
 * Minimal contract for storing, reading and clearing string values by name.
 */
package com.dorvaren.android.data

interface SecretStore { fun read(name:String):String?; fun save(name:String,value:String); fun clear(name:String) }
