/*
 * Kinds of source an AudioPlayer can hold; NONE means no source is set.
 */
package fr.NortaLia.Quran.Audio;

public enum DataSourceType {
	NONE, 
	
	FILE_DESCRIPTOR, 
	
	PATH_OR_URL, 
	
	CONTENT_URI
}
