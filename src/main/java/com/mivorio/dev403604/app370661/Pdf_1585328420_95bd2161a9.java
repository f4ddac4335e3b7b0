/*
 * Copies a PDF bundled as an app asset into internal storage and opens it in a viewer app.
 * runIntent drives the flow: it reads the file name from a string resource, ensures a folder
 * exists, copies the asset, wraps the file in a FileProvider content URI, then starts either any
 * PDF handler or, failing that, one pinned reader package. When the pinned package is absent, a
 * dialog offers its store page through StoreLauncher.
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

public class Pdf_1585328420_95bd2161a9 {
    /**
     * Close errors are only printed, so the finally block in the copy method can still close the
     * second stream after the first one fails.
     */
    private void close( Closeable closeable ) {
        if ( closeable == null ) {
            return;
        }
        try {
            closeable.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the folder named after this class already exists under getFilesDir(),
     * otherwise the result of mkdirs(); a false result makes runIntent stop before copying.
     */
    private boolean createActivityFolder( Context context ) {
        File folder = new File( ( context.getFilesDir() + File.separator ) + "Pdf_1585328420_95bd2161a9" );
        if ( folder.exists() ) {
            return true;
        } else {
            return folder.mkdirs();
        }
    }

    // Copies the bundled asset into the given file so it can be shared through the FileProvider.
    private boolean createProviderFile( Context context, String assetName, File file ) {
        // The result of delete() is ignored; FileOutputStream overwrites the file in any case.
        if ( file.exists() ) {
            file.delete();
        }
        InputStream input = null;
        OutputStream output = null;
        try {
            // The asset is looked up by the same name as the target file; a missing asset throws
            // an IOException, which becomes a false result.
            input = context.getAssets().open( assetName );
            output = new FileOutputStream( file );
            byte[] buffer = new byte[1024];
            int read;
            // read() returns -1 at end of stream, ending the loop; a 2500-byte asset is written as
            // 1024, 1024 and 452 bytes.
            while ( ( read = input.read( buffer ) ) > 0 ) {
                output.write( buffer, 0, read );
            }
            return true;
        } catch ( IOException e ) {
            e.printStackTrace();
            return false;
        } finally {
            // If open() failed, output is still null and close() skips it.
            close( input );
            close( output );
        }
    }

    private Intent getBasePDFIntent( Uri uri ) {
        Intent intent = new Intent( "android.intent.action.VIEW" );
        intent.setDataAndType( uri, "application/pdf" );
        intent.addCategory( "android.intent.category.DEFAULT" );
        return intent;
    }

    private Intent getDataAndTypePDFIntent( Uri uri ) {
        Intent intent = new Intent( "android.intent.action.VIEW" );
        intent.setDataAndType( uri, "application/pdf" );
        // setFlags replaces all earlier flags; the read grant lets the receiving app open the
        // FileProvider content URI.
        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.addCategory( "android.intent.category.DEFAULT" );
        return intent;
    }

    boolean isPDFReaderInstalled( Context context, Uri uri ) {
        if ( context != null ) {
            Intent intent = getBasePDFIntent( uri );
            // MATCH_DEFAULT_ONLY counts only activities with the DEFAULT category, the ones an
            // implicit startActivity can resolve; a null or empty list gives false.
            List<ResolveInfo> readers = context.getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
            if ( readers != null && !readers.isEmpty() ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    void openUsingAdobe( final Context context, Uri uri ) {
        if ( context != null || uri != null ) {
            Intent intent = getDataAndTypePDFIntent(uri);
            // With a package set, only that app is considered, so startActivity throws
            // ActivityNotFoundException when it is not installed and control moves to the dialog.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Adobe Reader is missing: offer to install it from the store the app was built for
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The first store check that passes picks the URI pair handed to
                            // openStore; if neither passes, the market-scheme URI and its web URL
                            // are used.
                            boolean canUseAmazon = StoreLauncher.isAmazonStore();
                            if (canUseAmazon) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else {
                                boolean canUseSamsung = StoreLauncher.isSamsungStore();
                                if (canUseSamsung) {
                                    String samsungUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, samsungUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // The dialog is shown on the caller's context, which must be able to host a
                    // window, such as an Activity.
                    builder.create().show();
                } catch (ActivityNotFoundException marketError) {
                    Toast.makeText( context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Lets the system pick any application/pdf handler; if none can be started, falls back to the
     * pinned-package method, which may end in the store dialog.
     */
    void openUsingGenericViewer( Context context, Uri uri ) {
        if ( context != null || uri != null ) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        // One resource string serves as both the asset name and the output file name; an empty
        // value means there is nothing to open.
        String documentName = context.getApplicationContext().getResources().getString( R.string.Pdf_1585328420_95bd2161a9_pdf );
        if ( documentName.isEmpty() ) {
            return;
        } else if ( !createActivityFolder( context ) ) {
            return;
        }
        // The copy goes straight under getFilesDir(), not into the folder created above.
        File file = new File( context.getFilesDir(), documentName );
        if ( !createProviderFile( context, documentName, file ) ) {
            return;
        }
        // The authority must match a FileProvider declared in the manifest; getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile( context, "com.mivorio.dev403604.app370661", file );
        // Each failed step above returns silently; here a found handler selects the generic path,
        // otherwise the pinned-package path runs directly.
        if ( isPDFReaderInstalled( context, uri ) ) {
            openUsingGenericViewer( context, uri );
        } else {
            openUsingAdobe( context, uri );
        }
    }
}
