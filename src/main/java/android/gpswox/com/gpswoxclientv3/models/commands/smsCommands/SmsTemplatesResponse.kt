/*
 * Follows the nesting of the SMS templates answer: the response, then items, then one page with
 * its numbers and templates.
 */
package android.gpswox.com.gpswoxclientv3.models.commands.smsCommands

/** One page of the user's SMS templates. */
data class SmsTemplatesResponse(val items: SmsTemplatesItems)

data class SmsTemplatesItems(val userSmsTemplates: UserSmsTemplates)

/**
 * Comparing current_page with last_page tells whether more pages remain.
 */
data class UserSmsTemplates(val current_page: Int, val last_page: Int, val data: List<Data>)

data class Data(val id: Int, val title: String, val message: String?)
