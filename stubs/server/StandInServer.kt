// Stand-in for the GPS-tracking server, which cannot be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver. Its data is seeded from seed.json beside this file and held in memory; each
// endpoint, named after the app's ApiInterface method, does its work on that store.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StandInServer(port: Int, private val seedFile: File = File("stubs/server/seed.json")) {

    /** What the server holds now: the seed, plus everything the app has sent. */
    lateinit var store: JsonObject
        private set
    private val sessions = mutableMapOf<String, JsonObject>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    val port: Int get() = http.address.port

    /** A failed request: the status code and the error body the app reads. */
    class Failure(val code: Int, val body: JsonObject) : Exception()

    private class Request(val user: JsonObject?, val params: Map<String, List<String>>) {
        fun value(name: String): String? = params[name]?.firstOrNull()
        fun int(name: String): Int? = value(name)?.toIntOrNull()
    }

    private val routes: Map<String, (Request) -> JsonElement> = mapOf(
        "login" to ::login,
        "get_devices" to { _ -> getDevices() },
        "get_sms_templates" to ::getSmsTemplates,
        "send_sms_command" to ::sendSmsCommand,
        "get_gprs_commands_data" to ::getGprsCommandsData,
        "get_device_commands" to ::getDeviceCommands,
        "send_gprs_command" to ::sendGprsCommand,
        "get_user_pois" to ::getUserPois,
        "get_all_icons" to { _ -> JsonObject().apply { add("items", icons()) } },
        "add_poi" to { request -> savePoi(request, JsonObject().also { it.addProperty("active", "1") }) },
        "edit_poi" to { request -> savePoi(request, byId("pois", request.int("id"))) },
        "change_poi_active_status" to ::changePoiActiveStatus,
        "destroy_poi" to { request -> destroy("pois", request.int("id")) },
        "get_geofences" to { _ -> store.getAsJsonArray("geofences") },
        "add_geofence" to { request -> saveGeofence(request, JsonObject().also { it.addProperty("active", 1) }) },
        "edit_geofence" to { request -> saveGeofence(request, byId("geofences", request.int("id"))) },
        "destroy_geofence" to { request -> destroy("geofences", request.int("id")) },
        "get_tasks" to ::getTasks,
        "get_task_priorities" to { _ -> store.getAsJsonArray("taskPriorities") },
        "add_task" to ::addTask,
        "get_alerts" to { _ -> store.getAsJsonArray("alerts") },
        "change_alert_active" to ::changeAlertActive,
        "destroy_alert" to { request -> destroy("alerts", request.int("id")) },
        "get_alerts_add_data" to ::getAlertsAddData,
        "add_alert" to ::addAlert,
        "get_history" to ::getHistory,
        "get_history_messages" to ::getHistoryMessages,
        "get_user_setup_data" to ::getUserSetupData,
        "save_user_setup" to ::saveUserSetup,
        "get_user_drivers" to { request -> page(request, "drivers") },
        "get_custom_events" to { request -> page(request, "customEvents") },
        "get_user_gprs_templates" to { request -> page(request, "gprsTemplates") },
        "update_fcm_token" to { request ->
            request.user!!.addProperty("fcmToken", required(request, "token"))
            ok()
        },
        "fetch_events" to { request -> events(request, objects("events")) },
        "get_device_events" to { request ->
            val id = device(request.int("device_id"), "device_id")["id"].asInt
            events(request, objects("events").filter { it["device_id"].asInt == id })
        },
        "get_edit_device_data" to ::getEditDeviceData,
        "create_device" to { request -> saveDevice(request, JsonObject()) },
        "edit_device" to { request -> saveDevice(request, device(request.int("device_id"), "device_id")) },
        "get_services_by_device" to ::getServicesByDevice,
        "delete_service_from_server" to ::deleteService,
        "get_service_creation_data" to ::getServiceCreationData,
        "save_service" to { request -> saveService(request, JsonObject()) },
        "update_service" to { request -> saveService(request, byId("services", request.int("id"))) },
        "get_service_checklists" to ::getServiceChecklists,
        "add_checklist_template_to_service" to ::addChecklistTemplateToService,
        "delete_service_checklist" to { request -> destroy("serviceChecklists", request.int("id")) },
        "send_row_completed_status" to ::sendRowCompletedStatus,
        "upload_row_image" to ::uploadRowImage,
        "delete_row_image" to { request -> destroy("rowImages", request.int("id")) },
        "sign_checklist" to ::signChecklist,
        "get_templates_list" to { _ -> JsonObject().apply { add("templates", store.getAsJsonArray("checklistTemplates")) } },
        "add_new_template" to { request -> saveTemplate(request, JsonObject()) },
        "update_template" to { request -> saveTemplate(request, byId("checklistTemplates", request.int("id"))) },
        "delete_template" to { request -> destroy("checklistTemplates", request.int("id")) },
        "change_device_active_status" to ::changeDeviceActiveStatus,
        "add_devices_group" to { request -> saveDevicesGroup(request, JsonObject()) },
        "edit_devices_group" to { request -> saveDevicesGroup(request, byId("deviceGroups", request.int("id"))) },
    )
    private var changes = 0
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** A position a device reported. */
    private class Position(val time: LocalDateTime, val lat: Double, val lng: Double, val speed: Int, val course: Int)

    /** Each device's positions; the seed gives them by days before today, so that they stay recent. */
    private val positions = mutableMapOf<Int, List<Position>>()

    init {
        reset()
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = Executors.newFixedThreadPool(4)
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    /** Back to the seed: forgets every change and every session. */
    @Synchronized
    fun reset() {
        store = JsonParser.parseString(seedFile.readText()).asJsonObject
        sessions.clear()
        positions.clear()
        store.getAsJsonObject("positions").entrySet().forEach { (device, list) ->
            positions[device.toInt()] = list.asJsonArray.map { it.asJsonArray }.map {
                val day = LocalDate.now().minusDays(it[0].asLong)
                Position(day.atTime(java.time.LocalTime.parse(it[1].asString)), it[2].asDouble, it[3].asDouble, it[4].asInt, it[5].asInt)
            }
        }
    }

    /** What the store holds under [name]: a seeded list such as "pois", or what the app has sent, as "sentSms". */
    @Synchronized
    fun items(name: String): JsonArray = store.getAsJsonArray(name) ?: JsonArray()

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path.startsWith("/images/")) return sendImage(exchange)
        if (exchange.requestURI.path.startsWith("/api/checklists/qr_code/image/")) return sendQrCode(exchange)
        val name = exchange.requestURI.path.removePrefix("/").removePrefix("api/").trimEnd('/')
        val query = parse(exchange.requestURI.rawQuery)
        val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val (code, body) = try {
            val route = routes[name] ?: throw failure(404, "Unknown call $name")
            synchronized(this) {
                val user = sessions[query["user_api_hash"]?.firstOrNull()]
                if (user == null && name != "login") throw failure(401, "Unauthenticated.")
                200 to route(Request(user, query + form))
            }
        } catch (f: Failure) {
            f.code to f.body
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A placeholder icon: a square in a colour of its own for each image path. */
    private fun sendImage(exchange: HttpExchange) {
        if (exchange.requestURI.path.startsWith("/images/checklist/")) return sendPhoto(exchange)
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val color = java.awt.Color.HSBtoRGB((exchange.requestURI.path.hashCode() and 0xFF) / 255f, 0.7f, 0.9f)
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, color)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A device's checklist QR code, for a signed-in user and a stored device: a placeholder image. */
    private fun sendQrCode(exchange: HttpExchange) {
        val id = exchange.requestURI.path.substringAfterLast('/').toIntOrNull()
        val known = synchronized(this) {
            sessions.containsKey(parse(exchange.requestURI.rawQuery)["user_api_hash"]?.firstOrNull()) &&
                devices().any { it["id"].asInt == id }
        }
        if (known) return sendImage(exchange)
        exchange.sendResponseHeaders(404, -1)
    }

    private fun parse(encoded: String?): Map<String, List<String>> =
        encoded.orEmpty().split('&').filter { it.isNotEmpty() }.map { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }.groupBy({ it.first }, { it.second })

    private fun failure(code: Int, message: String) =
        Failure(code, JsonObject().apply { addProperty("status", 0); addProperty("message", message) })

    /** A 422 answer naming the field that is wrong, as the app's NetworkingHelper reads it. */
    private fun invalid(field: String, message: String) = Failure(422, JsonObject().apply {
        addProperty("status", 0)
        add("errors", JsonObject().apply { add(field, JsonArray().apply { add(message) }) })
    })

    private fun ok() = JsonObject().apply { addProperty("status", true) }

    private fun record(name: String, entry: JsonObject) {
        if (!store.has(name)) store.add(name, JsonArray())
        store.getAsJsonArray(name).add(entry)
    }

    private fun objects(name: String): List<JsonObject> = store.getAsJsonArray(name).map { it.asJsonObject }

    private fun devices(): List<JsonObject> = objects("deviceGroups").flatMap { group ->
        group.getAsJsonArray("items").map { it.asJsonObject }
    }

    private fun device(id: Int?, field: String): JsonObject =
        devices().firstOrNull { it["id"].asInt == id } ?: throw invalid(field, "No such device.")

    private fun login(request: Request): JsonElement {
        val user = objects("users").firstOrNull {
            it["email"].asString == request.value("email") && it["password"].asString == request.value("password")
        } ?: throw failure(401, "Wrong email or password.")
        val hash = UUID.randomUUID().toString().replace("-", "")
        sessions[hash] = user
        return JsonObject().apply {
            addProperty("status", 1)
            addProperty("user_api_hash", hash)
            add("permissions", user["permissions"])
        }
    }

    private fun getSmsTemplates(request: Request): JsonElement {
        val all = store.getAsJsonArray("smsTemplates")
        val perPage = 10
        val lastPage = maxOf(1, (all.size() + perPage - 1) / perPage)
        val page = (request.int("page") ?: 1).coerceIn(1, lastPage)
        val data = JsonArray().apply { all.drop((page - 1) * perPage).take(perPage).forEach { add(it) } }
        val templates = JsonObject().apply {
            addProperty("current_page", page)
            addProperty("last_page", lastPage)
            add("data", data)
        }
        return JsonObject().apply { add("items", JsonObject().apply { add("userSmsTemplates", templates) }) }
    }

    private fun sendSmsCommand(request: Request): JsonElement {
        val message = request.value("message").orEmpty()
        if (message.isBlank()) throw invalid("message", "The message is required.")
        val ids = request.params["devices[]"].orEmpty().map { it.toIntOrNull() }
        if (ids.isEmpty()) throw invalid("devices", "Select at least one device.")
        ids.forEach { device(it, "devices") }
        record("sentSms", JsonObject().apply {
            addProperty("message", message)
            add("devices", JsonArray().apply { ids.forEach { add(it) } })
        })
        return ok()
    }

    private fun getGprsCommandsData(request: Request): JsonElement {
        val list = JsonArray()
        devices().forEach { device ->
            list.add(JsonObject().apply { add("id", device["id"]); add("value", device["name"]) })
        }
        return JsonObject().apply { add("devicesGprs", list) }
    }

    private fun commandsOf(device: JsonObject): JsonArray =
        store.getAsJsonObject("gprsCommands").getAsJsonArray(device["protocol"].asString) ?: JsonArray()

    private fun getDeviceCommands(request: Request): JsonElement =
        commandsOf(device(request.int("device_id"), "device_id"))

    private fun sendGprsCommand(request: Request): JsonElement {
        val device = device(request.int("device_id"), "device_id")
        val type = request.value("type").orEmpty()
        val command = commandsOf(device).map { it.asJsonObject }.firstOrNull { it["type"].asString == type }
            ?: throw invalid("type", "Choose a command.")
        val parameters = JsonObject()
        command.getAsJsonArray("attributes").map { it.asJsonObject }.forEach { attribute ->
            val name = attribute["name"].asString
            val value = request.value(name) ?: attribute["default"]?.takeUnless { it.isJsonNull }?.asString
                ?: throw invalid(name, "${attribute["title"].asString} is required.")
            parameters.addProperty(name, value)
        }
        record("sentCommands", JsonObject().apply {
            add("device_id", device["id"])
            addProperty("type", type)
            add("parameters", parameters)
        })
        return ok()
    }

    private fun byId(name: String, id: Int?): JsonObject =
        objects(name).firstOrNull { it["id"].asInt == id } ?: throw invalid("id", "Not found.")

    private fun nextId(name: String) = (objects(name).maxOfOrNull { it["id"].asInt } ?: 0) + 1

    /** Puts a new item (one without an id) into the list [name]; an edited one is already there. */
    private fun keep(name: String, item: JsonObject): JsonElement {
        if (!item.has("id")) {
            item.addProperty("id", nextId(name))
            store.getAsJsonArray(name).add(item)
        }
        return ok()
    }

    private fun destroy(name: String, id: Int?): JsonElement {
        store.getAsJsonArray(name).remove(byId(name, id))
        return ok()
    }

    private fun required(request: Request, field: String): String =
        request.value(field)?.takeIf { it.isNotBlank() } ?: throw invalid(field, "The $field field is required.")

    /** Each point of interest with its icon, whose image this server serves. */
    private fun getUserPois(request: Request): JsonElement = JsonArray().apply {
        objects("pois").forEach { poi ->
            add(poi.deepCopy().apply { add("mapIcon", icons().first { it.asJsonObject["id"] == poi["mapIconId"] }) })
        }
    }

    private fun icons(): JsonArray = JsonArray().apply {
        store.getAsJsonArray("poiIconIds").forEach { id ->
            add(JsonObject().apply {
                add("id", id)
                addProperty("url", "http://localhost:$port/images/poi/${id.asString}.png")
            })
        }
    }

    /** A point: {"latitude":…,"longitude":…}, the form the app keeps coordinates in. */
    private fun isPoint(json: JsonElement) = json.isJsonObject && json.asJsonObject.let {
        it["latitude"]?.isJsonPrimitive == true && it["longitude"]?.isJsonPrimitive == true
    }

    private fun coordinates(request: Request): JsonElement =
        runCatching { JsonParser.parseString(required(request, "coordinates")) }.getOrNull() ?: JsonObject()

    private fun savePoi(request: Request, poi: JsonObject): JsonElement {
        val name = required(request, "name")
        val description = required(request, "description")
        if (!isPoint(coordinates(request))) throw invalid("coordinates", "The coordinates are not a point.")
        val iconId = required(request, "mapIconId")
        if (store.getAsJsonArray("poiIconIds").none { it.asString == iconId }) throw invalid("mapIconId", "No such icon.")
        poi.addProperty("name", name)
        poi.addProperty("description", description)
        poi.addProperty("coordinates", request.value("coordinates"))
        poi.addProperty("mapIconId", iconId)
        poi.addProperty("updatedAt", "change ${++changes}")
        return keep("pois", poi)
    }

    private fun changePoiActiveStatus(request: Request): JsonElement {
        val active = request.value("active")
        if (active != "0" && active != "1") throw invalid("active", "Active is 0 or 1.")
        byId("pois", request.int("id")).apply {
            addProperty("active", active)
            addProperty("updatedAt", "change ${++changes}")
        }
        return ok()
    }

    private fun saveGeofence(request: Request, geofence: JsonObject): JsonElement {
        val name = required(request, "name")
        val points = coordinates(request)
        if (!points.isJsonArray || points.asJsonArray.size() < 3 || !points.asJsonArray.all(::isPoint)) {
            throw invalid("coordinates", "A geofence needs at least 3 points.")
        }
        geofence.addProperty("name", name)
        geofence.addProperty("polygonColor", request.value("polygonColor"))
        geofence.addProperty("coordinates", request.value("coordinates"))
        return keep("geofences", geofence)
    }

    /** The values sent as name[0], name[1], … in order. */
    private fun indexed(request: Request, name: String): List<String> =
        request.params.filterKeys { it.startsWith("$name[") }.toSortedMap(compareBy { it.substringAfter('[').trimEnd(']').toIntOrNull() ?: 0 })
            .values.map { it.first() }

    private fun JsonObject.text(field: String) = get(field)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    /** A page of ten tasks, of those whose title and invoice number contain the ones asked for. */
    private fun getTasks(request: Request): JsonElement {
        val title = request.value("title").orEmpty()
        val invoice = request.value("invoice_number").orEmpty()
        val matching = objects("tasks").filter {
            it.text("title").contains(title, ignoreCase = true) && it.text("invoice_number").contains(invoice, ignoreCase = true)
        }
        val perPage = 10
        val lastPage = maxOf(1, (matching.size + perPage - 1) / perPage)
        val page = (request.int("page") ?: 1).coerceIn(1, lastPage)
        return JsonObject().apply {
            addProperty("current_page", page)
            addProperty("last_page", lastPage)
            add("data", JsonArray().apply { matching.drop((page - 1) * perPage).take(perPage).forEach { add(it) } })
        }
    }

    private val taskFields = listOf(
        "title", "device_id", "priority", "pickup_address", "pickup_time_from", "pickup_time_to",
        "delivery_address", "delivery_time_from", "delivery_time_to"
    )

    private fun addTask(request: Request): JsonElement {
        val missing = taskFields.filter { request.value(it).isNullOrBlank() }
        if (missing.isNotEmpty()) {
            throw Failure(422, JsonObject().apply {
                addProperty("status", 0)
                add("errors", JsonObject().apply {
                    missing.forEach { add(it, JsonArray().apply { add("The ${it.replace('_', ' ')} field is required.") }) }
                })
            })
        }
        device(request.int("device_id"), "device_id")
        byId("taskPriorities", request.int("priority"))
        val task = JsonObject()
        request.params.filterKeys { it != "user_api_hash" && it != "lang" }.forEach { (key, values) -> task.addProperty(key, values.first()) }
        return keep("tasks", task)
    }

    private fun changeAlertActive(request: Request): JsonElement {
        val active = request.int("active")
        if (active != 0 && active != 1) throw invalid("active", "Active is 0 or 1.")
        byId("alerts", request.int("id")).apply {
            addProperty("active", active)
            addProperty("updatedAt", "change ${++changes}")
        }
        return ok()
    }

    private fun titled(items: List<JsonObject>, title: String) = JsonArray().apply {
        items.forEach { item -> add(JsonObject().apply { add("id", item["id"]); add("title", item[title]) }) }
    }

    private fun getAlertsAddData(request: Request): JsonElement = JsonObject().apply {
        add("devices", titled(devices(), "name"))
        add("types", store.getAsJsonArray("alertTypes"))
        add("geofences", titled(objects("geofences"), "name"))
        add("notifications", store.getAsJsonArray("notificationChannels"))
    }

    private fun addAlert(request: Request): JsonElement {
        val name = required(request, "name")
        val devices = indexed(request, "devices").map { device(it.toIntOrNull(), "devices")["id"] }
        if (devices.isEmpty()) throw invalid("devices", "Choose at least one device.")
        val type = objects("alertTypes").firstOrNull { it["type"].asString == request.value("type") }
            ?: throw invalid("type", "No such alert type.")
        val attributes = indexed(request, "attributes")
        val known = type.getAsJsonArray("attributes").map { it.asJsonObject["id"].asString }
        if (!known.containsAll(attributes)) throw invalid("attributes", "No such value for this type.")
        val alert = JsonObject().apply {
            addProperty("name", name)
            addProperty("active", 1)
            addProperty("updatedAt", "change ${++changes}")
            addProperty("type", type["type"].asString)
            add("devices", JsonArray().apply { devices.forEach { add(it) } })
            add("attributes", JsonArray().apply { attributes.forEach { add(it.toInt()) } })
            add("notifications", JsonObject().apply {
                request.params.keys.filter { it.startsWith("notifications[") }
                    .forEach { addProperty(it.substringAfter('[').trimEnd(']'), request.value(it)) }
            })
        }
        if (type["geofence"].asBoolean) {
            val geofences = indexed(request, "geofences").map { byId("geofences", it.toIntOrNull())["id"] }
            val zone = request.int("zone") ?: 0
            if (geofences.isEmpty() || zone == 0) throw invalid("geofences", "Choose the geofences and when to alert.")
            alert.add("geofences", JsonArray().apply { geofences.forEach { add(it) } })
            alert.addProperty("zone", zone)
        }
        return keep("alerts", alert)
    }

    /** The device's positions in the period the request names; 422 when the period ends before it starts. */
    private fun periodPositions(request: Request): List<Position> {
        val device = device(request.int("device_id"), "device_id")
        fun at(date: String, time: String) = runCatching {
            LocalDateTime.parse("${request.value(date)} ${request.value(time)}:00", timeFormat)
        }.getOrNull() ?: throw invalid(date, "The period is not a date and time.")
        val from = at("from_date", "from_time")
        val to = at("to_date", "to_time")
        if (to.isBefore(from)) throw invalid("to_date", "The period ends before it starts.")
        return positions[device["id"].asInt].orEmpty().filter { !it.time.isBefore(from) && !it.time.isAfter(to) }
    }

    private fun kilometres(a: Position, b: Position): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2).let { it * it }
        return 2 * 6371.0 * Math.asin(Math.sqrt(h))
    }

    private fun duration(minutes: Long) = if (minutes >= 60) "${minutes / 60}h ${minutes % 60}min" else "${minutes}min"

    /**
     * The period's drives and stops: each run of moving (speed above 0) or standing positions is one item,
     * lasting until the next item starts, or until its own last position for the last one.
     */
    private fun getHistory(request: Request): JsonElement {
        val points = periodPositions(request)
        val fuelPerKm = device(request.int("device_id"), "device_id")["fuel_per_km"]?.asDouble ?: 0.0
        val runs = mutableListOf<MutableList<Position>>()
        points.forEach { point ->
            if (runs.lastOrNull()?.last()?.let { (it.speed > 0) == (point.speed > 0) } == true) runs.last().add(point)
            else runs.add(mutableListOf(point))
        }
        var distanceSum = 0.0
        var moveMinutes = 0L
        var stopMinutes = 0L
        val items = JsonArray()
        runs.forEachIndexed { index, run ->
            val end = runs.getOrNull(index + 1)?.first()?.time ?: run.last().time
            val minutes = Duration.between(run.first().time, end).toMinutes()
            val moving = run.first().speed > 0
            val distance = run.zipWithNext().sumOf { (a, b) -> kilometres(a, b) }
            if (moving) {
                distanceSum += distance
                moveMinutes += minutes
            } else stopMinutes += minutes
            items.add(JsonObject().apply {
                addProperty("status", if (moving) 1 else 2)
                addProperty("show", run.first().time.format(timeFormat))
                addProperty("rawTime", run.first().time.format(timeFormat))
                addProperty("time", duration(minutes))
                addProperty("distance", String.format(java.util.Locale.US, "%.2f km", distance))
                addProperty("topSpeed", "${run.maxOf { it.speed }} kph")
                add("images", JsonArray().apply {
                    listOf(1 to "drive", 2 to "stop").forEach { (id, name) ->
                        add(JsonObject().apply {
                            addProperty("id", id)
                            addProperty("value", "http://localhost:$port/images/history/$name.png")
                        })
                    }
                })
                add("items", JsonArray().apply {
                    run.forEach { point ->
                        add(JsonObject().apply {
                            addProperty("lat", point.lat.toString())
                            addProperty("lng", point.lng.toString())
                            addProperty("course", point.course.toString())
                            addProperty("speed", point.speed.toString())
                            addProperty("time", point.time.format(timeFormat))
                        })
                    }
                })
            })
        }
        return JsonObject().apply {
            add("items", items)
            addProperty("distanceSum", String.format(java.util.Locale.US, "%.2f km", distanceSum))
            addProperty("topSpeed", "${points.maxOfOrNull { it.speed } ?: 0} kph")
            addProperty("moveDuration", duration(moveMinutes))
            addProperty("stopDuration", duration(stopMinutes))
            addProperty("fuelConsumption", String.format(java.util.Locale.US, "%.2f l", distanceSum * fuelPerKm))
        }
    }

    /** A page of ten of the period's messages, each with its distance from the one before. */
    private fun getHistoryMessages(request: Request): JsonElement {
        val points = periodPositions(request)
        val protocol = device(request.int("device_id"), "device_id")["protocol"]
        val perPage = 10
        val lastPage = maxOf(1, (points.size + perPage - 1) / perPage)
        val page = (request.int("page") ?: 1).coerceIn(1, lastPage)
        val data = JsonArray()
        for (index in (page - 1) * perPage until minOf(points.size, page * perPage)) {
            val point = points[index]
            data.add(JsonObject().apply {
                addProperty("time", point.time.format(timeFormat))
                addProperty("latitude", point.lat)
                addProperty("longitude", point.lng)
                addProperty("distance", if (index == 0) 0.0 else Math.round(kilometres(points[index - 1], point) * 1000) / 1000.0)
                addProperty("speed", point.speed)
                add("protocol", protocol)
                add("otherArr", JsonArray().apply {
                    add(JsonObject().apply { addProperty("name", "course"); addProperty("value", point.course.toString()) })
                })
            })
        }
        return JsonObject().apply {
            addProperty("current_page", page)
            addProperty("last_page", lastPage)
            add("data", data)
        }
    }

    /** A page of ten items of the list [name]. */
    private fun page(request: Request, name: String): JsonElement {
        val all = objects(name)
        val lastPage = maxOf(1, (all.size + 9) / 10)
        val page = (request.int("page") ?: 1).coerceIn(1, lastPage)
        return JsonObject().apply {
            addProperty("current_page", page)
            addProperty("last_page", lastPage)
            add("data", JsonArray().apply { all.drop((page - 1) * 10).take(10).forEach { add(it) } })
        }
    }

    private fun setup() = store.getAsJsonObject("setup")

    private fun getUserSetupData(request: Request): JsonElement = setup().deepCopy().apply {
        add("groups", JsonArray().apply {
            objects("deviceGroups").forEach { group ->
                add(JsonObject().apply { add("id", group["id"]); add("title", group["title"]) })
            }
        })
    }

    /** Keeps each setting sent, once it is one the setup offers; daylight saving follows what was chosen. */
    private fun saveUserSetup(request: Request): JsonElement {
        val setup = setup()
        fun offered(list: String, field: String) {
            val value = request.value(field) ?: return
            if (setup.getAsJsonArray(list).none { it.asJsonObject["id"].asString == value }) throw invalid(field, "No such choice.")
        }
        offered("timezones", "timezone_id")
        offered("weekStartDays", "week_start_day")
        offered("unitsOfDistance", "unit_of_distance")
        offered("unitsOfCapacity", "unit_of_capacity")
        offered("unitsOfAltitude", "unit_of_altitude")
        val dst = setup.getAsJsonObject("dst")
        when (request.value("dst_type")) {
            null, "none" -> Unit
            "exact" -> listOf("date_from", "date_to").forEach { required(request, it) }
            "automatic" -> if (dst.getAsJsonArray("dstCountries").none { it.asJsonObject["id"].asInt == request.int("dst_country_id") }) {
                throw invalid("dst_country_id", "No such country.")
            }
            else -> throw invalid("dst_type", "No such daylight saving type.")
        }
        request.value("request_method")?.takeIf { it.isNotEmpty() }?.let { method ->
            if (setup.getAsJsonObject("smsGateway").getAsJsonArray("requestMethodSelect").none { it.asJsonObject["id"].asString == method }) {
                throw invalid("request_method", "No such request method.")
            }
        }
        val item = setup.getAsJsonObject("item")
        request.params.filterKeys { it != "user_api_hash" && it != "lang" }.forEach { (key, values) ->
            val value = values.first()
            if (key in listOf("timezone_id", "week_start_day", "dst_country_id")) item.addProperty(key, value.toInt())
            else item.addProperty(key, value)
        }
        request.value("dst_type")?.let { type ->
            dst.add("userDst", JsonObject().apply {
                addProperty("type", type)
                addProperty("countryId", request.int("dst_country_id") ?: 0)
                addProperty("dateFrom", request.value("date_from"))
                addProperty("dateTo", request.value("date_to"))
            })
        }
        return ok()
    }

    /**
     * A page of ten events, newest first, with the device's name; pages count from 0, as the app asks for
     * them, and last_page is the last one there is.
     */
    private fun events(request: Request, events: List<JsonObject>): JsonElement {
        val newest = events.sortedByDescending { it["time"].asString }
        val lastPage = maxOf(0, (newest.size - 1) / 10)
        val page = (request.int("page") ?: 0).coerceIn(0, lastPage)
        val names = devices().associate { it["id"].asInt to it["name"] }
        return JsonObject().apply {
            addProperty("status", 1)
            add("notificationsData", JsonObject().apply {
                addProperty("last_page", lastPage)
                add("eventsList", JsonArray().apply {
                    newest.drop(page * 10).take(10).forEach { add(it.deepCopy().apply { add("device_name", names[it["device_id"].asInt]) }) }
                })
            })
        }
    }

    /** The groups as stored, each device that shows an icon from the server given that icon's path. */
    private fun getDevices(): JsonElement = store.getAsJsonArray("deviceGroups").deepCopy().onEach { group ->
        group.asJsonObject.getAsJsonArray("items").map { it.asJsonObject.getAsJsonObject("device_data") }.forEach { data ->
            deviceIcons().firstOrNull { it["type"].asString == data.text("icon_type") && it["id"] == data["icon_id"] }
                ?.let { icon -> data.add("icon", JsonObject().apply { add("path", icon["path"]) }) }
        }
    }

    private fun deviceIcons(): List<JsonObject> =
        store.getAsJsonObject("deviceEditData").getAsJsonArray("deviceIcons").map { it.asJsonObject }

    private fun arrowColors(): List<String> =
        store.getAsJsonObject("deviceEditData").getAsJsonArray("arrowColors").map { it.asString }

    /** What the add/edit device form offers: the groups in the store, time zones, fuel measurements, icons, arrow colours. */
    private fun getEditDeviceData(request: Request): JsonElement {
        val data = store.getAsJsonObject("deviceEditData")
        fun icons(type: String) = JsonArray().apply {
            deviceIcons().filter { it["type"].asString == type }.forEach { icon ->
                add(JsonObject().apply { add("id", icon["id"]); add("path", icon["path"]) })
            }
        }
        return JsonObject().apply {
            add("device_groups", JsonArray().apply {
                objects("deviceGroups").filter { it["id"].asInt != 0 }.forEach { group ->
                    add(JsonObject().apply { add("id", group["id"]); add("title", group["title"]) })
                }
            })
            add("timezones", data["timezones"])
            add("device_fuel_measurements", data["fuelMeasurements"])
            add("device_icons", JsonObject().apply {
                add("deviceIconsGrouped", JsonObject().apply { add("icon", icons("icon")); add("rotating", icons("rotating")) })
            })
            add("arrow_colors", data["arrowColors"])
        }
    }

    /** Checks the add/edit device form and writes it into [device], new or stored; the device moves to the group it names. */
    private fun saveDevice(request: Request, device: JsonObject): JsonElement {
        val name = required(request, "name")
        val imei = required(request, "imei")
        if (!imei.all(Char::isDigit)) throw invalid("imei", "The IMEI has digits only.")
        if (devices().any { it !== device && it["device_data"].asJsonObject.text("imei") == imei }) {
            throw invalid("imei", "The IMEI is already taken.")
        }
        val expiration = request.value("expiration_date").orEmpty()
        if (expiration.isNotEmpty() && runCatching { LocalDate.parse(expiration, DateTimeFormatter.ofPattern("y-M-d")) }.isFailure) {
            throw invalid("expiration_date", "The expiration date is not a date.")
        }
        val numbers = listOf("icon_id", "tail_length", "group_id", "timezone_id", "fuel_measurement_id", "min_moving_speed",
            "min_fuel_fillings", "min_fuel_thefts").associateWith { field ->
            request.value(field).orEmpty().ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 } ?: throw invalid(field, "The $field is a whole number.")
        }
        val group = objects("deviceGroups").firstOrNull { it["id"].asInt == numbers["group_id"] } ?: throw invalid("group_id", "No such group.")
        val type = request.value("device_icons_type").orEmpty()
        if (type != "" && type != "arrow" && deviceIcons().none { it["type"].asString == type && it["id"].asInt == numbers["icon_id"] }) {
            throw invalid("icon_id", "No such icon.")
        }
        val colors = listOf("moving", "stopped", "offline", "engine").associateWith { request.value("icon_$it").orEmpty() }
        colors.forEach { (state, color) -> if (color != "" && color !in arrowColors()) throw invalid("icon_$state", "No such colour.") }

        val data = device.getAsJsonObject("device_data") ?: JsonObject().also { device.add("device_data", it) }
        if (!device.has("id")) {
            val id = devices().maxOf { it["id"].asInt } + 1
            device.addProperty("id", id)
            device.addProperty("protocol", "")
            data.addProperty("id", id)
            data.addProperty("active", 1)
        }
        device.addProperty("name", name)
        data.addProperty("imei", imei)
        data.addProperty("expiration_date", expiration)
        data.addProperty("icon_type", type)
        numbers.forEach { (field, value) -> data.addProperty(field, value) }
        // A tail colour left empty is kept as none.
        data.addProperty("tail_color", request.value("tail_color")?.ifEmpty { null })
        listOf("fuel_quantity", "fuel_price", "sim_number", "vin", "device_model", "plate_number",
            "registration_number", "object_owner", "additional_notes").forEach { data.addProperty(it, request.value(it).orEmpty()) }
        device.add("icon_colors", JsonObject().apply { colors.forEach { (state, color) -> addProperty(state, color) } })
        objects("deviceGroups").forEach { it.getAsJsonArray("items").remove(device) }
        group.getAsJsonArray("items").add(device)
        return ok()
    }

    private fun servicesOf(deviceId: Int) = objects("services").filter { it["device_id"].asInt == deviceId }

    private fun getServicesByDevice(request: Request): JsonElement = JsonObject().apply {
        add("data", JsonArray().apply { servicesOf(device(request.int("device_id"), "device_id")["id"].asInt).forEach { add(it) } })
    }

    /** Deletes the service with its checklists. */
    private fun deleteService(request: Request): JsonElement {
        val service = byId("services", request.int("id"))
        objects("serviceChecklists").filter { it["service_id"] == service["id"] }.forEach { store.getAsJsonArray("serviceChecklists").remove(it) }
        return destroy("services", service["id"].asInt)
    }

    private val units = mapOf("days" to "Days", "engine_hours" to "Engine hours", "odometer" to "Odometer")

    /** The units' titles, and the device's odometer and engine hours now. */
    private fun getServiceCreationData(request: Request): JsonElement {
        val device = device(request.int("device_id"), "device_id")
        val counters = store.getAsJsonObject("deviceCounters").getAsJsonObject(device["id"].asString)
        return JsonObject().apply {
            add("expiration_by", JsonObject().apply { units.forEach { (value, title) -> addProperty(value, title) } })
            addProperty("odometer_value", "${counters["odometer"].asInt} km")
            addProperty("engine_hours_value", "${counters["engine_hours"].asInt} h")
        }
    }

    private val serviceDate = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    private fun number(request: Request, field: String): Int =
        request.value(field).orEmpty().ifBlank { "0" }.toIntOrNull() ?: throw invalid(field, "The $field is not a number.")

    /**
     * Creates or edits a service. Every field may be left empty (the app makes an empty service to hold a checklist);
     * what is given must fit: a known unit, numbers, an e-mail, and a last service that is a date (days) or a number.
     * The service expires when the interval has passed since the last service.
     */
    private fun saveService(request: Request, service: JsonObject): JsonElement {
        val device = device(request.int("device_id"), "device_id")
        val unit = request.value("expiration_by").orEmpty()
        if (unit.isNotEmpty() && unit !in units) throw invalid("expiration_by", "Choose days, engine hours or odometer.")
        val interval = number(request, "interval")
        val email = request.value("email").orEmpty()
        if (email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw invalid("email", "The e-mail is not valid.")
        val last = request.value("last_service").orEmpty()
        val expires = when (unit) {
            "days" -> runCatching { LocalDate.parse(last, serviceDate) }.getOrNull()?.plusDays(interval.toLong())?.format(serviceDate)
                ?: throw invalid("last_service", "The last service is not a date.")
            "" -> null
            else -> (last.ifBlank { "0" }.toIntOrNull() ?: throw invalid("last_service", "The last service is not a number.")).plus(interval)
                .let { if (unit == "odometer") "$it km" else "$it h" }
        }
        service.add("device_id", device["id"])
        listOf("name", "email", "description", "last_service", "expiration_by").forEach { service.addProperty(it, request.value(it).orEmpty()) }
        service.addProperty("interval", interval)
        service.addProperty("trigger_event_left", number(request, "trigger_event_left"))
        service.addProperty("renew_after_expiration", request.value("renew_after_expiration") == "1")
        service.addProperty("expires_date", expires)
        return keep("services", service).asJsonObject.apply { add("id", service["id"]) }
    }

    private fun photoUrl(id: JsonElement) = "http://localhost:$port/images/checklist/${id.asInt}.png"

    /** Each checklist of the service, each row with its photos. */
    private fun getServiceChecklists(request: Request): JsonElement {
        val service = byId("services", request.int("service_id"))
        val photos = objects("rowImages")
        return JsonObject().apply {
            add("data", JsonArray().apply {
                objects("serviceChecklists").filter { it["service_id"] == service["id"] }.forEach { checklist ->
                    add(checklist.deepCopy().apply {
                        getAsJsonArray("rows").map { it.asJsonObject }.forEach { row ->
                            row.add("image", JsonArray().apply {
                                photos.filter { it["row_id"] == row["id"] }.forEach { photo ->
                                    add(JsonObject().apply { add("id", photo["id"]); addProperty("url", photoUrl(photo["id"])) })
                                }
                            })
                        }
                    })
                }
            })
        }
    }

    private fun checklistRows() = objects("serviceChecklists").flatMap { checklist -> checklist.getAsJsonArray("rows").map { checklist to it.asJsonObject } }

    /** A new checklist of the service, with the template's name, type and rows, none of them done. */
    private fun addChecklistTemplateToService(request: Request): JsonElement {
        val service = byId("services", request.int("service_id"))
        val template = byId("checklistTemplates", request.int("template_id"))
        var rowId = checklistRows().maxOfOrNull { it.second["id"].asInt } ?: 0
        val checklist = JsonObject().apply {
            add("service_id", service["id"])
            add("name", template["name"])
            add("type", template["type"])
            add("completed_at", null)
            add("signature", null)
            add("rows", JsonArray().apply {
                template.getAsJsonArray("rows").forEach { row ->
                    add(JsonObject().apply { addProperty("id", ++rowId); add("activity", row.asJsonObject["activity"]); addProperty("completed", false) })
                }
            })
        }
        return keep("serviceChecklists", checklist)
    }

    /** Marks a row done (only once it has a photo) or not; the checklist is completed when all its rows are. */
    private fun sendRowCompletedStatus(request: Request): JsonElement {
        val (checklist, row) = checklistRows().firstOrNull { it.second["id"].asInt == request.int("id") } ?: throw invalid("id", "Not found.")
        val completed = when (request.value("completed")) { "1" -> true; "0" -> false; else -> throw invalid("completed", "Completed is 0 or 1.") }
        if (completed && objects("rowImages").none { it["row_id"] == row["id"] }) throw invalid("completed", "Take a photo of this row first.")
        row.addProperty("completed", completed)
        val all = checklist.getAsJsonArray("rows").all { it.asJsonObject["completed"].asBoolean }
        checklist.addProperty("completed_at", if (all) LocalDateTime.now().format(timeFormat) else null)
        return ok()
    }

    /** Keeps a row's photo, sent as a PNG data URL, and answers with where it is served. */
    private fun uploadRowImage(request: Request): JsonElement {
        val row = checklistRows().firstOrNull { it.second["id"].asInt == request.int("row_id") }?.second ?: throw invalid("row_id", "Not found.")
        val bytes = runCatching {
            java.util.Base64.getMimeDecoder().decode(request.value("image").orEmpty().removePrefix("data:image/png;base64,"))
        }.getOrNull()
        if (bytes == null || !request.value("image").orEmpty().startsWith("data:image/png;base64,") || bytes.size < 8 ||
            bytes.copyOfRange(1, 4).toString(Charsets.US_ASCII) != "PNG") throw invalid("image", "The image is not a PNG.")
        val photo = JsonObject().apply { add("row_id", row["id"]); addProperty("data", java.util.Base64.getEncoder().encodeToString(bytes)) }
        keep("rowImages", photo)
        return JsonObject().apply { add("id", photo["id"]); addProperty("url", photoUrl(photo["id"])) }
    }

    /** A stored photo, as it was uploaded; 404 once it is deleted. */
    private fun sendPhoto(exchange: HttpExchange) {
        val id = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".png").toIntOrNull()
        val photo = synchronized(this) { objects("rowImages").firstOrNull { it["id"].asInt == id } }
        val bytes = photo?.let { java.util.Base64.getDecoder().decode(it["data"].asString) }
        if (bytes == null) return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Signs a completed checklist. */
    private fun signChecklist(request: Request): JsonElement {
        val checklist = byId("serviceChecklists", request.int("id"))
        val signature = required(request, "signature")
        if (checklist["completed_at"].isJsonNull) throw invalid("signature", "Complete every row first.")
        checklist.addProperty("signature", signature)
        return ok()
    }

    /** Creates a template from rows[], or edits one: rows[<id>] keeps a row with its new text, new_rows[] adds rows. */
    private fun saveTemplate(request: Request, template: JsonObject): JsonElement {
        val name = required(request, "name")
        val type = request.int("type")?.takeIf { it in 0..2 } ?: throw invalid("type", "Choose the type.")
        var rowId = objects("checklistTemplates").flatMap { it.getAsJsonArray("rows").map { row -> row.asJsonObject["id"].asInt } }.maxOrNull() ?: 0
        val kept = template.getAsJsonArray("rows")?.map { it.asJsonObject }.orEmpty().mapNotNull { row ->
            request.value("rows[${row["id"].asInt}]")?.let { text -> row.apply { addProperty("activity", text) } }
        }
        val added = (request.params["rows[]"].orEmpty() + request.params["new_rows[]"].orEmpty()).map { it.trim() }.filter { it.isNotEmpty() }
        template.addProperty("name", name)
        template.addProperty("type", type)
        template.add("rows", JsonArray().apply {
            kept.forEach { add(it) }
            added.forEach { text -> add(JsonObject().apply { addProperty("id", ++rowId); addProperty("activity", text) }) }
        })
        return keep("checklistTemplates", template)
    }

    private fun changeDeviceActiveStatus(request: Request): JsonElement {
        val active = request.value("active")
        if (active != "0" && active != "1") throw invalid("active", "Active is 0 or 1.")
        device(request.int("id"), "id").getAsJsonObject("device_data").addProperty("active", active.toInt())
        return ok()
    }

    /**
     * Creates a group or renames a stored one, and gives it the devices named; a device it no longer names goes
     * back to the ungrouped devices (group 0), which are no group to edit.
     */
    private fun saveDevicesGroup(request: Request, group: JsonObject): JsonElement {
        if (group.has("id") && group["id"].asInt == 0) throw invalid("id", "The ungrouped devices are no group to edit.")
        val title = required(request, "title")
        val chosen = request.params["devices[]"].orEmpty().map { device(it.toIntOrNull(), "devices") }
        if (!group.has("id")) {
            group.addProperty("id", nextId("deviceGroups"))
            group.add("items", JsonArray())
            store.getAsJsonArray("deviceGroups").add(group)
        }
        group.addProperty("title", title)
        val items = group.getAsJsonArray("items")
        val lost = items.map { it.asJsonObject }.filter { old -> chosen.none { it === old } }
        objects("deviceGroups").forEach { each -> (lost + chosen).forEach { each.getAsJsonArray("items").remove(it) } }
        lost.forEach {
            it.getAsJsonObject("device_data").addProperty("group_id", 0)
            byId("deviceGroups", 0).getAsJsonArray("items").add(it)
        }
        chosen.forEach {
            it.getAsJsonObject("device_data").addProperty("group_id", group["id"].asInt)
            items.add(it)
        }
        return ok()
    }

    companion object {
        /** Runs the server on its own: `StandInServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 18080).start()
            println("stand-in server on http://localhost:${server.port}/api/")
        }
    }
}
