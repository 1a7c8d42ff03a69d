/*
 * ContentTime stores a moment as a canonical UTC millisecond string, plus the offset in effect at
 * that moment and an optional zone name. Local wall-clock text can be rebuilt from the stored
 * offset without consulting zone rules. localDisplay and localDate validate before rendering, and
 * now() builds a value from the system clock.
 */
package com.jalvovia.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.serialization.Serializable

@Serializable(with = ContentTimeSerializer::class)
data class ContentTime(
    val instant: String,
    val offset: String,
    val zone: String? = null,
) {
    fun validate(): ContentTime {
        require(instant.matches(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z"""))) { "INVALID_CONTENT_TIME" }
        // The instant must already be in canonical UTC millisecond form.
        require(UTC_MILLIS.format(Instant.parse(instant)) == instant) { "INVALID_CONTENT_TIME" }
        // Offsets are limited to ±14:00; "-00:00" is not accepted.
        require(offset.matches(Regex("""[+-]\d{2}:\d{2}""")) && offset != "-00:00" && abs(ZoneOffset.of(offset).totalSeconds) <= 50_400) { "INVALID_CONTENT_TIME" }
        // The year is taken in local time. For example, 23:30 UTC on the last day of year 9999
        // with offset +01:00 falls in local year 10000 and is rejected.
        val year = Instant.parse(instant).atOffset(ZoneOffset.of(offset)).year
        require(year in 0..9_999) { "INVALID_CONTENT_TIME" }
        // The zone is checked only for shape, never against real zone rules. "UTC" or a
        // slash-separated name passes, while a bare "GMT" fails.
        require(zone == null || (zone.length <= 100 && zone.matches(Regex("""(?:UTC|[A-Za-z_+-]+(?:/[A-Za-z0-9_+.-]+)+)""")))) { "INVALID_CONTENT_TIME" }
        return this
    }
    fun localDisplay(): String = validate().let { DISPLAY.format(Instant.parse(it.instant).atOffset(ZoneOffset.of(it.offset))) }
    /**
     * The year is limited to 0..9999, so the first 10 characters are always the local yyyy-MM-dd
     * date that Domain.query compares.
     */
    fun localDate(): String = localDisplay().take(10)
    companion object {
        private val UTC_MILLIS: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        private val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
        fun now(zone: ZoneId = ZoneId.systemDefault()): ContentTime {
            val instant = Instant.now()
            // UTC reports its id as "Z". That id is rewritten because validate accepts only the
            // ±hh:mm form.
            val offset = zone.rules.getOffset(instant).id.let { if (it == "Z") "+00:00" else it }
            // Formatting through UTC_MILLIS truncates to milliseconds, so the stored instant is
            // already in canonical form.
            return ContentTime(UTC_MILLIS.format(instant), offset, zone.id)
        }
    }
}
