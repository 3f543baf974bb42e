package android.gpswox.com.gpswoxclientv3.utils.networking

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.AddAlertDataNetworkResponse
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.DeviceCommandsResponse
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.GprsCommandsData
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.SmsTemplatesResponse
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.HistoryMessagesResponse
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.models.notifications.NotificationsResult
import android.gpswox.com.gpswoxclientv3.models.devices.Driver
import android.gpswox.com.gpswoxclientv3.models.setup.CustomEvent
import android.gpswox.com.gpswoxclientv3.models.setup.PageResponse
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.EditSetupData
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.Data
import android.gpswox.com.gpswoxclientv3.models.poi.icons.GetPoiIconsResponse
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.models.services.SaveServiceResponse
import android.gpswox.com.gpswoxclientv3.models.services.ServiceCreationDataResponse
import android.gpswox.com.gpswoxclientv3.models.services.ServicesResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.ChecklistTemplatesResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.RowImage
import android.gpswox.com.gpswoxclientv3.models.services.checklist.ServiceChecklistResponse
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskPriority
import android.gpswox.com.gpswoxclientv3.models.tasks.TasksResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The tracking server's API; NetworkingManager adds user_api_hash and lang to every call. */
interface ApiInterface {

    /**
     * The credentials travel as form fields in the body, not in the URL; the interceptor still
     * appends user_api_hash, empty while none is stored.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<LoginResponse>

    /**
     * Takes no parameters of its own; the JSON array answer is parsed into DevicesCallResult
     * items.
     */
    @GET("get_devices")
    fun getDevices(): Call<List<DevicesCallResult>>

    /**
     * Page-numbered, as are the other lists below that take page.
     */
    @GET("get_sms_templates")
    fun getSmsTemplates(@Query("page") page: Int): Call<SmsTemplatesResponse>

    @FormUrlEncoded
    @POST("send_sms_command")
    fun sendSmsCommand(@Field("message") message: String, @Field("devices[]") devices: ArrayList<Int>): Call<SuccessResponse>

    @GET("get_gprs_commands_data")
    fun getGprsCommandsData(): Call<GprsCommandsData>

    /**
     * The device id is a String here and is sent as given.
     */
    @GET("get_device_commands")
    fun getDeviceCommands(@Query("device_id") deviceId: String): Call<List<DeviceCommandsResponse>>

    /**
     * device_id and type are fixed fields; each entry of parameters becomes one more form field
     * with its value's toString() text, so the map decides which extra fields a command gets.
     */
    @FormUrlEncoded
    @POST("send_gprs_command")
    fun sendGprsCommand(
        @Field("device_id") deviceId: String,
        @Field("type") type: String,
        @FieldMap parameters: Map<String, @JvmSuppressWildcards Any>
    ): Call<SuccessResponse>

    @GET("get_user_pois")
    fun getUserPois(): Call<List<MapIcon>>

    @GET("get_all_icons")
    fun getAllIcons(): Call<GetPoiIconsResponse>

    /**
     * Coordinates and the icon id are sent as text, in whatever form the caller builds.
     */
    @FormUrlEncoded
    @POST("add_poi")
    fun addPoi(
        @Field("name") name: String,
        @Field("description") description: String,
        @Field("coordinates") coordinates: String,
        @Field("mapIconId") mapIconId: String
    ): Call<SuccessResponse>

    /**
     * The same fields as addPoi, plus the id of the point to change.
     */
    @FormUrlEncoded
    @POST("edit_poi")
    fun editPoi(
        @Field("id") id: Int,
        @Field("name") name: String,
        @Field("description") description: String,
        @Field("coordinates") coordinates: String,
        @Field("mapIconId") mapIconId: String
    ): Call<SuccessResponse>

    /**
     * active is a String here, while changeAlertActive and changeDeviceActiveStatus send an Int.
     */
    @FormUrlEncoded
    @POST("change_poi_active_status")
    fun changePoiActiveStatus(@Field("id") id: Int, @Field("active") active: String): Call<SuccessResponse>

    @FormUrlEncoded
    @POST("destroy_poi")
    fun destroyPoi(@Field("id") id: Int): Call<SuccessResponse>

    @GET("get_geofences")
    fun getGeofences(): Call<List<Geofence>>

    /**
     * polygonColor and coordinates are sent as text the caller formats.
     */
    @FormUrlEncoded
    @POST("add_geofence")
    fun addGeofence(
        @Field("name") name: String,
        @Field("polygonColor") polygonColor: String,
        @Field("coordinates") coordinates: String
    ): Call<SuccessResponse>

