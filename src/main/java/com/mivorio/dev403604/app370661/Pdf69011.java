/*
 * Copies one bundled PDF asset, named by a string resource, into the app's files directory and
 * asks the system to display it. runIntent drives the flow: it reads the name, ensures a Pdf69011
 * folder exists, copies the asset, wraps the copy in a FileProvider content URI, then asks the
 * package manager whether any PDF viewer resolves. If one does, an implicit view intent with read
 * permission is sent; otherwise, or when that launch fails, the intent is aimed at one fixed
 * reader package, and a store prompt appears if that package is missing. The class keeps no
 * fields.
 */
package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf69011 {
    
    /**
     * Null is ignored so a stream that was never opened can be passed from the finally block; a
     * failed close is printed, not rethrown.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True when the folder already exists or mkdirs creates it; runIntent copies nothing when this
     * is false.
     */
    private boolean createActivityFolder(Context context) {
        File componentDir = new File(context.getFilesDir() + File.separator + "Pdf69011");
        return componentDir.exists() || componentDir.mkdirs();
    }
    
    // Copies the bundled asset into the given file so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String assetFileName, File file) {
        // Any copy from an earlier run is removed first; the delete result is not checked.
        if (file.exists()) {
            file.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetFileName);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream; only the bytes actually read are written, so a
            // last chunk of, say, 300 of 1024 bytes adds no stale buffer data.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            // A missing asset or a write error ends here and yields false, so runIntent opens
            // nothing.
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }
    
    /**
     * Used only to query for viewers, so it carries no permission grant.
     */
    private Intent getBasePDFIntent(Uri content) {
        Intent baseIntent = new Intent(Intent.ACTION_VIEW);
        baseIntent.setDataAndType(content, "application/pdf");
        baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return baseIntent;
    }
    
    private Intent getDataAndTypePDFIntent(Uri content) {
        Intent baseIntent = new Intent(Intent.ACTION_VIEW);
        baseIntent.setDataAndType(content, "application/pdf");
        // Grants the receiving viewer temporary read access to the content URI; without it the
        // viewer cannot open a file in this app's private storage.
        baseIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return baseIntent;
    }
    
    boolean isPDFReaderInstalled(Context context, Uri content) {
        if (context != null) {
            Intent baseIntent = getBasePDFIntent(content);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach.
            List<ResolveInfo> reader = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (reader != null && !reader.isEmpty());
        }
        return false;
    }
    
    void openUsingAdobe(final Context context, Uri content) {
        if (context == null && content == null) {
            return;
        }
        Intent baseIntent = getDataAndTypePDFIntent(content);
        // Limits resolution to that one package, so startActivity throws ActivityNotFoundException
        // when it is absent or cannot view PDFs.
        baseIntent.setPackage("com.adobe.reader");
        try {
            context.startActivity(baseIntent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Checked at click time; each branch hands a store-specific link
                                // and a web fallback link to StoreLauncher.openStore.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    StoreLauncher.openStore(context, StoreLauncher.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                // Reached only if building or showing the dialog throws ActivityNotFoundException.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    void openUsingGenericViewer(final Context context, Uri content) {
        if (context == null && content == null) {
            return;
        }
        Intent baseIntent = getDataAndTypePDFIntent(content);
        try {
            context.startActivity(baseIntent);
        } catch (ActivityNotFoundException e) {
            // No viewer accepted the implicit intent, so the single-package launch and its store
            // prompt are tried.
            openUsingAdobe(context, content);
        }
    }
    
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        // The value is both the asset name and the output file name: report.pdf copies
        // assets/report.pdf to report.pdf in the files directory.
        String componentFileName = resources.getString(R.string.Pdf69011_pdf);
        if (componentFileName.isEmpty()) return;
        if(createActivityFolder(context)) {
            final File file = new File(context.getFilesDir(), componentFileName);
            if (createProviderFile(context, componentFileName, file)) {
                // getUriForFile throws IllegalArgumentException unless this authority matches a
                // manifest FileProvider whose paths cover the files directory.
                Uri content = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", file);
                if (isPDFReaderInstalled(context, content)) {
                    openUsingGenericViewer(context, content);
                } else {
                    openUsingAdobe(context, content);
                }
            }
        }
    }
}
