/*
 * Writes structured log lines to one file per day in an AMLogs folder under the app's external
 * cache directory. Callers build a Gson JsonObject through logHttpCall, logException, logEvent or
 * logWebSocketMessage. Each of these passes it to log, which prefixes a timestamp, the level and
 * the device, app, user and meeting ids from AppConfig. The finished line is queued on a
 * single-thread executor, whose worker runs writeLine to append it to the current day's file, so
 * lines land in call order. The constructor queues cleanOldLogs first, so pruning runs before any
 * write.
 */
package logger;

import app.agora.JsonBuilder;
import app.config.AppConfig;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FileLogger {
    public SimpleDateFormat dayFormat;
    public SimpleDateFormat timestampFormat;
    /**
     * Has one worker thread and an unbounded queue, so tasks run one at a time in the order they
     * were submitted. That keeps lines in order and lets writer, logDir and currentLogFile be used
     * without further locking.
     */
    public ThreadPoolExecutor executor;
    public FileWriter writer;
    public File logDir;
    public File currentLogFile;

    /**
     * Static switch checked in log; when it is false, every log method returns without queuing
     * anything.
     */
    public static boolean enabled =true;

    public static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }

        return instance;
    }

    public final void logHttpCall(String url, String param, String resp, String traceId) {
        JsonObject jsonObject = JsonBuilder.buildJson("entry", "http::post", "url", url);
        jsonObject.addProperty("param", param);
        jsonObject.addProperty("resp", resp);
        jsonObject.addProperty("traceId", traceId);
        log(jsonObject, "info");
    }

    public final void logException(String msg, String tag) {
        JsonObject jsonObject = JsonBuilder.buildJson("entry", "exception", "content", msg);
        jsonObject.addProperty("tag", tag);
        log(jsonObject, "error");
    }

    public final void logEvent(String classTag, String methodTag, String value) {
        // value must be non-null, because contains is called on it; events whose text includes any
        // of these three markers are dropped.
        if (value.contains("EVENT_MEETING_NETWORK_QUALITY")) {
            return;
        }

        if (value.contains("EVENT_MEETING_OTHER_SPEAK")) {
            return;
        }

        if (value.contains("EVENT_MEETING_MYSELF_SPEAK")) {
            return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("entry", classTag + "::" + methodTag);
        jsonObject.addProperty("param", value);
        log(jsonObject, "info");
    }

    // Synchronized because timestampFormat, a SimpleDateFormat, is not safe to share between threads.
    public final synchronized void log(JsonObject json, String level) {
        if (!enabled) {
            return;
        }

        String   appid     = AppConfig.getInstance().appId;
        String   userid    = AppConfig.getInstance().localUserId;
        String   meetid    = AppConfig.getInstance().meetingId;
        String   deviceid  = AppConfig.getInstance().getDeviceId();
        String   product   = "android-sdk";
        String   jsonstr;
        try {
            jsonstr = json.toString();
        } catch (Exception e) {
            jsonstr = null;
            e.printStackTrace();
        }
        // The timestamp is taken here, at call time, not when the worker later writes the line.
        String time        = timestampFormat.format(new Date());
        // time [product] level device appid user meeting json; missing ids are written as "-"
        String str = time + " [" + product + "] " + level + " " + deviceid + " " + (appid == null ? "-" : appid) + " " + (userid == null ? "-" : userid) + " " + (meetid == null ? "-" : meetid)
                + " " + (jsonstr == null ? "" : jsonstr);

        executor.execute(new Runnable() {
            @Override
            public final void run() {
                FileLogger.writeLine(FileLogger.this, str);
            }
        });

    }

    public FileLogger() {
        this.dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        this.executor = new ThreadPoolExecutor(1,1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                FileLogger.this.cleanOldLogs();
            }
        });
    }

    public static FileLogger instance;

    // Deletes log files that are not from the last 31 days.
    public final void cleanOldLogs() {
        // Resolves the folder on its own instead of using the logDir field, because this task runs
        // before writeLine has set that field.
        File logDir = new File(AppConfig.getInstance().context.getExternalCacheDir(), "AMLogs");
        if (!logDir.exists()) {
            return;
        }

        File[] listFiles = logDir.listFiles();
        ArrayList<String> saveList = new ArrayList<>();
        // Builds the 31 names to keep, today and the 30 days before it, in the form
        // am_yyyy-MM-dd.log; 86400 * 1000 is one day in milliseconds, so dayAgo 30 steps back
        // 2,592,000,000 ms.
        for (long dayAgo = 0L; dayAgo < 31; ++dayAgo) {
            String date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(System.currentTimeMillis() - 86400L * 1000 * dayAgo));
            saveList.add("am_" + date + ".log");
        }

        for (File f : listFiles) {
            // Any file whose name contains am_ but is not one of those names is deleted, whatever
            // its extension.
            if (f.getName().contains("am_") && !saveList.contains(f.getName())) {
                f.delete();
            }
        }

    }

    // Appends a line to the current day's log file, switching files when the day changes.
    public static void writeLine(FileLogger fileLogger, String logstr) {
        try {
            if (fileLogger.logDir == null) {
                File cacheDir = AppConfig.getInstance().context.getExternalCacheDir();
                fileLogger.logDir = new File(cacheDir, "AMLogs");
            }

            if (!fileLogger.logDir.exists()) {
                fileLogger.logDir.mkdirs();
            }

            String day = fileLogger.dayFormat.format(new Date());
            File logFile = fileLogger.currentLogFile;
            // A new file is opened on first use, or once today's date string no longer matches the
            // open file's name after midnight; the old writer is closed first.
            if (logFile == null || !logFile.getName().contains(day)) {
                if (fileLogger.writer != null) {
                    fileLogger.writer.close();
                }

                fileLogger.currentLogFile = new File(fileLogger.logDir, "am_" + day + ".log");
                // Append mode makes a restart on the same day continue the existing file instead
                // of truncating it.
                fileLogger.writer = new FileWriter(fileLogger.currentLogFile, true);
            }

            fileLogger.writer.append(logstr + "\n");
            // Flushing after each line keeps the file current if the process dies. Any exception
            // here is swallowed, so a failed write just loses that line.
            fileLogger.writer.flush();
        } catch (Exception ignored) {
        }

    }

    public final void logWebSocketMessage(JsonObject jsonObject, boolean isSend) {
        // Only messages that have a Channel field are logged, and the sys/ping and sys/pong
        // keep-alives are skipped, compared case-insensitively.
        if (jsonObject != null && jsonObject.has("Channel")) {
            String channel = jsonObject.get("Channel").getAsString();
            if (!channel.equalsIgnoreCase("sys/pong") && !channel.equalsIgnoreCase("sys/ping")) {

                JsonObject json = new JsonObject();
                String     type = isSend ? "ws::send" : "ws::recv";
                json.addProperty("entry", type);
                json.add("data", jsonObject);

                log(json, "info");
            }
        }
    }
}
