/*
 * Copies one bundled PDF asset, named by R.string.Pdf69017_pdf, into the app's private files
 * directory and asks another app to show it through a FileProvider content URI. runIntent runs the
 * steps in order: ensure the Pdf69017 folder exists, copy the asset, build the URI, then check
 * through isPDFReaderInstalled whether any activity can view PDFs. With a match,
 * openUsingGenericViewer sends an implicit VIEW intent. With none, or if that launch throws,
 * openUsingAdobe targets one fixed package and then falls back to a yes/no dialog that hands store
 * links to StoreLauncher.
 */
package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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

public class Pdf69017 {

    /**
     * Null-tolerant and swallows IOException after logging it, so the finally block in
     * createProviderFile may pass streams that were never opened, such as both nulls after a
     * failed asset open.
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

    private boolean createActivityFolder(Context context) {
         File dir = new File(context.getFilesDir() + File.separator + "Pdf69017");
         // Succeeds if the folder is already there or mkdirs creates it; on false runIntent copies
         // nothing.
         return dir.exists() || dir.mkdirs();
     }

    // Copies the named asset into the given file, replacing any existing one.
    private boolean createProviderFile(Context context, String sPDF, File file) {
        boolean bCopied = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        if (file.exists()) {
            file.delete();
        }
        
        try {
            AssetManager assetManager = context.getAssets();
            // Throws IOException when no asset has this name, so bCopied stays false and nothing
            // is opened.
            inputStream = assetManager.open(sPDF);
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int ch = -1;
            // Reads up to 1024 bytes per pass until read returns -1; for a 2500-byte asset the
            // writes are 1024, 1024 and 452 bytes.
            while ((ch = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, ch);
            }

            // Only reached once every read and write succeeded; a failure midway returns false and
            // can leave a partly written file behind.
            bCopied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }
        
        return bCopied;
    }

    private Intent getBasePDFIntent(Uri pdfUri) {
        final Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
        pdfOpenIntent.setDataAndType(pdfUri, "application/pdf");
        pdfOpenIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfOpenIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        final Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
        pdfOpenIntent.setDataAndType(pdfUri, "application/pdf");
        // The viewer needs this grant to read a content URI that points into this app's private
        // storage; setFlags overwrites any earlier flags.
        pdfOpenIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfOpenIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfOpenIntent;
    }

    // True when at least one installed activity can view PDFs.
    boolean isPDFReaderInstalled(Context context, Uri pdfUri) {
        boolean bFound = false;
        if (context != null) {
            final Intent pdfOpenIntent = getBasePDFIntent(pdfUri);

            final PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, which are the
            // ones an implicit launch can reach.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(pdfOpenIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo != null && !resInfo.isEmpty()) {
                bFound = true;
            }
        }
        return bFound;
    }

    void openUsingAdobe(final Context context, Uri pdfUri) {
        if (context != null || pdfUri != null) {
            final Intent adobeIntent = getDataAndTypePDFIntent(pdfUri);
            // Restricting the intent to this package makes startActivity throw
            // ActivityNotFoundException if the package is missing or cannot handle it, which opens
            // the dialog below.
            adobeIntent.setPackage("com.adobe.reader");

            try {
                context.startActivity(adobeIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    final AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(context);
                    dailogBuilder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // isAmazonStore wins over isSamsungStore, and every other case
                                    // gets the market URI; each branch gives openStore a store URI
                                    // and a web URL.
                                    if(StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if(StoreLauncher.isSamsungStore()) {
                                        final String afterEx = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                        String sUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, sUri, afterEx);
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = dailogBuilder.create();
                    dialog.show();
                } catch (ActivityNotFoundException e2) {
                    // Note: If no market installed.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(final Context context, Uri pdfUri) {
        if (context != null || pdfUri != null) {
            final Intent pdfOpenIntent = getDataAndTypePDFIntent(pdfUri);

            try {
                context.startActivity(pdfOpenIntent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, pdfUri);           
            }
        }
    }

    public void runIntent(Context context) {
        String sPDF = context.getApplicationContext().getResources().getString(R.string.Pdf69017_pdf);

        // An empty name disables everything, and because && short-circuits the folder is made only
        // when a name is present.
        if ((!"".equals(sPDF)) && (createActivityFolder(context))) {
            File pdfFile = new File(context.getFilesDir(), sPDF);
            if (createProviderFile(context,sPDF, pdfFile)) {
                
				// This authority has to match a FileProvider in the manifest whose paths include
				// the files directory, otherwise getUriForFile throws IllegalArgumentException.
				Uri pdfUri = FileProvider.getUriForFile(context,"com.mivorio.dev403604.app370661",pdfFile);
                
                if (isPDFReaderInstalled(context, pdfUri)) {
                    openUsingGenericViewer(context, pdfUri);
                } else {
                    openUsingAdobe(context, pdfUri);
                }
            }
        }
    }
}
