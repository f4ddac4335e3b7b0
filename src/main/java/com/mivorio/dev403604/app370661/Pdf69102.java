/*
 * Copies a PDF asset, named by a string resource, into the app's internal files directory and
 * opens it in a viewer through a FileProvider content URI. runIntent sets the order: it ensures a
 * folder, copies the asset, builds the URI, then queries for a default PDF handler. If a handler
 * resolves, an unpinned view intent with read permission is started. Otherwise, or if that start
 * fails, the intent is pinned to one reader package, and a yes/no dialog offers a store page when
 * that package is absent. No fields are kept, so each call depends only on the context passed in.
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

public class Pdf69102 {
	
	/**
	 * Null is skipped because finally may pass a stream that was never opened; a close failure is
	 * only printed, so it cannot change the caller's return value.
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
	 * Returns true when files-dir/Pdf69102 exists or is created now, and runIntent stops
	 * otherwise; the PDF itself is written to the files directory, not into this folder.
	 */
	private boolean createActivityFolder(Context context) {
        File dataDir = new File(context.getFilesDir() + File.separator
        					+ "Pdf69102");
        return dataDir.exists() || dataDir.mkdirs();
    }
	
	private boolean createProviderFile (Context context, 
			String pdfAssetsFilename, 
			File externalCacheDir) {
		
		// Removes an earlier copy; the delete result is ignored, and the FileOutputStream below
		// would truncate an existing file anyway.
		if (externalCacheDir.exists()) {
			externalCacheDir.delete();
		}
		
		InputStream is = null;
        OutputStream os = null;
        
		try {
			
			is = context.getAssets().open(pdfAssetsFilename);
			os = new FileOutputStream(externalCacheDir);
			
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; for example, if each read
			// fills the buffer, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
			while ((length = is.read(buffer)) > 0) {
			    os.write(buffer, 0, length);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// A missing asset or a failed write lands here, and runIntent then stops without
			// building a URI or launching anything.
			return false;
		} finally {
			close(is);
			close(os);
		}
		
		return true;
		
	}
	
	private Intent getBasePDFIntent(Uri uri) {
		
		//implicit intent
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		intent.setDataAndType(uri,"application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		return intent;
		
	}
	
	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = getBasePDFIntent(uri);
		// The file sits in private storage, so the viewer can open the content URI only with this
		// temporary read grant; setFlags replaces any flags already on the intent.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	boolean isPDFReaderInstalled(Context context, Uri uri) {
		
		boolean returnstatus = false;
		
		if (context != null) {
			Intent pdf = getBasePDFIntent(uri);
			// MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which
			// startActivity requires for implicit intents, so a non-empty list predicts that the
			// generic launch will resolve.
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(pdf, PackageManager.MATCH_DEFAULT_ONLY);
			if ((activities != null) && (!activities.isEmpty())) {
				returnstatus = true;
			}
		}
		
		return returnstatus;
		
	}
	
	void openUsingAdobe (final Context context, Uri uri) {
			if ((context != null) || (uri != null)) { 
						Intent intent = getDataAndTypePDFIntent(uri);
						// With a package set, other PDF viewers are ignored, so
						// ActivityNotFoundException here means this one package has no matching
						// activity.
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
										
										// isAmazonStore is checked first, then isSamsungStore,
										// else the default branch; every branch hands openStore a
										// store-app URI and a web fallback URI.
										if(StoreLauncher.isAmazonStore()){
											final String adobeReaderAmazonMarketPrefix = "com.adobe.reader";
											final String adobeReaderAmazonMarketUri = "amzn://apps/android?p=" 
													+ adobeReaderAmazonMarketPrefix;
											final String adobeReaderAmazonUri = "http://www.amazon.com/gp/mas/dl/android?p=" 
													+ adobeReaderAmazonMarketPrefix;
											StoreLauncher.openStore(context, adobeReaderAmazonMarketUri, adobeReaderAmazonUri);
										} else if (StoreLauncher.isSamsungStore()) {
											final String adobeReaderSamsungMarketPrefix = "com.adobe.reader";
											final String adobeReaderSamsungMarketUri = StoreLauncher.getSamsungStoreUri(adobeReaderSamsungMarketPrefix);
											final String adobeReaderSamsungUri = "http://www.samsungapps.com/topApps/search.as?q=PDF";
											StoreLauncher.openStore(context, adobeReaderSamsungMarketUri, adobeReaderSamsungUri);
										} else {
											final String adobeReaderMarketPrefix = "com.adobe.reader";
											final String adobeReaderMarketUri = "market://details?id=" 
													+ adobeReaderMarketPrefix;
											final String adobeReaderUri = "https://play.google.com/store/apps/details?id=" 
													+ adobeReaderMarketPrefix;
											StoreLauncher.openStore(context, adobeReaderMarketUri, adobeReaderUri);
										}
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								
								AlertDialog errorDialog = builder.create();
								errorDialog.show();
								
							} catch (ActivityNotFoundException eAFNF) {
								
								Toast.makeText(context, R.string.market_not_installed,
										Toast.LENGTH_SHORT).show();
								
							}
							
						}
					
			}
	}
	
	/**
	 * Leaves the package unset so the system picks any matching viewer; a start failure falls
	 * through to the pinned-package path.
	 */
	void openUsingGenericViewer (Context context, Uri uri) {

		if ((context != null) || (uri != null)) {
			
			Intent intent = getDataAndTypePDFIntent(uri);
			try {
				
				context.startActivity(intent);
			    
			} catch (ActivityNotFoundException e) {
				
				//there is no PDF reader
				openUsingAdobe(context, uri);
			    
			}

		}

	}
	
	public void runIntent(Context context) {
		
		String pdfAssetsFilename = context.getApplicationContext().getResources().getString(R.string.Pdf69102_pdf);
		
		//skip when no file name is configured
		if (!pdfAssetsFilename.isEmpty()) {
			
			/* 
			 * Copy the asset into the files directory so that a viewer
			 * can read it through the FileProvider.
			 */
			if (createActivityFolder(context)) {
			
				// The asset name is reused as the file name, so a resource value of guide.pdf
				// becomes <filesDir>/guide.pdf.
				File externalCacheDir = new File(context.getFilesDir(), 
						pdfAssetsFilename);
	
				if (createProviderFile(context, pdfAssetsFilename, externalCacheDir)) {
	
					// The authority must match a FileProvider declared in the manifest whose paths
					// cover this file, or getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", 
							externalCacheDir);
					
					if (isPDFReaderInstalled(context, uri)) {
						openUsingGenericViewer(context, uri);
					} else {
						openUsingAdobe(context, uri);
					}
					
				}
				
			}

		}
		
	}
	
}
