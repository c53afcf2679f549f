/*
 * Exception for a server-rejected operation; message advises reloading permissions and version.
 */
package com.dorvaren.android.data

class ManagementRejected : Exception("Server rejected the operation; reload permissions and version")
