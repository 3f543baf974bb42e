/*
 * Converts any object into a string-keyed map through Jackson's ObjectMapper.convertValue.
 */
package android.gpswox.com.gpswoxclientv3.models.tasks.responses

import com.fasterxml.jackson.databind.ObjectMapper

fun wrap(objectForWrap: Any): Map<String, Any> {
    val mapper = ObjectMapper()
    return mapper.convertValue(objectForWrap, Map::class.java).toMap() as Map<String, Any>
}
