/*
 * Copies a PDF, whose asset name comes from a string resource, from the app's assets into internal
 * storage and requests a viewer for it. runIntent runs the steps in order: it makes sure a folder
 * named after the class exists, rewrites the file from the asset, makes a content URI with
 * FileProvider, then checks the package manager for PDF handlers. A match leads to the generic
 * viewer; with no match the intent is sent to one fixed reader package. If that package is
 * missing, a dialog offers a store listing through StoreLauncher. There is no field state, so each
 * call copies the asset again.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf68061 {

    public void runIntent(final Context context) {
        String fileToLaunch = context.getApplicationContext().getResources().getString(R.string.Pdf68061_pdf);
        if(fileToLaunch=="") {
            return;
        }

        // The launch ends if the folder cannot be found or made.
        if (!createActivityFolder(context)) {
            return;
        }

        // getUriForFile below throws IllegalArgumentException unless the provider for this
        // authority has a configured path that covers this location.
        File file = new File(context.getFilesDir(), fileToLaunch);
        // false means the asset was not opened or fully copied, so nothing is launched.
        if (!createProviderFile(context, fileToLaunch, file)) {
            return;
        }

        // Either open via generic intent chooser or directly to Adobe Reader
        Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", file);
        // The branch rests only on the query result; the query intent carries no read grant.
        if (isPDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context,uri);
        } else {
            openUsingAdobe(context,uri);
        }

    }

    private boolean createActivityFolder(Context context) {
        String path = context.getFilesDir() + File.separator + "Pdf68061";
        File file = new File(path);
        // mkdirs() is reached only when exists() is false; true means the folder exists either
        // way.
        return file.exists() || file.mkdirs();
    }

    private boolean createProviderFile(Context context, String filename, File file) {
        // An older copy is deleted so the file is rewritten from the asset on every launch; the
        // delete result is ignored because FileOutputStream truncates anyway.
        if (file.exists()) {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int read;
        byte[] buffers = new byte[1024];

        try {
            inputStream = context.getAssets().open(filename);
            outputStream = new FileOutputStream(file);
            // read() returns -1 at end of stream, which stops the loop; for example, a 2500-byte
            // asset is written as 1024, 1024 and 452 bytes.
            while ((read = inputStream.read(buffers)) > 0) {
                outputStream.write(buffers, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed even when opening one failed and it is still null, which
            // close() accepts.
            close(inputStream);
            close(outputStream);
        }
    }

    private void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the package-manager query uses this, so it has no permission flag.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The query intent plus FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read the
     * content URI; setFlags overwrites any earlier flags.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean isInstalled = false;

        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // True when one or more activities match the PDF view intent as a default handler; a
            // null context yields false.
            isInstalled = list != null && !list.isEmpty();
        }

        return isInstalled;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (null == context && null == uri) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(uri);
        // Naming one package makes startActivity throw ActivityNotFoundException when that app is
        // absent, and that exception leads to the install dialog.
        intent.setPackage("com.adobe.reader");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store link pair is chosen by asking StoreLauncher in this order,
                        // with the last branch as the default.
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreLauncher.isSamsungStore()) {
                            String store = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(context, store, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if (null == context && null == uri) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A resolved viewer may still fail to start; the fallback then tries the fixed package
            // and its dialog.
            openUsingAdobe(context, uri);
        }
    }
}
