package app.chat;

import java.time.LocalDate;
import java.util.Map;
import java.util.function.ObjLongConsumer;

/**
 * Collects each day's net result into a map keyed by LocalDate, adding up repeated days.
 */
public final class DailyNetCollector implements ObjLongConsumer {
    public final Map map;

    public DailyNetCollector(Map map) {
        this.map = map;
    }

    @Override
    public final void accept(Object day, long net) {
        Long previous = (Long) map.get((LocalDate) day);
        map.put(day, previous == null ? net : previous + net);
    }
}
