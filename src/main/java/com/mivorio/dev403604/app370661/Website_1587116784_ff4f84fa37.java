package com.mivorio.dev403604.app370661;

import android.content.Context;

public class Website_1587116784_ff4f84fa37
{
	/**
	 * Hands the resource URL to StoreLauncher.openUrl; an empty string does nothing.
	 */
	public void runIntent(Context context)
	{
		Context appContext = context.getApplicationContext();
		String url = appContext.getResources().getString(R.string.Website_1587116784_ff4f84fa37_webview_content);
		if ((url != null) && (!url.equals("")))
		{
			StoreLauncher.openUrl(context, url);
		}
	}
}
