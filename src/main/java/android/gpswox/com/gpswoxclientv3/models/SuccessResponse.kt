/*
 * A call's outcome flag, which stays false unless the answer sets it.
 */
package android.gpswox.com.gpswoxclientv3.models

data class SuccessResponse(val status: Boolean = false)
