/*
 * Shows a short or long toast from a string resource at the bottom of the screen, lifted by 50
 * pixels.
 */
package com.dorreto.uninstaller.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class DialogHelper 
{
	public static void Toast(Context ctx, int resId, boolean isLong)
	{
		Toast toast = Toast.makeText(ctx, resId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.show();
	}
}
