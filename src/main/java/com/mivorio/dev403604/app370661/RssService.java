/*
 * Fetches one feed per incoming intent on the service's worker thread and stores its items through
 * a batched writer, telling the rest of the app when refreshing starts and ends. onHandleIntent
 * reads the extras, broadcasts FEED_STARTING, records the refresh time for the channel and
 * downloads the URL, unzipping gzip bodies. In the default branch it peeks at the first bytes to
 * choose RDF, RSS and/or Atom handlers, while the flickrActivity branch always uses RSS handlers.
 * The parser then writes into a FeedEntry batch, and items older than the refresh time may be
 * pruned. FEED_PROCESSED is broadcast once the static counter of active fetches drops to zero.
 * Errors surface as toasts posted to a Handler created in onCreate, and the static feedParser lets
 * onDestroy reach a parse that is still running.
 */
package com.mivorio.dev403604.app370661;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.xml.mapping.MappingException;
import com.xml.mapping.MappingParser;
import com.xml.mapping.handlers.ElementHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService {
    
    /**
     * Number of feed fetches in progress. The "feed processed" broadcast is only
     * sent once this count drops back to zero.
     */
    private static int activeFetches = 0;
    
    /**
     * Channel id from the CHANNEL_ID extra, used as the preferences key, the writer's channel and
     * the delete filter.
     */
    private long channelId = -1;
    private String url = "";
    /**
     * Handler used by showToast, read through a weak reference so a collected handler simply drops
     * the toast.
     */
    private WeakReference<Handler> handlerRef = null;
    private Handler handler = null;
    private FeedEntry feedWriter = null;
    private FeedMapper feedParserFactory = null;
    /**
     * Static, so onDestroy can reach the parser built inside onHandleIntent; it is cleared after
     * every handled intent.
     */
    private static MappingParser<FeedEntry> feedParser;
    
    /**
     * The string names the worker thread; one FeedMapper is created per service instance and
     * reused for every intent.
     */
    public RssService() {
        super("RssService");
        feedParserFactory = new FeedMapper();
    }

    /**
     * onHandleIntent runs off the main thread, so toasts are posted to the handler made in
     * onCreate instead of being shown directly; nothing happens if that handler is gone.
     */
    private void showToast(final String message) 
    {
        Handler h = handlerRef != null ? handlerRef.get() : null;
        if (h != null) {
            h.post(new ToastRunnable(message));
        }
    }
    
    /**
     * The handler used to post toasts is held through a weak reference.
     */
    @Override
    public void onCreate() {        
        super.onCreate();
        // onCreate runs on the main thread, so this Handler posts its runnables to the main
        // looper.
        handler = new Handler();
        handlerRef = new WeakReference<Handler>(handler);
    }
        
    @Override
    public void onDestroy() {
        // Clears the running flag on a parser left in the static field, then drops the reference.
        if (feedParser != null) {
        	feedParser.running = false;
        	feedParser = null;
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the handler's thread and uses the enclosing service as the toast context.
     */
    class ToastRunnable implements Runnable {
        String message;
        
        public ToastRunnable(String message) {
            this.message = message;
        }
                
        public final void run() {
            Toast.makeText(RssService.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps calling skip, falling back to reading a single byte when nothing was skipped,
     * until the requested number of bytes has been skipped or the stream ends.
     */
    static final class SkippingInputStream extends FilterInputStream {
        public SkippingInputStream(InputStream in) {
            super(in);
        }

		/**
		 * Loops until nbytes are skipped, e.g. for nbytes 10, a skip of 4 then a skip of 0 reads
		 * one byte, giving 5 so far, and the loop goes on; it returns fewer than nbytes only when
		 * read hits end of stream.
		 */
		@Override
        public final long skip(long nbytes) throws IOException {			
			long totalBytesRead = 0;
			while (totalBytesRead < nbytes) {
			    long bytesRead = in.skip(nbytes - totalBytesRead);
			    
			    // Read a byte if nothing was skipped
			    if (bytesRead == 0) {
			    	// A negative read means end of stream, so the partial total is returned.
			    	if (read() < 0) {
			    		break;
			    	}

			    	++bytesRead;
			    }
			    
			    totalBytesRead += bytesRead;
			}
			return totalBytesRead;
        }
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
    	// Fields outlive a single intent, so the URL is reset before the extras are read.
    	url = "";
        
    	if (extras != null) {
    		// A missing CHANNEL_ID gives 0 and a missing URL gives null; the two flags default to
    		// false.
    		channelId = extras.getLong("CHANNEL_ID");
    		url = extras.getString("URL");
	        boolean supportMedia = extras.getBoolean("MEDIA_SUPPORT");
	        boolean flickrActivity = extras.getBoolean("FLICKR_ACTIVITY", false);
	        
            Intent receiverIntent = new Intent();
            receiverIntent.setAction("com.mivorio.dev403604.app370661.intent.action.FEED_STARTING");
            receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
            receiverIntent.putExtra("URL", url);
            receiverIntent.putExtra("STARTING", true);
            sendBroadcast(receiverIntent);
            // Counted after the start broadcast and decremented once the batch is applied,
            // whatever the outcome.
            ++activeFetches;    		
    		
            // Update the date this channel was last refreshed
    		String ts = DateFormats.now();
    		String channelKey = String.valueOf(channelId);
    		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev403604.app370661.RssRefreshDates", Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putString(channelKey, ts);
    				editor.commit();
    			}
    		}
    		
            // Set only when parse returns normally, so a failed fetch or parse never triggers the
            // delete.
            boolean parsed = false;
            if (!flickrActivity) {
	            // Configure the batch feed writer to handle our DB batching
	            feedWriter = new FeedEntry(getContentResolver(), channelId, supportMedia,
	            		(url != null && !url.equals("") && url.contains("www.pinterest.com")));
	            feedWriter.startBatch();
	    
	            // Create a new HTTP client
                System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev403604.app370661)");	            
	            HttpClient httpclient = new DefaultHttpClient();                
	            HttpParams params = httpclient.getParams();
	
	            try {            
	            	// Fetch the feed
	            	HttpResponse response = null;
	            	HttpParams httpParams = params;
	                HttpGet httpRequest = new HttpGet(url);
	    		    // Socket read timeout in milliseconds, so 10 seconds.
	    		    httpParams.setParameter("http.socket.timeout", 10000);
	                httpParams.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev403604.app370661)");

	                // This branch follows redirects; the flickrActivity branch turns them off.
	                HttpClientParams.setRedirecting(httpParams, true);
	                
	                response = httpclient.execute(httpRequest);
	                HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	     
	                // If compressed, decompress
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                // Only a gzip encoding, compared case-insensitively, is unwrapped; any other
	                // body is parsed as received.
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
	                
	    			PushbackInputStream pushbackstream = null;
	    			try {
	    	            // Wrap the skipping input stream with a pushback stream that can 
	                    // buffer and check the start of the input data
	                    pushbackstream = new PushbackInputStream(new SkippingInputStream(is), 1024);
	                    
	    	            byte buff[] = new byte[1024];
        	            // One read may return fewer than 1024 bytes, or -1 on an empty body, so
        	            // detection sees only that prefix.
        	            int size = pushbackstream.read(buff); 
    	                String line = new String(buff);
    	                
	    	            // Scan buffer for a feed type that we can parse
        	            boolean useRDF = line.contains("<rdf:RDF");
        	            boolean useAtom = line.contains("<feed");
        	            boolean useRSS = line.contains("<rss");
        	            
	                    // Pushing the bytes back lets the parser start at the first byte; nothing
	                    // is unread when size is 0 or -1.
	                    if (size > 0) { // Write text back into the buffer
	                        pushbackstream.unread(buff, 0, size);
	                    }

	                    // Fall back to the RSS and Atom parsers if we couldn't detect a type
	                    if (!useRDF && !useAtom && !useRSS) {
	                    	// For example, a prefix with none of the three markers adds RSS and
	                    	// Atom handlers but no RDF ones.
	                    	useRSS = useAtom = true;
	                    }

	                    // Now process the stream
	                    Object xpathSource = MappingParser.SOURCE_MODE;	                    
	                    
		                // Add the RDF parsers if applicable
	                    FeedMapper parserFactory = feedParserFactory;
	                    // Handlers are appended in a fixed order: two RDF formats, then RSS, then
	                    // Atom.
	                    ArrayList<ElementHandler<FeedEntry>> feedMappers = new ArrayList<>();
	                    if (useRDF) {
	                    	parserFactory.addHandlers(feedMappers, new FeedMapper.RdfSimpleFormat(), supportMedia, true);
	                    	parserFactory.addHandlers(feedMappers, new FeedMapper.RdfFormat(), supportMedia, true);
	                    }

	                    // Add RSS parser if applicable
	                    if (useRSS) {
	                    	parserFactory.addHandlers(feedMappers, new FeedMapper.RssFormat(supportMedia), supportMedia, true);
	                    }
	                    
	                    // Add Atom parser if applicable
	                    if (useAtom) {	
	                    	parserFactory.addHandlers(feedMappers, new FeedMapper.AtomFormat(), supportMedia, true);
	                    }

	                    ElementHandler[] array = feedMappers.toArray(new ElementHandler[feedMappers.size()]);

	                    // Run the parser
	                	feedParser = new MappingParser<FeedEntry>(array);
	                	feedParser.parse(pushbackstream, feedWriter);
	                	parsed = true;
	                    
	    			} catch (MappingException e) {
	    				// Mapping errors show a fixed message; any other failure here shows the
	    				// exception's own message.
	    				showToast(getString(R.string.error_parsing_xml));
	    				e.getMessage();
	    			} catch (Exception e) {
	    				showToast(e.getMessage());
	    			} finally {
	    				// Closing the pushback stream closes the wrapped chain, and the response
	    				// stream is then closed too.
	    				if (pushbackstream != null) {
	    					pushbackstream.close();
	    				}
	    				is.close();
	    			}
                
	            } catch (UnknownHostException e) {
	            	// These outer catches cover the request, getContent and the closes in the
	            	// inner finally.
	            	showToast(getString(R.string.unable_to_resolve_host));
	            } catch (IOException e) {
	            	showToast(e.getMessage());
	            } catch (IllegalArgumentException e) {
	            	showToast(e.getMessage());
	            } catch (IllegalStateException e) {
	            	showToast(getString(R.string.invalid_url_unable_to_process_data));
	            } finally {
	            	// A new client is made per intent, so its connection manager is shut down each
	            	// time.
	            	httpclient.getConnectionManager().shutdown();
	            }
            } else {
	            // Configure the batch feed writer to handle our DB batching
	            feedWriter = new FeedEntry(getContentResolver(), channelId, true, false);
	            feedWriter.startBatch();
	    
	            // Create a new HTTP client
                System.setProperty("httpclient.useragent", "com.mivorio.dev403604.app370661");	            
	            HttpClient httpclient = new DefaultHttpClient();                
	            HttpParams params = httpclient.getParams();
	
	            try {            
	            	// Fetch the feed
	            	HttpResponse response = null;
	            	HttpParams httpParams = params;
	                HttpGet httpRequest = new HttpGet(url);
	    		    httpParams.setParameter("http.socket.timeout", 10000);

	                // Redirects are not followed in this branch.
	                HttpClientParams.setRedirecting(httpParams, false);
	                
	                response = httpclient.execute(httpRequest);
	                HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	     
	                // If compressed, decompress
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
	                
	    			PushbackInputStream pushbackstream = null;
	    			try {
	    	            // Create a pushback stream that can buffer and check the input data
	                    pushbackstream = new PushbackInputStream(is, 1024);

	                    // Now process the stream
	                    Object xpathSource = MappingParser.SOURCE_MODE;	                    
	                    
	                    FeedMapper parserFactory = feedParserFactory;
	                    ArrayList<ElementHandler<FeedEntry>> feedMappers = new ArrayList<>();

	                    // Only the RSS format is used, with false as the last argument instead of
	                    // true.
	                    parserFactory.addHandlers(feedMappers, new FeedMapper.RssFormat(true), true, false);
	                   
	                    ElementHandler[] array = feedMappers.toArray(new ElementHandler[feedMappers.size()]);

	                    // Run the parser
	                	feedParser = new MappingParser<FeedEntry>(array);
	                	feedParser.parse(pushbackstream, feedWriter);
	                	parsed = true;
	                    
	    			} catch (MappingException e) {
	    				showToast(getString(R.string.error_parsing_xml));
	    			} catch (Exception e) {
	    				showToast(e.getMessage());
	    			} finally {
	    				if (pushbackstream != null) {
	    					pushbackstream.close();
	    				}
	    				is.close();
	    			}
                
	            } catch (UnknownHostException e) {
	            	showToast(getString(R.string.unable_to_resolve_host));
	            } catch (IOException e) {
	            	showToast(e.getMessage());
	            } catch (IllegalArgumentException e) {
	            	showToast(e.getMessage());
	            } catch (IllegalStateException e) {
	            	showToast(getString(R.string.invalid_url_unable_to_process_data));
	            } finally {
	            	httpclient.getConnectionManager().shutdown();
	            }
            }

            // Reached after either branch even when the fetch or parse failed, because those
            // errors are caught above; old items are only pruned once the parse has completed.
            feedWriter.applyBatch();
            // Both branches reach this point because their errors are caught, so the counter
            // always returns to its prior value.
            --activeFetches; 
            
            // Check if we should delete old items that are no longer in feed
            if (parsed && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
            	// Argument order matches the placeholders: channel id first, then the refresh
            	// timestamp.
            	String[] args = new String[] { String.valueOf(channelId), ts };
            	getContentResolver().delete(FeedContract.ItemTable.CONTENT_URI, 
            			"channel_id= ? AND last_update < ?", args);
            }
            
            // For example, with one fetch active the counter goes 1 to 0 and this broadcast is
            // sent; with overlapping fetches only the last to finish sends it.
            if (activeFetches == 0) { 
                receiverIntent = new Intent();
                receiverIntent.setAction("com.mivorio.dev403604.app370661.intent.action.FEED_PROCESSED");
                receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                receiverIntent.putExtra("URL", url);
                receiverIntent.putExtra("STARTING", false);
                sendBroadcast(receiverIntent);
            }
            
            // Drop the reference to the finished parser
            if (feedParser != null) {
            	// Clears the static field so onDestroy does not touch a finished parser.
            	feedParser = null;
            }
    	}
	}
}
