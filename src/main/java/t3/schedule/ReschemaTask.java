package t3.schedule;

import java.util.Map;

/**
 * A reschema task as the task tree keeps it.
 */
public class ReschemaTask extends ScheduledTask {

    public ReschemaTask(Map data) {
        super(data);
    }
}
