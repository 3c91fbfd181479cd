package t3.schedule;

import java.util.Map;

import app.schedule.SavedItem;

/**
 * A saved task that holds the job its tab edits and runs. The job is stored as it is unless the
 * task gives it a stored form of its own.
 */
public abstract class JobTask<J> extends SavedItem {
    protected J job;

    protected JobTask(String name, J job) {
        super(name);
        this.job = job;
    }

    protected JobTask(Map data) {
        super(data);
        job = decode(data.get("job"));
    }

    protected J decode(Object stored) {
        return (J) stored;
    }

    protected Object encode() {
        return job;
    }

    public J getJob() {
        return job;
    }

    @Override
    protected Map toMap() {
        Map data = super.toMap();
        data.put("job", encode());
        return data;
    }

    /** The task's job, as the tab openers fetch it. */
    public static final class JobRef<T> {
        private final T value;

        JobRef(T value) {
            this.value = value;
        }

        public T resolveTarget() {
            return value;
        }

        public T getConnection() {
            return value;
        }

        public T getSqlConnection() {
            return value;
        }

        public T getTargetConnection() {
            return value;
        }
    }
}
