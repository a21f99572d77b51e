package com.zalvotec.classes;

public final class R
{
	private R() {}

	public static final class string
	{
		private string() {}
		
		public static final int debug_call_location = 2131624007;
	}

}
