/*
 * Sets the static isChinese flag from the language and country of the Context given to setContext,
 * which must be called before detectLocale.
 */
package com.peldavex;

import android.content.Context;

public final class LocaleHelper 
{
	public static int isChinese;
    private static Context context;

	public static void detectLocale() 
	{
		String language = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();

		
		// For zh with a country other than TW or CN, isChinese keeps its earlier value.
		if (language.indexOf("zh") >= 0)
		{
			if (country.indexOf("TW") >= 0)
			{
				LocaleHelper.isChinese = 1;
			}
			else if (country.indexOf("CN") >= 0)
			{
				LocaleHelper.isChinese = 1;
			}
		}
		else
		{
			LocaleHelper.isChinese = 0;
		}
	}
	
	public static void setContext( Context c )
	{
		LocaleHelper.context = c;
	}
	
}
