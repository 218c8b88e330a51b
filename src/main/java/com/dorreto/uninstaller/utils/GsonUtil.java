/*
 * Hands out one shared Gson instance, created when the class loads.
 */
package com.dorreto.uninstaller.utils;

import com.google.gson.Gson;

public class GsonUtil 
{
	private static Gson gson = new Gson();
	
	public static Gson getGson()
	{
		return gson;
	}
	
}
