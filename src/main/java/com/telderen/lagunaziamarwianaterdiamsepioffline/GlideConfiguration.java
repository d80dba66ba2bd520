package com.telderen.lagunaziamarwianaterdiamsepioffline;

import com.bumptech.glide.f_2;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(f_2 builder)
	{
		// Every builder passed in gets PREFER_ARGB_8888, and nothing else is set.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
