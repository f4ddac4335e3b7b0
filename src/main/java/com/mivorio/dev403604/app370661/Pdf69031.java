/*
 * Copies a PDF asset into internal storage and asks another app to display it. runIntent sets the
 * order of steps. It reads the asset name from a string resource, makes sure a folder named after
 * the class exists, copies the asset, turns the copy into a FileProvider content URI, and then
 * queries for PDF viewers. If a viewer resolves, an implicit view intent is sent; if none does, or
 * that launch fails, an intent pinned to one reader package is tried. If that also fails, a dialog
 * offers a store page. No state is kept between calls.
 */
package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf69031 {

    /**
     * Closes quietly: null is skipped and a close failure is only printed, so the finally block
     * can close both streams even if the first close fails.
     */
    private void close(Closeable closeable) {
        if(closeable == null) return;
        try {
            closeable.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the folder under getFilesDir() already exists or mkdirs() creates it; false
     * makes runIntent stop before copying.
     */
    private boolean createActivityFolder(Context context) {
        File pdfFolder = new File(context.getFilesDir() + File.separator + "Pdf69031");
        // exists() comes first because mkdirs() returns false for a folder that is already there.
        return pdfFolder.exists() || pdfFolder.mkdirs();
    }

    /**
     * Copies the named asset byte for byte into file, replacing any earlier copy; returns true
     * only if no IOException occurred.
     */
    private boolean createProviderFile(Context context, String name, File file) {
        if(file.exists()) file.delete();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // Writes only the bytes each read returned; a 2500-byte asset copies as 1024, 1024 and
            // 452 bytes before read returns -1.
            while((len = in.read(buffer)) > 0){
                out.write(buffer, 0, len);
            }
            // The finally block still runs after this return, so both streams are closed on
            // success too.
            return true;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    /**
     * Used only for the resolve query, so it carries no grant flag.
     */
    private Intent getBasePDFIntent(Uri path) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(path, "application/pdf");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(path, "application/pdf");
        // Lets the launched app read the FileProvider content URI, which it could not open
        // otherwise; setFlags replaces any flags set earlier.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    /*
     * Returns true if at least one installed app can handle a PDF view intent.
     */
    boolean isPDFReaderInstalled(Context context, Uri path) {
        if(context != null) {
            Intent intent = getBasePDFIntent(path);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach.
            List<ResolveInfo> list = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if(list != null && !list.isEmpty()) return true;
        }
        return false;
    }

    void openUsingAdobe(Context context, Uri path) {
        if(context == null && path == null) return;
        Intent intent = getDataAndTypePDFIntent(path);
        // With a package set, startActivity throws ActivityNotFoundException when that app is
        // absent, which leads to the yes/no dialog.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch(ActivityNotFoundException ae) {
            try {
                final Context mContext = context;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
                builder.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Send the user to the store that matches the device
                                if(StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(mContext, "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if(StoreLauncher.isSamsungStore()) {
                                    // This store's URI comes from StoreLauncher instead of a
                                    // literal and is passed along with a search page address.
                                    String result = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(mContext, result,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(mContext, "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");

                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch(ActivityNotFoundException ae2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On ActivityNotFoundException it falls back to openUsingAdobe, so a failed launch still
     * reaches the package-specific attempt.
     */
    void openUsingGenericViewer(Context context, Uri path) {
        if(context == null && path == null) return;
        Intent intent = getDataAndTypePDFIntent(path);
        try {
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            openUsingAdobe(context, path);
        }
    }

    /**
     * context must be non-null: getApplicationContext is called on it before any check.
     */
    public void runIntent(Context context) {
        Context app = context.getApplicationContext();
        String name = app.getResources().getString(R.string.Pdf69031_pdf);
        if(name.isEmpty()) return;
        if(!createActivityFolder(context)) return;
        // The resource string serves as both the asset name and the output file name directly in
        // getFilesDir().
        File file = new File(context.getFilesDir(), name);
        if(!createProviderFile(context, name, file)) {
            return;
        }
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose configured paths cover this file.
        final Uri path = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", file);
        if(isPDFReaderInstalled(context, path)) {
            openUsingGenericViewer(context, path);
        } else {
            openUsingAdobe(context, path);
        }
    }

}
