/*
 * Reports fixed module details through static getters, with capitalized aliases and a description
 * built from the version.
 */
package com.dalleria.touchenkey;

public class ModuleInfo {

	public static String GetVersion(){
		return getVersion();
	}
	
	public static String GetLastBuild(){
		return getBuildDate();
	}
	
	public static String getVersion(){
		return "2.0.3.4";
	}	

	public static String getBuildDate(){
		return "2019.10.23";		
	}

	public static String getDescription(){		
		return getVersion() + " - support pem key";		
	}
	
	
}
