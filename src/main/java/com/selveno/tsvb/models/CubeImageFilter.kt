/*
 * Holds a cube lookup-table filter as a size plus flat int data, and compares instances by array
 * contents, not array identity.
 */
package com.selveno.tsvb.models

data class CubeImageFilter(
    val filterSize: Int = 0,
    val filterData: IntArray = IntArray(0),
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as CubeImageFilter
        if (filterSize != other.filterSize) return false
        // With contentEquals, two filters built from separate arrays holding the same values are
        // equal, and hashCode uses contentHashCode to match.
        if (!filterData.contentEquals(other.filterData)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = filterSize
        result = 31 * result + filterData.contentHashCode()
        return result
    }
}
