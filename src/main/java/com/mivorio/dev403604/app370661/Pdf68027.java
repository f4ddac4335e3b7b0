/*
 * Shows a PDF bundled as an asset by copying it to internal storage and starting a viewer on a
 * FileProvider URI for the copy. runIntent gets the asset name from a string resource, checks a
 * folder with createActivityFolder, copies with createProviderFile and builds the URI. It then
 * asks isPDFReaderInstalled whether any viewer resolves; if so openUsingGenericViewer starts one,
 * otherwise openUsingAdobe targets a single package. When that package is missing, a dialog offers
 * a store page chosen through StoreLauncher. The class holds no fields, so each call is
 * independent.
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

public class Pdf68027 {

    /**
     * Streams the asset into the target file 1024 bytes at a time and reports success. Example: a
     * 3000-byte asset takes two full chunks of 1024 and a last one of 952; any IOException is
     * logged and gives false.
     */
    private  boolean createProviderFile (Context context, String adressPFilef, File fileProvider){
        if (fileProvider.exists()) {
            fileProvider.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(adressPFilef);
            out = new FileOutputStream(fileProvider);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing in finally releases both streams even when the copy throws partway.
            close(in);
            close(out);
        }
        return true;
    }
    /**
     * Succeeds when the folder already exists or mkdirs creates it, so repeated calls keep
     * returning true.
     */
    private  boolean createActivityFolder (Context context){
        File folder = new File(context.getFilesDir()+File.separator+"Pdf68027");
        return folder.exists() || folder.mkdirs() ;
    }
    private  void close (Closeable closeable){
        if (closeable == null){
            return;
        }
        try{
            // An IOException here is only logged and does not change the copy's result.
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // intent for viewing a PDF, also used to look up installed readers
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Checks for a viewer with an intent lacking the read grant; a null context, a null list or an
     * empty list give false.
     */
    boolean isPDFReaderInstalled(Context activity, Uri uri) {
        boolean result = false;
        if (activity != null) {
            Intent browserIntent = getBasePDFIntent(uri);

            List<ResolveInfo> list = activity.getPackageManager()
                    .queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if ((list != null) && !list.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    // -------------------------------------------------------------------
    // CREATE A REALLY GENERIC INTENT TO OPEN THE PHONE VIEWER
    // -------------------------------------------------------------------
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the receiving viewer open the content URI; setFlags drops any other
        // flags.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if ((context == null) && (uri == null)) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A failed generic launch falls back to the fixed package rather than giving up.
            openUsingAdobe(context, uri);
        }
    }

    void openUsingAdobe(Context context, Uri uri) {
        if ((context == null) && (uri == null)) {
            return;
        }

        // create intent to launch Adobe application
        Intent intent = getDataAndTypePDFIntent(uri);
        // Restricting to this package means a missing install throws ActivityNotFoundException,
        // sending control to the dialog.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // show app store instead
            try {
                // A final copy lets the anonymous listener reach the context.
                final Context fContext = context;
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(fContext, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");

                        } else if (StoreLauncher.isSamsungStore()) {
                            String samsungStore = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(fContext, samsungStore, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(fContext, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void runIntent(Context context) {
        // An empty resource string means nothing is done.
        String pdffile = context.getApplicationContext().getResources().getString(R.string.Pdf68027_pdf);
        if (!"".equals(pdffile) && createActivityFolder(context)) {
            File fileProvider = new File(context.getFilesDir(), pdffile);
            if(!createProviderFile(context, pdffile, fileProvider)){
                return;
            }
            // getUriForFile throws IllegalArgumentException if the authority has no FileProvider
            // or the file lies outside the provider's shared paths.
            Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", fileProvider);

            if (isPDFReaderInstalled(context, uri)) {
                openUsingGenericViewer(context, uri);
            } else {
                openUsingAdobe(context, uri);
            }
        }
    }
}
