/*
 * Holds one benchmark tier's result: entry count, lookup latencies, heap use and database size.
 */
package com.velrirex.features.threats

data class BenchmarkMetrics(
    val entriesCount: Long,
    val avgLatencyMs: Double,
    val p95LatencyMs: Double,
    val p99LatencyMs: Double,
    val usedRamMb: Double,
    val dbSizeBytes: Long
)
