/*
 * Runs a started service that refreshes a remotely fetched recommendation and ad configuration,
 * caches its images locally, then stops itself. Each start request runs checkUpdate on a new
 * worker thread. That thread checks connectivity, fetches the config, and stores its fields
 * through RecommendConfig if its version is not older than the stored one. It then hands off to
 * checkImages on a second thread. checkImages downloads any missing images and rewrites the stored
 * ad lists to point at local files. Every path through either thread ends by posting
 * stopMessageCode to the handler, which calls stopSelf.
 */
package com.seltavio.drinkwaterpro.recommend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.Md5Helper;
import com.seltavio.common.NetworkChecker;
import com.seltavio.common.StorageDirs;
import com.seltavio.common.StorageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCheckUpdateConfigService extends Service {


    /**
     * The only message code the handler acts on.
     */
    private final int stopMessageCode = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e("checkUpdate", "start.....");
        // Each start request spawns a fresh check thread, and earlier threads are not cancelled,
        // so repeated starts can run checks side by side.
        checkUpdate(this);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the service (the main
     * thread for services), so stopSelf runs there and not on the worker threads.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case stopMessageCode:{
                    Log.e("checkUpdate", "stop.....");
                    AutoCheckUpdateConfigService.this.stopSelf();
                    break;
                }
            }
        }
    };

    /**
     * The work runs off the calling thread because it does network and file I/O; synchronized only
     * guards starting the thread, not the work itself.
     */
    public synchronized void checkUpdate(final Context context){
        Thread checkThread = new Thread(new Runnable() {
            public void run() {
                try{
                    // When offline the service stops before recording a check time, so the attempt
                    // does not count as a check.
                    if(!NetworkChecker.isConnected(context) || !NetworkChecker.isAvailable(context)){
                        handler.sendEmptyMessage(stopMessageCode);
                        return;
                    }
                    // The check time is stored before fetching, so a fetch that fails or returns
                    // nothing still counts as a check.
                    RecommendConfig.recordCheckTime(context);
                    ConfigFetcher configFetcher = new ConfigFetcher(context);
                    String update = configFetcher.fetch();
                    // An empty string or an empty JSON array means there is nothing to apply; a
                    // null result would throw here and reach the catch below, which also stops the
                    // service.
                    if (!update.equals("") && !update.equals("[]")) {
                        JSONObject updateDataJsonObject = new JSONObject(update);
                        // A missing version reads as 0. If 3 is stored, a fetched 2 stops the
                        // service without writing anything, while a fetched 3 or higher is applied
                        // again in full.
                        if (updateDataJsonObject.optInt("version") < RecommendConfig.getVersion(context)){
                            handler.sendEmptyMessage(stopMessageCode);
                            return;
                        }

                        RecommendConfig.setVersion(context, updateDataJsonObject.optInt("version"));

                        RecommendConfig.setShow(context, updateDataJsonObject.optInt("show"));
                        // Absent keys fall back to defaults: 5 for update_interval and empty
                        // strings for the text fields.
                        RecommendConfig.setUpdateInterval(context, updateDataJsonObject.optInt("update_interval", 5));
                        RecommendConfig.setMoreApp(context, updateDataJsonObject.optString("moreapp", ""));

                        RecommendConfig.setImageAd(context, updateDataJsonObject.optString("imgad", ""));
                        RecommendConfig.setTextAd(context, updateDataJsonObject.optString("textad", ""));
                        RecommendConfig.setExitAd(context, updateDataJsonObject.optString("exitad", ""));
                        RecommendConfig.setUpdateInfo(context, updateDataJsonObject.optString("update", ""));
                        RecommendConfig.setExtendsData(context, updateDataJsonObject.optString("extends_data", ""));
                        StorageInfo storageInfo = new StorageInfo();
                        // checkImages posts the stop message itself, so only the low-space branch
                        // must send it here. The threshold of 20 is in whatever unit
                        // getFreeSpaceAt returns.
                        if (storageInfo.getFreeSpaceAt(StorageDirs.getStorageDir(context)) > 20) {
                            checkImages(context);
                        }else {
                            handler.sendEmptyMessage(stopMessageCode);
                        }
                    }else {
                        handler.sendEmptyMessage(stopMessageCode);
                    }
                }catch(Exception e){
                    GoogleAnalyticsHelper.sendException(context, "AutoCheckUpdateConfigService/checkUpdate/exception", e, false);
                    handler.sendEmptyMessage(stopMessageCode);
                    e.printStackTrace();
                }catch (Error err){
                    GoogleAnalyticsHelper.sendException(context, "AutoCheckUpdateConfigService/checkUpdate/error", err, false);
                    handler.sendEmptyMessage(stopMessageCode);
                    err.printStackTrace();
                }
            }
        });
        checkThread.start();
    }

    /**
     * Reads back the image and exit ad lists that checkUpdate just stored. It makes sure each
     * image exists on disk and saves each list again with only the entries whose image could be
     * obtained.
     */
    public void checkImages(final Context context){
        Thread checkImagesThread = new Thread(new Runnable() {
            public void run() {
                try {
                    String jsonStr = RecommendConfig.getImageAd(context);
                    if (jsonStr != null && !jsonStr.equals("")){
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        JSONArray validateArray = new JSONArray();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Each entry has its own try, so a malformed entry (for example one
                            // without imgurl) is skipped and the rest of the list is still
                            // processed.
                            try {
                                String packageName = jsonObject.optString("package");
                                String imgUrl = jsonObject.getString("imgurl");
                                Md5Helper fileUtil = new Md5Helper();
                                // The file name is the MD5 of the URL, so the same URL always maps
                                // to the same cached file and is downloaded only once.
                                String imageName = fileUtil.md5(imgUrl);
                                File imageFile = new File(StorageDirs.getStorageDir(context) + "/" + imageName);
                                // downloadImage returns null on any failure and deletes the
                                // partial file, so an existing file counts as a complete cached
                                // copy.
                                String imagePath = imageFile.exists()?imageFile.getAbsolutePath(): downloadImage(imgUrl, imageFile);
                                if (imagePath != null) {
                                    Log.e("not install", packageName);
                                    JSONObject validateJsonObject = new JSONObject();
                                    // The stored entry keeps only these four keys. imgurl now
                                    // holds the local path, and showed is reset to false on every
                                    // refresh.
                                    validateJsonObject.put("imgurl", imageFile.getAbsolutePath());
                                    // A missing marketurl throws here and the entry is dropped,
                                    // but the image already downloaded stays on disk.
                                    validateJsonObject.put("marketurl", jsonObject.getString("marketurl"));
                                    validateJsonObject.put("showed", false);
                                    validateJsonObject.put("package", packageName);
                                    validateArray.put(validateJsonObject);
                                } else {
                                    Log.e("has install", packageName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The stored list is replaced, so entries whose image failed disappear
                        // until a later refresh restores them.
                        RecommendConfig.setImageAd(context, validateArray.toString());
                    }
                    jsonStr = RecommendConfig.getExitAd(context);
                    if (jsonStr != null && !jsonStr.equals("")){
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        JSONArray validateArray = new JSONArray();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            try {
                                String iconUrl = jsonObject.getString("app_icon");
                                Md5Helper fileUtil = new Md5Helper();
                                String imageName = fileUtil.md5(iconUrl);
                                File imageFile = new File(StorageDirs.getStorageDir(context) + "/" + imageName);
                                String imagePath = imageFile.exists()?imageFile.getAbsolutePath(): downloadImage(iconUrl, imageFile);
                                if (imagePath == null) {
                                    continue;
                                }
                                // Exit ad entries keep all their other fields; only app_icon is
                                // swapped from a URL to a local path.
                                jsonObject.put("app_icon", imageFile.getAbsolutePath());
                                validateArray.put(jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        RecommendConfig.setExitAd(context, validateArray.toString());
                    }
                } catch (Exception e) {
                    GoogleAnalyticsHelper.sendException(context, "AutoCheckUpdateConfigService/checkImage/exception", e, false);
                    e.printStackTrace();
                }finally{
                    // Runs on every outcome, so the service stops once the image pass ends.
                    handler.sendEmptyMessage(stopMessageCode);
                }
            }
        });
        checkImagesThread.start();
    }

    /**
     * Returns the file's absolute path after an HTTP 200 body has been fully written, and null in
     * every other case. On a failure it removes any file it created or partly wrote.
     */
    private String downloadImage(String url, File imageFile){
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection con = null;
        try{
            // The file is created before the request; every failure path below deletes it again.
            if(!imageFile.exists()){
                imageFile.createNewFile();
            }
            URL urlObject = new URL(url);
            con = (HttpURLConnection) urlObject.openConnection();
            // 10 s to connect and 30 s between reads; a timeout throws and is handled by the catch
            // blocks.
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            Log.e("image url", responseCode+"/"+url);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = con.getInputStream();
                out = new FileOutputStream(imageFile);
                byte[] buffer = new byte[8192];
                int count;
                // The body is copied in 8 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }

                out.flush();
                return imageFile.getAbsolutePath();
            }
            // drop the empty file so a failed request is not taken for a cached image
            if(imageFile.exists()){
                imageFile.delete();
            }
            return null;
        }catch(Error error){
            // The stream is closed before the delete so the file is no longer held open; the
            // finally block closing it again is harmless.
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(imageFile.exists()){
                imageFile.delete();
            }
            error.printStackTrace();
        }catch (Exception e) {
            if(out != null){
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if(imageFile.exists()){
                imageFile.delete();
            }
            e.printStackTrace();
        }finally{
            try {
                if(out != null){
                    out.close();
                }
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(con != null){
                con.disconnect();
            }
        }

        // Reached only after one of the catch blocks has run.
        return null;
    }
}
