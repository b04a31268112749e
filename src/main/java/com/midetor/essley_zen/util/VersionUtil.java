/*
 * Checks on a background thread whether the server reports a newer app version and records the
 * result in the shared shouldUpdate flag. Reading that flag is left to callers, who may then show
 * loadNewVersionAlertDiaLog. Its accept button opens the download page, and its decline button
 * resets the flag. isAvilible and launchAppDetail help send the user to an app store page.
 */
package com.midetor.essley_zen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.garvolin.library.network.HttpConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class VersionUtil {
    public static String API_VERSION_URL = HttpConstants.BASE_URL + "kuais/lutrack/zen/kZenVersion/getZenVersion";
    public static String url = HttpConstants.BASE_URL + "zenAppDown/";

    /**
     * Volatile so that a value written by the check thread is seen by whichever thread reads it.
     * It starts false, and a failed check leaves it unchanged.
     */
    public static volatile Boolean shouldUpdate=false;

    public static void checkVersion(Context context){
        Thread checkVersionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each check builds a new client with 5-second connect and read limits, so a slow
                // server ends in the catch instead of blocking the thread.
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(API_VERSION_URL)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    // The body must hold a JSON object with data.version as an int. A missing key
                    // or a non-JSON body throws JSONException, which is caught below.
                    JSONObject object = new JSONObject(response.body().string());
                    int version = object.getJSONObject("data").getInt("version");
                    int currVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // For example, a server version of 12 against an installed versionCode of 11
                    // sets the flag. A versionCode of 12 or higher leaves it unchanged.
                    if(currVersion < version){
                        shouldUpdate = true;
                    }
                } catch (Exception e) {
                    // Network, parsing and package lookup failures are only printed, so the caller
                    // never learns the check failed.
                    e.printStackTrace();
                }
            }
        });
        // The request runs on its own thread because Android forbids network calls on the main
        // thread, and the caller doesn't wait for it: shouldUpdate is set when the answer comes.
        checkVersionThread.start();
    }

    public static void loadNewVersionAlertDiaLog(final Context context){
        AlertDialog.Builder aldg = new AlertDialog.Builder(context);
        aldg.setTitle("说明");
        aldg.setMessage("发现新版本,是否立即更新?");
        aldg.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //调用系统浏览器打开下载地址
                downFromUrl(context);
            }
        });
        aldg.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining clears the flag. Only a later checkVersion that finds a newer version
                // sets it again.
                shouldUpdate = false;
            }
        });
        aldg.create();
        aldg.show();
    }

    /**
     * 检查是否安装了指定app
     *
     * @param context
     * @param packageName
     *            app包名
     * @return
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        // Collects every installed package name and tests membership. An empty or null list
        // returns false. On newer Android versions, package visibility rules can hide apps from
        // getInstalledPackages.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String appLabel = packageInfos.get(i).packageName;
                // 获取已安装app的包名
                packageNames.add(appLabel);
            }
        }
        // 包含该app则返回true
        return packageNames.contains(packageName);
    }

    public static void launchAppDetail(Context context, String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg))
                return;

            // The market URI opens the app's store page. When marketPkg is given, only that store
            // app may handle it. Failures such as no matching app are printed and ignored.
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
            // NEW_TASK allows starting the activity from a non-Activity context such as an
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downFromUrl(Context context){
        Uri uri = Uri.parse(url);
        // Unlike launchAppDetail, no NEW_TASK flag is added and nothing is caught. A non-Activity
        // context or a device with no app for the URL makes startActivity throw.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
