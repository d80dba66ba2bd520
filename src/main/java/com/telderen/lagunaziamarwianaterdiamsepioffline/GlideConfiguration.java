/*
 * Glide module that makes decoding prefer the ARGB_8888 bitmap format and registers no extra
 * components.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
