/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it through a
 * FileProvider content URI. runIntent runs the steps in order: name check, folder, copy, URI, then
 * a package-manager query. The query picks a generic view intent or one aimed at a fixed reader
 * package. If that package is missing, a dialog offers its store page through StoreLauncher. Each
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

public class Pdf68316 {

    /**
     * Ensures a directory named after this class exists under the files directory. Returns true if
     * present or created; runIntent proceeds only on true.
     */
    private boolean createActivityFolder(Context context) {
        File appDir = new File(context.getFilesDir() + File.separator + "Pdf68316");
        return appDir.exists() || appDir.mkdirs();
    }

    private boolean createProviderFile(Context context, String filename, File outFile) {
        // Clears a copy left from an earlier call so the asset is written again from the start.
        if (outFile.exists()) {
            outFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        boolean success = false;

        try {
            in = context.getAssets().open(filename);
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;
            // Stops when read returns -1 at end of stream. A 1500-byte asset read in full chunks,
            // for example, is written as 1024 then 476 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Only reached after the last chunk is written, so any IOException during open, file
            // creation or write makes the method return false.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens whatever the copy did. Each close catches its own IOException, so
            // the output still closes if the input close fails.
            close(in);
            close(out);
        }

        return success;
    }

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

    private Intent getBasePDFIntent(Uri pdfUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces any other flags with the read grant so the receiving viewer can open
        // the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY returns only activities with CATEGORY_DEFAULT, the ones an
            // implicit startActivity reaches. One entry suffices for true.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null &&   !list.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null ||   uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            // Setting the package makes startActivity throw ActivityNotFoundException when that
            // app is absent, which triggers the dialog.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Order matters: the Amazon check wins over Samsung, and the
                                    // market URI is used when neither applies. Each call passes a
                                    // store URI and a web URL.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context,
                                              "amzn://apps/android?p=com.adobe.reader",
                                              "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String intentData = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context,
                                                intentData, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context,
                                                "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert;
                    alert = builder.create();
                    alert.show();
                } catch (ActivityNotFoundException whatever) {
                    // Displayed when an ActivityNotFoundException escapes the dialog code above.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * No package restriction, so any viewer may handle the URI. If none does, control falls
     * through to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null ||   uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        String filename = context.getApplicationContext().getResources().getString(R.string.Pdf68316_pdf);
        if (!"".equals(filename) &&
            createActivityFolder(context)) {
                File outFile = new File(context.getFilesDir(), filename);
                boolean fileCreated = createProviderFile(context, filename, outFile);
                if (fileCreated) {
                    // The authority must match a provider declared for this app, and the file must
                    // lie under its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri pdfUri = FileProvider.getUriForFile(context,
                            "com.mivorio.dev403604.app370661",
                            outFile);
                    // True when at least one viewer matches the base intent, which selects the
                    // generic path; otherwise the fixed reader package is tried.
                    boolean isMoreThanOnePDF = isPDFReaderInstalled(context, pdfUri);
                    if (isMoreThanOnePDF) {
                        openUsingGenericViewer(context, pdfUri);
                    } else {
                        openUsingAdobe(context, pdfUri);
                    }
                }
        }
    }
}
