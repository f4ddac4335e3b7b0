/*
 * Copies a PDF whose asset name comes from a string resource into internal storage, exposes it as
 * a FileProvider content URI and asks the system to display it. runIntent drives the whole path:
 * folder check, fresh copy from the assets, URI, then a PackageManager lookup for a default PDF
 * handler. With a handler it launches a plain view intent; otherwise, or if that launch finds no
 * activity, it targets one fixed reader package and, failing that, offers an app store in a
 * dialog.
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

public class Pdf68311 {
	/**
	 * Returns true if the folder already exists or mkdirs creates it, and false only when it is
	 * missing and cannot be made, which makes runIntent stop.
	 */
	private boolean createActivityFolder(Context context) {
		String PdfFolder = "Pdf68311";

		File dir = new File(context.getFilesDir() + File.separator + PdfFolder);
		if (!dir.exists() && !dir.mkdirs()) return false;
		return true;
	}

	/**
	 * Swallows close failures so both streams in createProviderFile's finally block get closed;
	 * the null check covers a stream that was never opened.
	 */
	private void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createProviderFile(Context context, String nameOfFileToExport, File exportedFileInProvider) {
		boolean Result = false;
		// Deleting first means a failed asset open leaves no stale copy behind, and the method
		// then returns false.
		if (exportedFileInProvider.exists()) exportedFileInProvider.delete();
		InputStream inputStream = null;
		OutputStream outStream = null;

		try {
			inputStream = context.getAssets().open(nameOfFileToExport);
			outStream = new FileOutputStream(exportedFileInProvider);

			// Copies in 1024-byte chunks: a 2500-byte asset goes out as 1024, 1024 and 452 bytes,
			// then read returns -1 and the loop ends.
			byte[] buffer = new byte[1024];
			int bytesRead;

			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, bytesRead);
			}
			// Stays false on any IOException while opening, reading or writing; failures during
			// close are only printed and do not change it.
			Result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(inputStream);
			close(outStream);
		}
		return Result;
	}


	private Intent getBasePDFIntent(Uri dataAndType) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(dataAndType, "application/pdf");
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}

	private Intent getDataAndTypePDFIntent(Uri dataAndType) {
		Intent pdfIntent = getBasePDFIntent (dataAndType);
		// Lets the launched activity read the content URI; the bare base intent is used only for
		// the handler lookup.
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return pdfIntent;
	}

	boolean isPDFReaderInstalled(Context context, Uri dataAndType) {
		boolean Result = false;
		if (context != null) {
			Intent pdfIntent = getBasePDFIntent(dataAndType);
			PackageManager pm = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the same set
			// startActivity can resolve this intent to.
			List<ResolveInfo> resInfos = pm.queryIntentActivities(
					pdfIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

			if (resInfos != null && !resInfos.isEmpty()) {
				Result = true;
			}
		}
		return Result;
	}

	void openUsingGenericViewer(Context context, Uri dataAndType) {
		if (context == null && dataAndType == null) return;

		Intent pdfIntent = getDataAndTypePDFIntent(dataAndType);

		try {
			context.startActivity(pdfIntent);
		} catch (ActivityNotFoundException activityNotFoundException) {
			openUsingAdobe(context, dataAndType);
		}
	}

	void openUsingAdobe(final Context context, Uri dataAndType) {
		if (context == null && dataAndType == null) return;
		Intent pdfIntent = getDataAndTypePDFIntent(dataAndType);
		// Pinning the package makes startActivity throw ActivityNotFoundException when it is not
		// installed, which leads to the store dialog.
		pdfIntent.setPackage("com.adobe.reader");

		try {
			context.startActivity(pdfIntent);
		} catch (ActivityNotFoundException e) {
			// Adobe Reader is missing: offer to install it from the matching app store
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("Adobe Reader")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// StoreLauncher checks pick one of three stores; each call passes
								// a store-scheme URI first and a web address second.
								if (StoreLauncher.isAmazonStore()) {
									StoreLauncher.openStore(context,"amzn://apps/android?p=com.adobe.reader",
											"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
								} else if (StoreLauncher.isSamsungStore()) {
									String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
									StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
								} else {
									StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
											"https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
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

    public void runIntent(Context aContext) {
        // An empty name returns before any folder or file work.
        String lFileName = aContext.getApplicationContext().getResources().getString(R.string.Pdf68311_pdf);
        if (lFileName.isEmpty()) return;

        if (createActivityFolder(aContext)) {

            File ExportedFileInProvider = new File(aContext.getFilesDir(), lFileName);
            if (createProviderFile(aContext, lFileName, ExportedFileInProvider)) {
                // getUriForFile throws IllegalArgumentException if the file lies outside the paths
                // configured for the provider with this authority.
                Uri dataAndType = FileProvider.getUriForFile(aContext, "com.mivorio.dev403604.app370661", ExportedFileInProvider);

                // Without a default handler the generic attempt is skipped and the fixed package
                // is tried directly.
                if (isPDFReaderInstalled(aContext, dataAndType)){
                    openUsingGenericViewer(aContext, dataAndType);
                } else {
					openUsingAdobe(aContext, dataAndType);
                }
            }
        }
    }
}
