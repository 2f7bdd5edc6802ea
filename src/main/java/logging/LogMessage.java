/*
 * A parcelable record of a level, a message and a millisecond timestamp. writeToParcel stores the
 * level by enum name, then the message, then the time, and CREATOR reads them back in that same
 * order.
 */
package logging;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of the tunnel log. toString gives the line with its time, as the HTML page lists it.
 */
public class LogMessage implements Parcelable {
    public enum Level {
        /**
         * The int values are reachable only through getValue; the parcel carries the name instead.
         */
        ERROR(-2),
        INFO(2);

        private final int value;

        Level(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final Creator<LogMessage> CREATOR = new Creator<LogMessage>() {
        @Override
        public LogMessage createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads match the write order. An
            // unknown level name makes valueOf throw.
            return new LogMessage(Level.valueOf(in.readString()), in.readString(), in.readLong());
        }

        @Override
        public LogMessage[] newArray(int size) {
            return new LogMessage[size];
        }
    };

    private final Level level;
    private final String message;
    private final long time;

    public LogMessage(Level level, String message, long time) {
        this.level = level;
        this.message = message;
        this.time = time;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * The context is not used; the stored message comes back unchanged.
     */
    public String getString(Context context) {
        return message;
    }

    @Override
    public String toString() {
        // Uses the default time zone and a 24-hour clock: a time at 14:05:09 with message "ok"
        // gives "14:05:09 ok".
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(time)) + " " + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(level.name());
        dest.writeString(message);
        dest.writeLong(time);
    }
}
