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

/**
 * Copies a bundled PDF asset into the app's files directory and opens it
 * through a FileProvider uri in an installed PDF viewer, falling back to
 * Adobe Reader.
 */
public class Pdf69013 {

    /**
     * Null-safe because a stream may never have been opened when the copy fails early; a close
     * failure is only logged, so it cannot change the copy result.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure this class's own folder exists in the app's files directory.
     *
     * @param context
     * @return true if the folder exists or was created
     */
    private boolean createActivityFolder(Context context) {
        // Built by string concatenation, e.g. <filesDir>/Pdf69013; only its existence is checked.
        File dir = new File(context.getFilesDir() + File.separator + "Pdf69013");
        if (dir.exists()) return true;
        return dir.mkdirs();
    }

    /**
     * Open an input stream to the asset, create the private file, open
     * outputstream to the private file and copy over data.
     *
     * @param context
     * @param PDF          asset name
     * @param name         destination file
     * @return boolean indicating success or failure
     */
    private boolean createProviderFile(Context context, String PDF, File name) {
        // The delete result is ignored; FileOutputStream truncates any leftover file anyway.
        if (name.exists()) name.delete();
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try {

            in = context.getAssets().open(PDF);

            out = new FileOutputStream(name);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer a
            // 2500-byte asset is copied as 1024, 1024 and 452 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Reached only after the whole asset is written; a missing asset or a failed write
            // leaves this false, and runIntent then stops.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return success;
    }

    /**
     * Create a basic intent for use with all action requests
     *
     * @param uri
     * @return Intent
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/pdf");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    /**
     * Create a view intent that also grants the viewer read access to the uri
     *
     * @param uri
     * @return Intent
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/pdf");
        // Another app can read the content uri only through this grant; setFlags replaces any
        // flags set earlier, so add further flags after it.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    /**
     * Query the package manager for apps that can view PDF files
     *
     * @param context
     * @param uri
     * @return true if at least one installed app can view the PDF
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean installed = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent i = getBasePDFIntent(uri);

            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones
            // startActivity could launch for this implicit intent.
            List<ResolveInfo> ril = pm.queryIntentActivities(i,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // True for one or more matching activities, despite the method name; a null or empty
            // list sends runIntent to openUsingAdobe.
            if (ril != null && !ril.isEmpty()) {
                installed = true;
            }
        }
        return installed;
    }

    /**
     * Open the PDF in Adobe Reader; if it is not installed, offer to get it
     * from the app store.
     *
     * @param context
     * @param uri
     */
    void openUsingAdobe(Context context, Uri uri) {
        if (context == null && uri == null) return;
        Intent i = getDataAndTypePDFIntent(uri);
        // Final so the click listener below can use it.
        final String adobefull = "com.adobe.reader";
        // Restricting the intent to this package makes startActivity throw
        // ActivityNotFoundException when that package is not installed.
        i.setPackage(adobefull);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e1) {
            try {
                String title = "Adobe Reader";
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle(title)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Each branch passes a store-scheme uri and a web uri for the same
                            // package.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=" + adobefull, "http://www.amazon.com/gp/mas/dl/android?p=" + adobefull);
                            } else if (StoreLauncher.isSamsungStore()) {
                                String storeUrl = StoreLauncher.getSamsungStoreUri(adobefull);
                                StoreLauncher.openStore(context, storeUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=" + adobefull, "https://play.google.com/store/apps/details?id=" + adobefull);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Open the PDF in any installed viewer, falling back to Adobe Reader
     *
     * @param context
     * @param uri
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) return;
        Intent i = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e1) {
            // Also covers a viewer found by the earlier query that no longer handles the intent
            // when it is started.
            openUsingAdobe(context, uri);
        }
    }

    /**
     * Copies the PDF named by the string resource into the files directory
     * and opens it through the content provider.
     *
     * @param context
     */
    public void runIntent(Context context ) {
        String PDF = context.getApplicationContext().getResources().getString(R.string.Pdf69013_pdf);
        // An empty resource string means there is no PDF to open, so nothing happens.
        if (PDF.isEmpty()) return;
        if (!createActivityFolder(context)) return;
        // The copy is written directly under getFilesDir(), named by the same string used as the
        // asset name.
        File name = new File(context.getFilesDir(), PDF);
        if (!createProviderFile(context, PDF,  name)) return;
        // The authority string must equal the FileProvider authority declared in the manifest, and
        // the provider's paths must cover getFilesDir(); otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661",
        			name);
        if (isPDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }
}
