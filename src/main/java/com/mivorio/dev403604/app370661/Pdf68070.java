/*
 * Copies a PDF held in the app's assets to internal storage and launches an outside viewer on it
 * through a content URI. runIntent reads the asset name from a string resource, creates a
 * class-named folder if needed, copies the asset with createProviderFile and builds a FileProvider
 * URI for the copy. It then asks PackageManager whether any activity can view a PDF; if so
 * openUsingGenericViewer starts one, else openUsingAdobe runs, and a failed generic start falls
 * back to openUsingAdobe too. That method starts one fixed reader package or, if it is absent,
 * shows a dialog that leads to a store through StoreLauncher. Nothing is stored between calls.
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

public class Pdf68070 {
    
    /**
     * Closes the stream if non-null and swallows any IOException after printing it, so
     * createProviderFile's cleanup cannot throw or flip its result.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;
        
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True when the class-named folder under getFilesDir() exists or is created by mkdirs; false
     * makes runIntent stop before copying.
     */
    private boolean createActivityFolder(Context context) {
        File activityFileFolder = new File(context.getFilesDir() + File.separator + "Pdf68070");
        return activityFileFolder.exists() || activityFileFolder.mkdirs();
    }
    
    private boolean createProviderFile(Context context, String fileName, File providerFile) {
        // An older copy is removed so every run writes the asset from scratch.
        if (providerFile.exists()) providerFile.delete();
        
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(providerFile);
            
            byte[] bytes = new byte[1024];
            int length;
            // Copies through a 1024-byte buffer, writing the exact count each read returns, and
            // stops when read returns -1; a 2048-byte asset takes two full writes of 1024.
            while ((length = in.read(bytes)) > 0){
                out.write(bytes, 0, length);
            }
            // finally still runs after this return, so both streams are closed whether the copy
            // succeeds or fails.
            return true;
        } catch (IOException e) {
            // Failures such as a missing asset print the trace and return false, so no viewer is
            // started.
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }
    
    /**
     * Base PDF view intent used as is for the reader query and with the grant flag for launches.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setDataAndType(uri, "application/pdf");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return newIntent;
    }
    
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent executionIntent = getBasePDFIntent(uri);
        // setFlags leaves only the read grant set, which lets the receiving viewer read the URI
        // pointing into this app's private storage.
        executionIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return executionIntent;
    }
    
    // Check if any pdf reader can handle the uri
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context == null) return false;
        
        boolean moreThanOne = false;
        Intent checkReaderIntent = getBasePDFIntent(uri);
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY restricts the query to activities declaring CATEGORY_DEFAULT, the set
        // an implicit start can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(checkReaderIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any match makes the result true; a null or empty list keeps it false.
        if(list != null && !list.isEmpty()) {
            moreThanOne = true;
        }
        return moreThanOne;
    }
    
    // Open PDf using Adobe Reader
    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) return;
        
        final Intent adobeIntent = getDataAndTypePDFIntent(uri);
        // Bound to one package, the start works only if that reader is installed; otherwise
        // ActivityNotFoundException opens the install dialog.
        adobeIntent.setPackage("com.adobe.reader");
        try {
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException noActivityException) {
            try {
                //install Adobe Reader
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                
                                // StoreLauncher's checks are tried in order and the first that
                                // holds picks the store, falling through to the last branch by
                                // default; openStore gets a store URI followed by a web URL.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else {
                                    if (StoreLauncher.isSamsungStore()) {
                                        String samsungName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining cancels the dialog and leaves the PDF unopened.
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch (ActivityNotFoundException noSoftwareException) {
                // When ActivityNotFoundException reaches this catch, a short toast with the
                // market_not_installed string is shown.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    // Open PDF using generic readers
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) return;
        
        Intent executionIntent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(executionIntent);
        } catch (ActivityNotFoundException noActivityFound) {
            // With no activity for the generic intent, the method falls back to the fixed reader
            // package and its install prompt.
            openUsingAdobe(context, uri);
        }
    }
    
    // Copies the pdf asset and feeds its content provider uri to the pdf readers
    public void runIntent(final Context context) {
        boolean success;

        // The resource gives the asset's name, reused as the name of the copy under getFilesDir().
        String providerFileName = context.getApplicationContext().getResources().getString(R.string.Pdf68070_pdf);

        // An empty name leaves nothing to show, so the call ends without effect.
        if (!providerFileName.isEmpty()) {
            success = createActivityFolder(context);
            if(success) {
                File providerFile = new File(context.getFilesDir(), providerFileName);
                // A successful copy is turned by FileProvider into a content URI for the given
                // authority, which must match a provider declared by this app; getUriForFile
                // throws IllegalArgumentException if the file is outside its configured paths.
                if(createProviderFile(context, providerFileName, providerFile)) {
                    // Content provider uri
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", providerFile);
                    
                    // The query decides which path runs; with no match, the fixed reader package
                    // is tried so the user reaches the install prompt.
                    if(isPDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
