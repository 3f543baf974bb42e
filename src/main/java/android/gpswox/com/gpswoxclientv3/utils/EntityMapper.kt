package android.gpswox.com.gpswoxclientv3.utils

/** Converts between a network or cache shape [Entity] and the shape the screens use, [Domain]. */
interface EntityMapper<Entity, Domain> {
    fun entityToMap(entity: Domain): Entity
    fun mapFromEntity(entity: Entity): Domain
}
