package android.gpswox.com.gpswoxclientv3.models.tasks

/** The task that AddTaskActivity fills in; its fields are sent as they are named. */
class AddTaskItem {
    var device_id = ""
    var priority = ""
    var title = ""
    var comment = ""
    var invoice_number = ""
    var pickup_address = ""
    var pickup_address_lat = ""
    var pickup_address_lng = ""
    var delivery_address = ""
    var delivery_address_lat = ""
    var delivery_address_lng = ""
    var pickup_time_from = ""
    var pickup_time_to = ""
    var delivery_time_from = ""
    var delivery_time_to = ""
}
