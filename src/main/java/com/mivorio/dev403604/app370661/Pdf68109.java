/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it in a viewer
 * app. runIntent checks the class folder, copies the asset, wraps the copy in a FileProvider
 * content URI, then asks the package manager whether any default activity views PDFs. If one does,
 * the generic intent is tried and falls back to the Adobe-targeted one. Otherwise the Adobe intent
 * is tried directly, and if that app is absent a dialog offers a store page. No state is kept
 * between calls, and each run recopies the file.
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

public class Pdf68109 {

	/**
	 * A null stream is skipped, so the finally block can call this even when opening failed. An
	 * IOException is only logged, so a failed input close still lets the output be closed.
	 */
	private void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    private boolean createActivityFolder(final Context context) {
        File myDir = new File(context.getFilesDir() + File.separator + "Pdf68109");
        return myDir.exists() || myDir.mkdirs();
    }

    /**
     * Any earlier copy is removed first. Returns false on any IOException, such as an asset name
     * that does not exist, and runIntent then opens nothing.
     */
    private boolean createProviderFile(final Context context, final String fileNameOnAssets, final File providerFile) {
        if (providerFile.exists()) providerFile.delete();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileNameOnAssets);
            out = new FileOutputStream(providerFile);
            // Copies in 1 KB chunks: a 2,500-byte asset is written as 1024, 1024 and 452 bytes.
            // The loop ends when read returns -1 at end of stream.
            byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private Intent getBasePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags replaces all flags with the read grant, which lets the receiving viewer open the
     * content URI without access to this app's files.
     */
    private Intent getDataAndTypePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an implicit
     * startActivity can reach. A null context counts as no reader.
     */
    boolean isPDFReaderInstalled(final Context context, final Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> listApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return listApps != null && !listApps.isEmpty();
        }
        return false;
    }

    /**
     * setPackage limits resolution to that one package. If it is not installed, startActivity
     * throws ActivityNotFoundException, and the user is asked instead; a store opens only on the
     * positive button.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if ((context != null) || (uri != null)) {
            Intent intent = getDataAndTypePDFIntent(uri);
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Adobe Reader is missing: offer to install it from the matching app store
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The store is chosen by StoreLauncher's checks in order:
                                    // Amazon, then Samsung, otherwise Play. Each call passes a
                                    // store-app URI plus a web URL.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String myPackageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, myPackageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * If no app takes the intent, this falls through to the Adobe path, which may in turn show the
     * install dialog.
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if ((context != null) || (uri != null)) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }


	public void runIntent(final Context context) {
        final String fileNameOnAssets = context.getApplicationContext().getResources().getString(R.string.Pdf68109_pdf);
        if ((!"".equals(fileNameOnAssets)) && (createActivityFolder(context))) {
            File providerFile = new File(context.getFilesDir(), fileNameOnAssets);
            if (createProviderFile(context, fileNameOnAssets, providerFile)) {
                // The authority must match a FileProvider declared in the manifest whose paths
                // cover this file, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", providerFile);
                // With a matching reader any viewer may open the file; without one the Adobe route
                // starts at once and leads to the install prompt.
                if (isPDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
	}
}
