/*
 * Immutable value pairing a company's numeric id with its name.
 */
package com.dorvaren.android.data

data class ManagedCompany(val id:Long, val name:String)
