package com.martiansoftware.openai.chatgpt.types;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Base of the export types that carry a creation and an update time,
 * given by the export in fractional epoch seconds (either may be null).
 */
public abstract class Timestamped {

    private Double create_time;
    private Double update_time;

    public Instant created() {
        return toInstant(create_time);
    }

    public Instant updated() {
        return toInstant(update_time);
    }

    private static Instant toInstant(Double epochSeconds) {
        // the export gives microseconds at most
        return epochSeconds == null
                ? null
                : Instant.EPOCH.plus(Math.round(epochSeconds * 1_000_000), ChronoUnit.MICROS);
    }
}
