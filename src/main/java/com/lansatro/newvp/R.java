package com.lansatro.newvp;

public final class R {

	public static final class drawable {

		public static int rigid_icon_gray = 0x7f0200df;
		public static int rigid_icon_gray_small = 0x7f0200e0;
		public static int stickman_icon_gray = 0x7f0200ef;
		public static int rigid_large = 0x7f0200e1;
		public static int  stickman_icon_gray_small = 0x7f0200f0;

	}
	public static final class layout {
		/*
		 * Intro window
		 */
		public static int intro = 0x7f030035;
	}
}
