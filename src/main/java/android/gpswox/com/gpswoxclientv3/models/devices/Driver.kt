/*
 * A device's driver, whose name may be missing.
 */
package android.gpswox.com.gpswoxclientv3.models.devices

data class Driver(val id: Int, val name: String?)