    /**
     * As addGeofence, with id naming the geofence to change.
     */
    @FormUrlEncoded
    @POST("edit_geofence")
    fun editGeofence(
        @Field("id") id: Int,
        @Field("name") name: String,
        @Field("polygonColor") polygonColor: String,
        @Field("coordinates") coordinates: String
    ): Call<SuccessResponse>

    @FormUrlEncoded
    @POST("destroy_geofence")
    fun destroyGeofence(@Field("id") id: Int): Call<SuccessResponse>

    /**
     * All three query parameters are always sent, so an empty title still goes as title= with no
     * value.
     */
    @GET("get_tasks")
    fun getTasks(
        @Query("page") page: Int,
        @Query("title") title: String,
        @Query("invoice_number") invoiceNumber: String
    ): Call<TasksResponse>

    @GET("get_task_priorities")
    fun getTaskPriorities(): Call<List<TaskPriority>>

    /**
     * The task arrives already flattened into field names and values; each entry becomes one form
     * field.
     */
    @FormUrlEncoded
    @POST("add_task")
    fun addTask(@FieldMap task: Map<String, @JvmSuppressWildcards Any>): Call<SuccessResponse>

    /**
     * The answer is parsed straight into AlertCacheEntity objects.
     */
    @GET("get_alerts")
    fun getAlerts(): Call<List<AlertCacheEntity>>

    @FormUrlEncoded
    @POST("change_alert_active")
    fun changeAlertActive(@Field("id") id: Int, @Field("active") active: Int): Call<SuccessResponse>

    @FormUrlEncoded
    @POST("destroy_alert")
    fun destroyAlert(@Field("id") id: Int): Call<SuccessResponse>

    @GET("get_alerts_add_data")
    fun getAlertsAddData(): Call<AddAlertDataNetworkResponse>

    /**
     * Like addTask, the alert is a flat map of form fields.
     */
    @FormUrlEncoded
    @POST("add_alert")
    fun addAlert(@FieldMap alert: Map<String, @JvmSuppressWildcards Any>): Call<SuccessResponse>

    /**
     * Each end of the window is split into a date and a time parameter, all as the caller formats
     * them.
     */
    @GET("get_history")
    fun getHistory(
        @Query("device_id") deviceId: Int,
        @Query("from_date") fromDate: String,
        @Query("from_time") fromTime: String,
        @Query("to_date") toDate: String,
        @Query("to_time") toTime: String
    ): Call<HistoryResponse>

    /**
     * The same window as getHistory, plus page for the messages inside it.
     */
    @GET("get_history_messages")
    fun getHistoryMessages(
        @Query("device_id") deviceId: Int,
        @Query("from_date") fromDate: String,
        @Query("from_time") fromTime: String,
        @Query("to_date") toDate: String,
        @Query("to_time") toTime: String,
        @Query("page") page: Int
    ): Call<HistoryMessagesResponse>

    @GET("get_user_setup_data")
    fun getUserSetupData(): Call<EditSetupData>

    /**
     * Each entry of the map becomes one form field.
     */
    @FormUrlEncoded
    @POST("save_user_setup")
    fun saveUserSetup(@FieldMap setup: Map<String, @JvmSuppressWildcards Any>): Call<SuccessResponse>

    /**
     * Each of these page-numbered lists comes wrapped in PageResponse of its item type.
     */
    @GET("get_user_drivers")
    fun getUserDrivers(@Query("page") page: Int): Call<PageResponse<Driver>>

    @GET("get_custom_events")
    fun getCustomEvents(@Query("page") page: Int): Call<PageResponse<CustomEvent>>

    @GET("get_user_gprs_templates")
    fun getUserGprsTemplates(@Query("page") page: Int): Call<PageResponse<Data>>

    @GET("fetch_events")
    fun fetchEvents(@Query("page") page: Int): Call<NotificationsResult>

    /**
     * Takes device_id besides the page and answers in the same NotificationsResult shape as
     * fetchEvents.
     */
    @GET("get_device_events")
    fun getDeviceEvents(@Query("page") page: Int, @Query("device_id") deviceId: Int): Call<NotificationsResult>

    /**
     * FreeRequestCallers stores the token locally only after this call succeeds.
     */
    @FormUrlEncoded
    @POST("update_fcm_token")
    fun updateFcmToken(@Field("token") token: String): Call<SuccessResponse>
    @GET("get_edit_device_data")
    fun getEditDeviceData(): Call<EditDeviceResponse>

    /**
     * Call<Void?> reads no body into a type, so the outcome shows only in the status code.
     */
    @FormUrlEncoded
    @POST("create_device")
    fun createDevice(@FieldMap device: Map<String, @JvmSuppressWildcards Any?>): Call<Void?>

