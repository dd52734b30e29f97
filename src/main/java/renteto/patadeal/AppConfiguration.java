/*
 * Builds the web service base URL from the compiled-in build type, version and developer name;
 * each URL ends with a slash, so callers append a script name directly.
 */
package renteto.patadeal;

public class AppConfiguration {
	
	public enum BuildType {
		RELEASE,
		STAGING,
		DEVEL
	}
	
	private static final String devName = "tester";
	private static final String version = "R2";
	private static final BuildType buildType = BuildType.RELEASE;
	
	public static String getBaseURL() {
		String res = "";
		
		if (buildType == BuildType.RELEASE) {
			res = "http://backend.example/webservice/" + version + "/";
		} else if (buildType == BuildType.STAGING) {
			res =  "http://staging-backend.example/staging/webservice/" + version + "/";
		} else if (buildType == BuildType.DEVEL) {
			res = "http://backend.example/dev/" + devName + "/webservice/" + version + "/";
		}
		
		return res;
	}

}
