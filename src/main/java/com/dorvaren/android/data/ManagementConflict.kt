/*
 * Exception signalling that the management form or its version changed.
 */
package com.dorvaren.android.data

class ManagementConflict : Exception("Management form or version changed")
