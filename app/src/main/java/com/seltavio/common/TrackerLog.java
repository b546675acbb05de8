/*
 * Gathers diagnostic data and either posts it, encrypted, to a remote report endpoint or records
 * it in a local tracker.log file. The static path builds a plaintext report from device details,
 * free storage, timezone, tracker info and either free text or a stack trace. It encrypts that
 * report with a key taken from an MD5 digest and sends it as a form body on a new thread. The
 * instance path goes through a singleton bound to a context: it timestamps log lines and hands
 * them to LogIntentService. appendToFile and readLog work on tracker.log directly, and getLogFile
 * recreates that file once it exceeds 256 KB.
 */
package com.seltavio.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import com.seltavio.drinkwaterpro.service.LogIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class TrackerLog {


    private Context context;
    /**
     * Built on the first getInstance call and bound to that context; later calls with another
     * context still get this instance.
     */
    private static TrackerLog instance;

    private TrackerLog(Context context){
        this.context = context;
    }

    synchronized public static TrackerLog getInstance(Context context) {
        if (instance == null) {
            instance = new TrackerLog(context);
        }
        return instance;
    }

    /**
     * Each call starts a new thread that POSTs content with 10-second connect and read timeouts
     * and prints every failure instead of throwing. When content is null, which both builders
     * return if the key or encryption fails, the connection is opened but no body is written and
     * no response code is read.
     */
    public static void sendReport(final Context context, final String content){
        new Thread(new Runnable(){
            @Override
            public void run() {
                OutputStream os = null;
                InputStreamReader is = null;
                HttpURLConnection connection = null;
                try{
                    // The drinkwater.report.url system property overrides the built-in default
                    // endpoint.
                    connection = (HttpURLConnection)new URL(System.getProperty("drinkwater.report.url", "http://reports.example/errorreport.php")).openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setConnectTimeout(10*1000);
                    connection.setReadTimeout(10*1000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Charset", "utf-8");
                    os = connection.getOutputStream();
                    if (content != null){
                        // The bytes use the platform default charset.
                        os.write(content.getBytes());

                        // getResponseCode sends the request and blocks until a status arrives or
                        // the read timeout expires.
                        int code = connection.getResponseCode();
                        Log.e("LogUtils", "ResponseCode :"+code);

                        if(200 == code) {
                            is = new InputStreamReader(connection.getInputStream());

                            // On 200 the body is read to end of stream into resultData, and the
                            // following log line prints the status code.
                            char[] buf = new char[1024];
                            int nReadChars = 0;
                            StringBuffer resultData = new StringBuffer();
                            while ((nReadChars = is.read(buf)) != -1) {
                                resultData.append(buf, 0, nReadChars);
                            }
                            Log.e("LogUtils", "Response:"+code);
                        }
                        connection.disconnect();
                    }
                }catch(MalformedURLException e){
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                } finally{
                    // Cleanup runs on success and on failure. An IOException from flush or close
                    // skips closing the reader, but disconnect below still runs.
                    try {
                        if (os != null){
                            os.flush();
                            os.close();
                        }

                        if(null != is)
                            is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds an encrypted report of ex and posts it asynchronously; isCrash only changes the label
     * in the report header.
     */
    public static void reportException(Context context, Throwable ex, boolean isCrash){
        sendReport(context, TrackerLog.buildCrashReport(context, ex, isCrash));
    }

    /**
     * Like reportException, but sends free text under a fixed ReminderError heading.
     */
    public static void reportText(Context context, String report){
        sendReport(context, TrackerLog.buildMessage(context, report));
    }


    /**
     * Returns the form body "to=<encoded recipient>&version=<code>&data=<encoded ciphertext>", or
     * null when the key cannot be derived or encryption fails.
     */
    private static String buildMessage(Context context, String report){
        String version = "unknown";
        // Fallback version code reported when the package info lookup throws.
        int versionCode = 46;
        try{
            version = "v"+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }

        // URLEncoder.encode without a charset argument uses the platform default encoding.
        String mgsBuf = "to="+ URLEncoder.encode("crash.reports@mail.example")+"&version="+versionCode+"&data=";

        String keyStr = "email=crash.reports@mail.example";
        // The key comes from a fixed string, so it is the same on every call.
        String md5Str = new Md5Helper().md5(keyStr);

        // The first 16 hex characters of the digest are used as the encryption key
        if ((null == md5Str) || (md5Str.equals("")) || (md5Str.length() < 16)) {
            // Reached only when md5 returned the empty string because MD5 was unavailable;
            // otherwise it yields 32 hex characters.
            return null;
        }
        String keyPart = md5Str.substring(0, 16);

        // The header holds the app name, version name and code, then the ReminderError line and a
        // blank line.
        String email = "";
        email +=  "Water Drink Reminder";
        email +=  " " + version;
        email +=  "_"+ versionCode +"\n";
        email +=  "ReminderError";
        email +=  "\n\n";

        // The device line lists model, OS release, screen pixels, density, free data-partition
        // space (100 if the query fails) and short timezone name, separated by commas.
        email += "Model:" + android.os.Build.MODEL + ",";
        email += "OS:v" + android.os.Build.VERSION.RELEASE + ",";
        email += "ScreenSize:" + context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels + ",";
        email += "Screen density:" + context.getResources().getDisplayMetrics().densityDpi + ",";
        StorageInfo storageInfo = new StorageInfo();
        email += "Free Memory:" + storageInfo.getFreeSpace() + "M,";
        email += TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)+"\n\n";

        email += "Tracker:" + AppInfo.getTrackerInfo()+"\n\n";
        email += report + "\n";

        // The plaintext report is logged at debug level before it is encrypted.
        Log.d("LogUtils", email);

        byte[] encBytes = Crypto.encrypt(keyPart, email);

        // A null ciphertext aborts the report, and sendReport then writes no body.
        if(null == encBytes)
            return null;

        // Crypto.encode turns the ciphertext into text, which is appended directly after data=.
        mgsBuf += Crypto.encode(encBytes);

        return mgsBuf;
    }

    /**
     * Produces the same form body as buildMessage. The plaintext here holds the full stack trace
     * of mException, with the tracker info placed after it. The header carries _Crash_ or
     * _HandledException_ in place of ReminderError.
     */
    private static String buildCrashReport(Context context, Throwable mException, boolean isCrash){
        String version = "unknown";
        int versionCode = 46;
        try{
            version = "v"+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }

        String mgsBuf = "to="+ URLEncoder.encode("crash.reports@mail.example")+"&version="+versionCode+"&data=";

        String keyStr = "email=crash.reports@mail.example";
        String md5Str = new Md5Helper().md5(keyStr);

        // The first 16 hex characters of the digest are used as the encryption key
        if ((null == md5Str) || (md5Str.equals("")) || (md5Str.length() < 16)) {
            return null;
        }

        String keyPart = md5Str.substring(0, 16);

        // The stack trace, including any cause chain, is printed into an in-memory writer and
        // taken from its buffer.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        mException.printStackTrace(printWriter);
        StringBuffer error = writer.getBuffer();

        StringBuffer email = new StringBuffer();
        email.append( "Water Drink Reminder");
        // With no package info and isCrash false, the header reads "Water Drink
        // Reminder_HandledException_unknown_46".
        if (isCrash){
            email.append("_Crash_");
        }else{
            email.append("_HandledException_");
        }
        email.append(version);
        email.append("_" + versionCode +"\n\n");

        email.append("Model:" + android.os.Build.MODEL + ",");
        email.append("OS:v" + android.os.Build.VERSION.RELEASE + ",");
        email.append("ScreenSize:" + context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels + ",");
        email.append("Screen density:" + context.getResources().getDisplayMetrics().densityDpi + ",");
        StorageInfo storageInfo = new StorageInfo();
        email.append("Free Memory:" + storageInfo.getFreeSpace() + "M,");
        email.append(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)+"\n\n");
        email.append(error);
        email.append("\n\nTracker:" + AppInfo.getTrackerInfo() + "\n");

        Log.d("LogUtils",email.toString());
        byte[] encBytes = Crypto.encrypt(keyPart, email.toString());

        if(null == encBytes)
            return null;

        mgsBuf += Crypto.encode(encBytes);

        return mgsBuf;
    }

    /**
     * Prefixes the text with CRLF, a timestamp and the [Pro]--> tag, then sends it to
     * LogIntentService with the write action. A null log is dropped, and a failure to start the
     * service is printed.
     */
    public void logToService(String log) {
        if (log != null) {
            try {
                String header = "\r\n" + getTimestamp() + "[Pro]-->";
                Intent intent = new Intent(context, LogIntentService.class);
                intent.setAction("com.seltavio.drinkwaterpro.log.write");
                intent.putExtra("log_content", header + log);
                context.startService(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Reopens tracker.log in append mode on each call, after getLogFile may have cleared it. It is
     * synchronized on the instance together with logException and readLog. A null log throws
     * inside the try and is printed.
     */
    synchronized public void appendToFile(String log){
        FileOutputStream fos = null;
        try {
            File logFile = getLogFile();

            fos = new FileOutputStream(logFile, true);

            fos.write(log.getBytes());
            fos.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the trace's LF line endings to CRLF so they match the CRLF-separated entries that
     * logToService builds.
     */
    synchronized public void logException(Throwable ex, boolean isCrash) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);

        StringBuffer error = info.getBuffer();
        if (isCrash) {
            logToService("Crash:\n" + error.toString().replaceAll("\n", "\r\n"));
        } else {
            logToService("HandledException:\n" + error.toString().replaceAll("\n", "\r\n"));
        }

    }

    /**
     * Formats local time as year-month-day hour:minute:second with zero-padded fields; Time.month
     * is zero-based, so month 0 is printed as 01.
     */
    public String getTimestamp() {
        Time time = new Time();
        time.setToNow();

        // Get the current timestamp.
        int year = time.year;
        int month = time.month + 1;
        int day = time.monthDay;
        int hour = time.hour;
        int min = time.minute;
        int sec = time.second;
        return String.format(Locale.ENGLISH, "%d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
    }

    /**
     * Creates tracker.log if it is missing. Otherwise it takes available() as the file size and
     * deletes and recreates the file once it exceeds 256 KB. For example, 300000 bytes is about
     * 293 KB and gets cleared.
     */
    public void trimLogFile() throws IOException {
        File logFile = new File(StorageDirs.getLogDir(context), "tracker.log");
        if(!logFile.exists()){
            logFile.createNewFile();
        }else{
            FileInputStream fis = new FileInputStream(logFile);
            int size = fis.available();
            fis.close();

            if(size / 1024.0 > 256){
                logFile.delete();
                logFile.createNewFile();
            }
        }
    }

    /**
     * Returns the tracker log file used for writing, recreating it first
     * when it has grown beyond 256 KB.
     */
    public File getLogFile() {
        // A failed trim is printed and the path is still returned, so writers append to whatever
        // file exists or create a new one.
        try{
            trimLogFile();
        }catch (IOException ex){
            ex.printStackTrace();
        }
        return new File(StorageDirs.getLogDir(context), "tracker.log");
    }

    /**
     * Returns the contents with each line ending in \n, because readLine also strips the CR of
     * CRLF entries. It returns an empty builder for an empty file, and null when the file is
     * missing or reading fails.
     */
    synchronized public StringBuilder readLog(){
        File logFile = new File(StorageDirs.getLogDir(context), "tracker.log");

        StringBuilder log = new StringBuilder();

        if(logFile.exists()){
            FileInputStream fis = null;

            try{
                fis = new FileInputStream(logFile);

                InputStreamReader reader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(reader);

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append("\n");
                }

                return  log;
            }catch (Exception ex){
                ex.printStackTrace();
            }finally{
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

}
