/*
 * Resolves a string resource by its name and returns its text as an ad code, throwing Error when
 * the name, the resource or the text is missing.
 */
package com.solvelin.ads;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Helper {
	
	@Nullable
	public static String getAdCodeString(Context context, String adCodeKey) {
		
		// A null key and an unknown name both give id 0, which getIdentifier returns for not
		// found.
		int adCodeResId = adCodeKey == null ? 0 : getStringResourceId(context, adCodeKey);
		if(adCodeResId == 0)
			throw new Error("Invalid adCodeResId=" + adCodeResId + " for adCodeKey=" + adCodeKey);
		
		String adCode = context.getString(adCodeResId);
		if(adCode == null || adCode.length() == 0)
			throw new Error("Invalid adCode=" + adCode);
		
		return adCode;
	}
	
	private static int getStringResourceId(Context context, String name) {
		return getResourceId(context, name, "string");
	}
	
	private static int getResourceId(@NonNull Context context, @NonNull String name, @NonNull java.lang.String type) {
		
		if(name == null)
			return 0;
		
		if(context == null)
			throw new Error("invalid context=null");
		if(type == null)
			throw new Error("invalid type=null");
		
		Resources resources = context.getResources();
		if(resources == null)
			throw new Error("invalid resources=null");
		
		// Looks the name up only in the app's own package, so resources of other packages aren't
		// found.
		return resources.getIdentifier(name, type, context.getPackageName());
		
	}
	
}
