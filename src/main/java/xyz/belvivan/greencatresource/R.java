package xyz.belvivan.greencatresource;

public final class R {
	
	private R() {}
	
	
	public static final class drawable {
		private drawable() {}
		
		public static int launch_background = 2131165277;
	}
	
	
	public static final class mipmap {
		private mipmap() {}
		
		public static int ic_launcher = 2131492864;
	}
	
	
	public static final class string {
		private string() {}
		
		public static int app_name = 2131558428;
	}
	
	
	public static final class style {
		private style() {}
		
		public static int LaunchTheme = 2131624097;
		public static int NormalTheme = 2131624098;
	}
	
}
