/*
 * Maps each connector group to the type string matched in station connector data.
 */
package nl.valvato.common

enum class ConnectorType(val value: String) {
    AC("IEC_62196_T2"),
    CHADEMO("CHADEMO"),
    CCS("IEC_62196_T2_COMBO")
}
