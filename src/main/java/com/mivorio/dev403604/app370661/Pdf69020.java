/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and asks
 * the system to display it. runIntent runs the steps in a fixed order: read the name, ensure a
 * subdirectory exists, copy the asset, wrap the file in a FileProvider content URI, then ask the
 * package manager for any PDF viewer. If one resolves, a view intent carrying read permission is
 * started. Otherwise, or if that start fails, the same intent bound to one fixed reader package is
 * tried, and if that package is also missing a dialog offers a store page for it. No fields are
 * kept, so every call repeats the copy.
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

public class Pdf69020 {

    /**
     * Each step ends the call silently on failure, including an empty resource value, so the
     * caller gets no signal when nothing is shown.
     */
    public void runIntent(Context context) {
        String mPdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf69020_pdf);
        if (mPdfFile.equals("")) return;
        if (!createActivityFolder(context)) return;
        final File file = new File(context.getFilesDir(), mPdfFile);
        if (!createProviderFile(context, mPdfFile, file)) return;
        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // files directory; otherwise getUriForFile throws IllegalArgumentException, which is not
        // caught here.
        final Uri path = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", file);
        if (isPDFReaderInstalled(context, path)) {
            openUsingGenericViewer(context, path);
            return;
        }
        openUsingAdobe(context, path);
    }

    /**
     * Builds filesDir/Pdf69020 and returns true if it already exists or mkdirs succeeds; false
     * stops runIntent before the copy.
     */
    private boolean createActivityFolder(Context context) {
        File directory = new File(context.getFilesDir() + File.separator + "Pdf69020");
        return (directory.exists() ||  (directory.mkdirs()));
    }

    /**
     * Returns true only if opening, every read and every write finish without IOException; an
     * existing copy is deleted first so the asset is written anew.
     */
    private boolean createProviderFile(Context context, String mPdfFile, File file) {
        if(file.exists()) file.delete();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(mPdfFile);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written
            // as 1024, 1024 and 452 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The finally block runs before this value is returned, so both streams are closed on
            // success and on failure alike.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    /**
     * Used only for the resolver query, so it carries no permission flag.
     */
    private Intent getBasePDFIntent(Uri path) {
        final Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(path,"application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    private Intent getDataAndTypePDFIntent(Uri path) {
        final Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(path,"application/pdf");
        // Grants the receiving viewer temporary read access to the content URI, without which an
        // outside app cannot read the privately stored file.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    boolean isPDFReaderInstalled(Context context, Uri path) {
        boolean hasMoreThanOneActivity = false;

        if (context !=  null) {
            final Intent target = getBasePDFIntent(path);
            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT; the result is
            // true when one or more resolve, and false for a null context.
            final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
            hasMoreThanOneActivity = (activities != null && !activities.isEmpty());
        }
        return hasMoreThanOneActivity;
    }

    /**
     * Binds the view intent to one fixed package; when that package has no matching activity,
     * startActivity throws ActivityNotFoundException and a yes/no dialog is built instead.
     */
    void openUsingAdobe (final Context context, Uri path) {
        if (context ==  null && path == null) return;
        final Intent target = getDataAndTypePDFIntent(path);
        target.setPackage("com.adobe.reader");
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            // Adobe Reader is missing: offer to install it from the device's store
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // StoreLauncher's checks are tried in order, and each branch passes openStore
                    // a store-app URI plus a web URL for the same package.
                    if (StoreLauncher.isAmazonStore()) {
                        StoreLauncher.openStore(context,"amzn://apps/android?p=com.adobe.reader","http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                    } else {
                        if (StoreLauncher.isSamsungStore()) {
                            String Package = "com.adobe.reader";
                            String sApp = StoreLauncher.getSamsungStoreUri(Package);
                            StoreLauncher.openStore(context,sApp,"http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(context,"market://details?id=com.adobe.reader","https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                } }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                } });
                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Leaves the package unset so the system picks or asks for a viewer; if startActivity throws
     * ActivityNotFoundException the fixed-package route takes over.
     */
    void openUsingGenericViewer (final Context context, Uri path) {
        if (context ==  null && path == null) return;
        final Intent target = getDataAndTypePDFIntent(path);
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, path);
        }
    }

    /**
     * Skips unopened streams and logs instead of throwing on IOException, so a failed input close
     * cannot stop the output from being closed next.
     */
    private void close(Closeable closeable) {
        if(closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
