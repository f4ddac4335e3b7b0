/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it with a viewer
 * through a FileProvider content URI. runIntent chains a folder check, the asset copy, URI
 * creation and a query for PDF viewers. The query result selects either a generic view intent or
 * one restricted to a single reader package. A missing pinned reader triggers a dialog whose
 * positive button passes store URIs to StoreLauncher. The class holds no fields; each step's
 * result decides whether the next runs.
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

public class Pdf68075 {

	/**
	 * Swallows close errors by printing them, so a failure closing the first stream never prevents
	 * closing the second; null is skipped.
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
	 * True when the subfolder under the files directory already exists or mkdirs creates it;
	 * otherwise runIntent stops.
	 */
	private boolean createActivityFolder(Context context) {
		File folder = new File(context.getFilesDir() + java.io.File.separator +
							   "Pdf68075");
		return folder.exists() || folder.mkdirs();
	}

	/**
	 * Writes the asset sFileName into newFile and returns true only when no IOException was thrown
	 * while opening, reading or writing.
	 */
	private boolean createProviderFile(Context context, String sFileName,
			File newFile) {
		if (newFile.exists()) {
			// Remove the old one and write the new one
			newFile.delete();
		}

		// Null defaults let the finally block tell which streams were opened if open or the
		// FileOutputStream constructor throws.
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getAssets().open(sFileName);
			os = new FileOutputStream(newFile);

			final byte[] pumpContents = new byte[1024];
			int nRead;

			// Each pass writes only the nRead bytes read, at most 1024; with full reads a
			// 1500-byte asset becomes writes of 1024 and 476, and the loop ends when read returns
			// -1.
			while ((nRead = is.read(pumpContents)) > 0) {
				os.write(pumpContents, 0, nRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The finally block runs before this false returns, so neither stream is left open and
			// runIntent opens nothing.
			return false;
		} finally {
			close(is);
			close(os);
		}

		return true;
	}

	/**
	 * Built for querying only, so no read-permission flag is added.
	 */
	private Intent getBasePDFIntent(Uri uriPDF) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uriPDF, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uriPDF) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uriPDF, "application/pdf");
		// setFlags leaves only the read grant, which lets the receiving viewer read the content
		// URI of a file this app owns.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * True when one or more default-category activities accept application/pdf for the URI; a null
	 * context or a null or empty list yields false.
	 */
	boolean isPDFReaderInstalled(
		Context context, Uri uriPDF) {

		boolean bDefaultReaderSet = false;
		if (context != null) {
			Intent intent = getBasePDFIntent(uriPDF);
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> packageList =
				pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (packageList != null && !packageList.isEmpty()) {
				bDefaultReaderSet = true;
			}
		}

		return bDefaultReaderSet;
	}

	/**
	 * Restricts the intent to one reader package; if no such activity exists, the catch shows an
	 * install prompt instead of letting the exception escape.
	 */
	void openUsingAdobe(final Context context, Uri uriPDF) {
		if (context != null || uriPDF != null) {
			Intent intent = getDataAndTypePDFIntent(uriPDF);
			intent.setPackage("com.adobe.reader");

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Offer to install the reader from an app store
				try {
					// On each click StoreLauncher's checks decide the branch in order; the first
					// match chooses the URI pair and the last branch is the default.
					DialogInterface.OnClickListener gotoStoreListener =
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Each branch passes openStore a store URI first and a web URL
							// second.
							if (StoreLauncher.isAmazonStore()) {
								String sStoreUrlAmazon =
												"amzn://apps/android?p=" +
											"com.adobe.reader";
								String sStoreUrlGoogle =
									"http://www.amazon.com/gp/mas/dl/android?p=" +
											"com.adobe.reader";

								StoreLauncher.openStore(context, sStoreUrlAmazon,
											 sStoreUrlGoogle);
							}
							else if (StoreLauncher.isSamsungStore()) {
								final String appName = "com.adobe.reader";
								String sStoreUrlSamsung =
									StoreLauncher.getSamsungStoreUri(appName);
								String sStoreUrlGoogle = 
									"http://www.samsungapps.com/topApps" +
											"/search.as?q=PDF";
									
								StoreLauncher.openStore(context, sStoreUrlSamsung, 
										sStoreUrlGoogle);
							}
							else {
								String sStoreUrlMarket =
									"market://details?id=com.adobe.reader";
								String sStoreUrlGoogle =
									"https://play.google.com/store/apps/" +
											"details?id=com.adobe.reader";

								StoreLauncher.openStore(context, sStoreUrlMarket, 
										sStoreUrlGoogle);
							}
						}
					};

                    // Yes hands over to gotoStoreListener; No only dismisses the dialog via
                    // cancel.
                    android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader")
						.setPositiveButton(android.R.string.yes, gotoStoreListener)
						.setNegativeButton(android.R.string.no,
						   new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
							);

					builder.create().show();
				} catch (ActivityNotFoundException f) {
					//Something really odd happened, the device will not launch the market.
					Toast.makeText(context, R.string.market_not_installed,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Generic viewers get the first try; only an ActivityNotFoundException moves on to the pinned
	 * reader and its dialog.
	 */
	void openUsingGenericViewer(final Context context, Uri uriPDF) {
		if (context != null || uriPDF != null) {
			Intent intent = getDataAndTypePDFIntent(uriPDF);

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				openUsingAdobe(context, uriPDF);
			}
		}
	}

	/**
	 * Any failed gate (empty name, folder check, copy) ends the call without any message to the
	 * user.
	 */
	public void runIntent(Context context) {
		String fn = context.getApplicationContext().getResources().getString(
			R.string.Pdf68075_pdf);
		if (!"".equals(fn)) {
			if (createActivityFolder(context)) {
				// The copy is placed directly in the files directory under the resource name, the
				// same name used as the asset path.
				java.io.File newFile = new java.io.File(context.getFilesDir(),
														fn);
				if (createProviderFile(context, fn, newFile)) {
					// The authority must match a provider declared for this app, or getUriForFile
					// cannot map the file to a content URI.
					Uri uri = FileProvider.getUriForFile(
						context, "com.mivorio.dev403604.app370661", newFile);

					// A single matching viewer already makes this true; only zero matches route to
					// the pinned reader path.
					boolean hasMoreThanOnePDFReader =
						isPDFReaderInstalled(context, uri);
					if (hasMoreThanOnePDFReader) {
						openUsingGenericViewer(context, uri);
					}
					else {
						openUsingAdobe(context, uri);
					}
				}
			}
		}
	}

}
