/*
 * A refresh result: an optional snapshot, a message, and a network flag.
 */
package es.selvolin.sismo.data

data class Refresh(
    val snapshot: Snapshot?,
    val message: String,
    val networkChecked: Boolean
)