    /**
     * device_id is a fixed field; the map adds the rest of the device's fields.
     */
    @FormUrlEncoded
    @POST("edit_device")
    fun editDevice(@Field("device_id") deviceId: Int, @FieldMap device: Map<String, @JvmSuppressWildcards Any?>): Call<Void?>
    @GET("get_services_by_device")
    fun getServicesByDevice(@Query("device_id") deviceId: Int): Call<ServicesResponse>

    @FormUrlEncoded
    @POST("delete_service_from_server")
    fun deleteServiceFromServer(@Field("id") serviceId: Int): Call<SuccessResponse>

    @GET("get_service_creation_data")
    fun getServiceCreationData(@Query("device_id") deviceId: Int): Call<ServiceCreationDataResponse>

    /**
     * Unlike updateService, the answer here is a SaveServiceResponse rather than a plain
     * SuccessResponse.
     */
    @FormUrlEncoded
    @POST("save_service")
    fun saveService(@FieldMap service: Map<String, @JvmSuppressWildcards Any>): Call<SaveServiceResponse>

    /**
     * id is a fixed field beside the map's entries.
     */
    @FormUrlEncoded
    @POST("update_service")
    fun updateService(@Field("id") serviceId: Int, @FieldMap service: Map<String, @JvmSuppressWildcards Any>): Call<SuccessResponse>

    @GET("get_service_checklists")
    fun getServiceChecklists(@Query("service_id") serviceId: Int): Call<ServiceChecklistResponse>

    @FormUrlEncoded
    @POST("add_checklist_template_to_service")
    fun addChecklistTemplateToService(@Field("service_id") serviceId: Int, @Field("template_id") templateId: Int): Call<SuccessResponse>

    @FormUrlEncoded
    @POST("delete_service_checklist")
    fun deleteServiceChecklist(@Field("id") checklistId: Int): Call<SuccessResponse>

    /**
     * completed is an Int flag, not a boolean.
     */
    @FormUrlEncoded
    @POST("send_row_completed_status")
    fun sendRowCompletedStatus(@Field("id") rowId: Int, @Field("completed") completed: Int): Call<SuccessResponse>

    /**
     * The image goes as one text form field, not as a multipart file; the answer describes the
     * stored row image.
     */
    @FormUrlEncoded
    @POST("upload_row_image")
    fun uploadRowImage(@Field("row_id") rowId: Int, @Field("image") image: String): Call<RowImage>

    @FormUrlEncoded
    @POST("delete_row_image")
    fun deleteRowImage(@Field("id") imageId: Int): Call<SuccessResponse>

    /**
     * The signature is sent as one text field.
     */
    @FormUrlEncoded
    @POST("sign_checklist")
    fun signChecklist(@Field("id") checklistId: Int, @Field("signature") signature: String): Call<SuccessResponse>

    @GET("get_templates_list")
    fun getTemplatesList(): Call<ChecklistTemplatesResponse>

    @FormUrlEncoded
    @POST("delete_template")
    fun deleteTemplate(@Field("id") templateId: Int): Call<SuccessResponse>

    /**
     * The title goes under the field name "name"; rows repeat as rows[] once per row, in list
     * order.
     */
    @FormUrlEncoded
    @POST("add_new_template")
    fun addNewTemplate(@Field("name") title: String, @Field("type") type: Int, @Field("rows[]") rows: ArrayList<String>): Call<SuccessResponse>

    /** [rows] holds the kept rows as "rows[<id>]" to their text; [newRows] the rows added. */
    @FormUrlEncoded
    @POST("update_template")
    fun updateTemplate(
        @Field("id") id: Int,
        @Field("name") title: String,
        @Field("type") type: Int,
        @FieldMap rows: Map<String, String>,
        @Field("new_rows[]") newRows: ArrayList<String>
    ): Call<SuccessResponse>

    /**
     * Call<Void> reads no body, so only the status code tells success.
     */
    @FormUrlEncoded
    @POST("change_device_active_status")
    fun changeDeviceActiveStatus(@Field("id") id: Int, @Field("active") active: Int): Call<Void>

    /**
     * devices repeats as devices[] once per id; an empty list sends no devices field.
     */
    @FormUrlEncoded
    @POST("add_devices_group")
    fun addDevicesGroup(@Field("title") title: String, @Field("devices[]") devices: List<Int>): Call<SuccessResponse>

    @FormUrlEncoded
    @POST("edit_devices_group")
    fun editDevicesGroup(
        @Field("id") id: Int,
        @Field("title") title: String,
        @Field("devices[]") devices: List<Int>
    ): Call<SuccessResponse>
}
