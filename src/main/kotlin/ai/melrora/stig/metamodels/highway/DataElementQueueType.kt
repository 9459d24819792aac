/*
 * Two queuing modes for a DataElement; DataElement defaults to UNQUEUED.
 */
package ai.melrora.stig.metamodels.highway

enum class DataElementQueueType {
    UNQUEUED,

    QUEUED
}
